/*
 * Plain data holders for what a PDF analysis reports: inspection details, validation results,
 * auto-fix options and outcomes, and objects that carry manual updates for tables, figures and
 * form fields. Every nested class is public and static, with public mutable fields and no logic,
 * so any code can fill or read them directly. Most list fields start as empty ArrayLists, so a
 * reader can iterate them without a null check unless a writer reassigns them.
 * FullAnalysisResponse bundles one DocumentInspection with one ValidationReport.
 */
package com.weldabex.engine.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Models {

    // ── Outline ───────────────────────────────────────────────────────────────

    public static class OutlineItem {
        /**
         * Items hold no child list, so any hierarchy exists only through depth and the item's
         * position in DocumentInspection.outline.
         */
        public String title;
        public int page;
        public int depth;

        /**
         * The no-argument constructor leaves title null and page and depth at zero until the
         * fields are set.
         */
        public OutlineItem() {}
        public OutlineItem(String title, int page, int depth) {
            this.title = title; this.page = page; this.depth = depth;
        }
    }

    // ── Page size ─────────────────────────────────────────────────────────────

    public static class PageSize {
        /**
         * A PageSize records which page it describes, because DocumentInspection keeps every
         * page's size in one flat list.
         */
        public int page;
        public double widthPt;
        public double heightPt;

        public PageSize() {}
        public PageSize(int page, double w, double h) {
            this.page = page; this.widthPt = w; this.heightPt = h;
        }
    }

    // ── Reading order ─────────────────────────────────────────────────────────

    public static class ReadingOrderNode {
        /**
         * Nodes refer to their parent by the parentId string, not by object reference, and are
         * stored flat in DocumentInspection.readingOrder, so a tree has to be rebuilt by matching
         * ids.
         */
        public String nodeId;
        public String parentId;
        public String parentTag;
        public String containerPath;
        public int depth;
        public int childCount;
        public int indexInParent;
        public String tag;
        public String mappedTag;
        public int page;
        public String textPreview;
        public String altText;
        public String lang;
        public boolean isHeading;
        public int headingLevel;
        public double[] normBox;
        /**
         * Starts empty, so warnings can be appended without first creating the list.
         */
        public List<String> warnings = new ArrayList<>();
    }

    // ── Screen reader ─────────────────────────────────────────────────────────

    public static class ScreenReaderItem {
        public String nodeId;
        public int depth;
        public String tag;
        public String mappedTag;
        public String roleLabel;
        public int page;
        public String text;
        public String altText;
        public String meta;
        /**
         * Unlike ReadingOrderNode, this item holds at most one warning as a single String.
         */
        public String warning;
        public double[] normBox;
    }

    // ── Tables ────────────────────────────────────────────────────────────────

    public static class TableCellInfo {
        public String cellId;
        public int rowIndex;
        public int colIndex;
        public String tag;
        public String scope;
        public int rowSpan;
        public int colSpan;
        public String text;
        /**
         * elementId defaults to an empty string rather than null, and both header lists start
         * empty.
         */
        public String elementId = "";
        public List<String> headers = new ArrayList<>();
        public List<String> headerCellIds = new ArrayList<>();
    }

    public static class TableInfo {
        public String tableId;
        public int page;
        public int rowCount;
        public int colCount;
        public boolean isRegular;
        public int missingHeaderScopeCount;
        public int invalidHeadersRefCount;
        public double[] normBox;
        /**
         * Each inner list is one row of cells; rowCount and colCount are separate fields, and
         * nothing here keeps them equal to the sizes of rows.
         */
        public List<List<TableCellInfo>> rows = new ArrayList<>();
    }

    // ── Figures ───────────────────────────────────────────────────────────────

    public static class FigureInfo {
        public String figureId;
        public int page;
        public String altText;
        public boolean hasAlt;
        /**
         * hasBBox is set on its own, and nothing in this class keeps it consistent with whether
         * bbox is null.
         */
        public boolean hasBBox;
        public double[] bbox;     // nullable
        public double[] normBox;  // nullable
        public String contextPreview;
    }

    // ── Form fields ───────────────────────────────────────────────────────────

    public static class FormFieldInfo {
        public String fieldId;
        public String fieldGroupKey;
        /**
         * Defaults to 1, so a field with a single widget needs no explicit value here.
         */
        public int sharedWidgetCount = 1;
        public int page;
        public int annotIndex;
        public String fieldName;
        public String fieldType;
        public String tooltip;
        public boolean hasTooltip;
        public boolean isTaggedInForm;
        public double[] normBox;
    }

    // ── Text search ───────────────────────────────────────────────────────────

    public static class TextSearchMatch {
        public int page;
        public int matchIndexOnPage;
        public String snippetBefore;
        public String matchText;
        public String snippetAfter;
    }

    public static class TextSearchResult {
        public String query;
        /**
         * totalMatches is a separate count from the matches list; nothing in this class requires
         * the two to agree.
         */
        public int totalMatches;
        public boolean truncated;
        public List<TextSearchMatch> matches = new ArrayList<>();
    }

    // ── Untagged content ──────────────────────────────────────────────────────

    public static class UntaggedContentItem {
        public String untaggedId;
        public int page;
        public String kind;
        public String preview;
        public double[] normBox;
    }

    // ── Document inspection result ────────────────────────────────────────────

    public static class DocumentInspection {
        public String fileName;
        public String filePath;
        public long fileSizeBytes;
        public int pageCount;
        public String pdfVersion;
        public String title;
        public String language;
        public boolean displayDocTitle;
        public boolean marked;
        public boolean hasStructTree;
        public String pdfUaPart;
        public boolean isLikelyScanned;
        public List<Integer> scannedPages = new ArrayList<>();
        public List<String> missingToUnicodeFonts = new ArrayList<>();
        public List<PageSize> pageSizes = new ArrayList<>();
        public List<OutlineItem> outline = new ArrayList<>();
        public List<ReadingOrderNode> readingOrder = new ArrayList<>();
        public List<ScreenReaderItem> screenReaderItems = new ArrayList<>();
        public List<TableInfo> tables = new ArrayList<>();
        public List<FigureInfo> figures = new ArrayList<>();
        public List<FormFieldInfo> formFields = new ArrayList<>();
        /**
         * Like totalMatches in search results, this count is kept apart from untaggedItems and is
         * not derived from that list's size.
         */
        public int untaggedTotalCount = 0;
        public List<UntaggedContentItem> untaggedItems = new ArrayList<>();
        /**
         * These three strings default to empty rather than null, so they can be compared or
         * printed without a null check.
         */
        public String detectedTextScript = "";
        public String suggestedLanguage = "";
        public String langConflictWarning = "";
    }

    // ── Validation ────────────────────────────────────────────────────────────

    public static class IssueLocation {
        public String context;
        public String errorMessage;
        /**
         * A boxed Integer, so the page can be null here, unlike the primitive int page fields
         * elsewhere, which default to zero.
         */
        public Integer page;

        public IssueLocation() {}
        public IssueLocation(String context, String errorMessage, Integer page) {
            this.context = context; this.errorMessage = errorMessage; this.page = page;
        }
    }

    public static class ValidationIssue {
        public String id;
        public String specification;
        public String clause;
        public int testNumber;
        public String matterhornCode;
        public String title;
        public String explanation;
        public String howToFix;
        public String rawMessage;
        public String severity;
        public boolean autoFixable;
        public String fixCategory;
        public int failedChecks;
        public List<Integer> affectedPages = new ArrayList<>();
        public List<IssueLocation> locations = new ArrayList<>();
    }

    public static class ValidationReport {
        public String flavour;
        public String profileName;
        public boolean compliant;
        public boolean parserFailed;
        /**
         * Defaults to an empty string, so it is never null unless a writer sets it to null.
         */
        public String parserError = "";
        public int totalRulesChecked;
        public int passedRules;
        public int failedRules;
        public int passedChecks;
        public int failedChecks;
        public int autoFixableRuleCount;
        public int autoFixableCheckCount;
        public long durationMs;
        /**
         * LinkedHashMap returns its keys in the order they were first put, so iteration follows
         * insertion order, not numeric page order.
         */
        public Map<Integer, Integer> pageIssueCounts = new LinkedHashMap<>();
        public List<ValidationIssue> issues = new ArrayList<>();
    }

    // ── Fix actions ───────────────────────────────────────────────────────────

    public static class FixAction {
        public String code;
        public String title;
        public int count;
        public String detail;

        public FixAction() {}
        public FixAction(String code, String title, int count, String detail) {
            this.code = code; this.title = title; this.count = count; this.detail = detail;
        }
    }

    // ── Auto-fix ──────────────────────────────────────────────────────────────

    public static class AutoFixOptions {
        /**
         * A new options object turns on every fix toggle and uses "en-US" for language; targetPart
         * is a String set to "1", not a number.
         */
        public String language = "en-US";
        public String title = "";
        public String sourceFileName = "";
        public String targetPart = "1";
        public boolean fixMetadata = true;
        public boolean fixDisplayDocTitle = true;
        public boolean fixLanguage = true;
        public boolean fixPageTabs = true;
        public boolean fixRoleMap = true;
        public boolean fixHeadingsAndEmpty = true;
        public boolean fixLinkAnnotations = true;
        public boolean fixFormWidgets = true;
        public boolean fixUntaggedArtifacts = true;
        public boolean fixFigureBBoxes = true;
    }

    public static class AutoFixReport {
        public String outputPath;
        public List<FixAction> actionsApplied = new ArrayList<>();
        public List<String> warnings = new ArrayList<>();
        /**
         * The before and after pairs hold rule and check counts, so a report can compare the two
         * sides.
         */
        public int beforeFailedRules;
        public int beforeFailedChecks;
        public int afterFailedRules;
        public int afterFailedChecks;
        public boolean monotonicOk;
    }

    // ── Manual proof confirmations ────────────────────────────────────────────

    public static class TableCellUpdate {
        public String cellId;
        public String tag;
        public String scope;        // nullable
        public Integer rowSpan;     // nullable
        public Integer colSpan;     // nullable
        public String elementId;    // nullable
        /**
         * Unlike the matching lists in TableCellInfo, these two have no initializer, so they stay
         * null unless set.
         */
        public List<String> headers;
        public List<String> headerCellIds;
    }

    public static class FigureUpdate {
        public String figureId;
        public String altText;
        public boolean markAsArtifact;
    }

    public static class FormFieldUpdate {
        public String fieldId;
        public int page;
        public int annotIndex;
        public String tooltip;
        /**
         * A boxed Boolean, so it has three states: null, true and false.
         */
        public Boolean updateTooltip; // nullable
        /**
         * Defaults to true, so it stays on unless a caller sets it to false.
         */
        public boolean ensureFormTag = true;
    }

    public static class ProofManualConfirmations {
        /**
         * All four lists start empty, so a confirmation object can be filled by appending to them.
         */
        public List<TableCellUpdate> tableUpdates = new ArrayList<>();
        public List<String> unwrapTableIds = new ArrayList<>();
        public List<FigureUpdate> figureUpdates = new ArrayList<>();
        public List<FormFieldUpdate> formUpdates = new ArrayList<>();
    }

    // ── Full analysis response ────────────────────────────────────────────────

    public static class FullAnalysisResponse {
        /**
         * Both fields are null on a new response until they are assigned.
         */
        public DocumentInspection inspection;
        public ValidationReport validation;
    }
}
