/*
 * Loads a PDF with PDFBox and builds one Models.DocumentInspection describing its accessibility
 * state: metadata, page sizes, likely scanned pages, fonts without Unicode mapping, language and
 * script conflicts, outline, figures, tables, form widgets, untagged content, and screen-reader
 * and reading-order lists derived from the structure tree. inspect first makes a single pass over
 * all pages. That pass fills lookup maps, from page dictionary to page number and from page number
 * to McidGeometryExtractor data, which the later outline, structure-tree and untagged-content
 * steps read, so it must run first. TraversalContext holds the shared state of the recursive
 * structure walk. searchText is a separate entry point that reuses stripped page text through a
 * small LRU cache.
 */
package com.weldabex.engine.inspector;

import com.weldabex.engine.model.Models;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDNumberTreeNode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkInfo;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkedContentReference;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDObjectReference;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureElement;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureTreeRoot;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.pdmodel.interactive.viewerpreferences.PDViewerPreferences;
import org.apache.pdfbox.text.PDFTextStripper;

public final class PdfInspector {

    /**
     * Matches the PDF/UA part number in XMP written either as element content (pdfuaid:part>1<) or
     * as an attribute (pdfuaid:part="1"). Only one of the two capture groups is set per match,
     * which is why the caller checks group 1 before group 2.
     */
    private static final Pattern PDFUA_PART_PATTERN =
            Pattern.compile("pdfuaid:part[^>]*>\\s*(\\d+)\\s*<|pdfuaid:part\\s*=\\s*[\"'](\\d+)[\"']");
    /**
     * Reluctant groups with DOTALL take the first rdf:li inside the first dc:title, even across
     * line breaks; the captured text is raw XML, with entities left as written.
     */
    private static final Pattern DC_TITLE_PATTERN = Pattern.compile("<dc:title>.*?<rdf:li[^>]*>(.*?)</rdf:li>", Pattern.DOTALL);
    /**
     * Exact match on H1 to H6 only; plain H, H7 or lowercase h1 give heading level 0.
     */
    private static final Pattern HEADING_PATTERN = Pattern.compile("^H([1-6])$");

    /**
     * Returns the filled inspection; an IOException from loading propagates, while most per-item
     * failures inside are swallowed, so one bad page, font, XMP packet or outline entry leaves
     * defaults instead of aborting the whole run.
     */
    public static Models.DocumentInspection inspect(File pdfFile) throws IOException {
        Models.DocumentInspection out = new Models.DocumentInspection();
        out.fileName = pdfFile.getName();
        out.filePath = pdfFile.getAbsolutePath();
        out.fileSizeBytes = pdfFile.length();

        // The document is closed on exit from this block, so every step that reads doc, including
        // structure and form extraction, must stay inside it.
        try (PDDocument doc = Loader.loadPDF(pdfFile)) {
            // Fetch basic document metadata
            out.pageCount = doc.getNumberOfPages();
            // getVersion returns a float, so a 1.7 header becomes the text "1.7".
            out.pdfVersion = String.valueOf(doc.getVersion());

            PDDocumentCatalog catalog = doc.getDocumentCatalog();
            // A missing catalog /Lang becomes an empty string, which analyzeLanguageScriptConflict
            // treats as no declared language: it then only records the detected script.
            out.language = catalog.getLanguage() != null ? catalog.getLanguage() : "";

            PDViewerPreferences vp = catalog.getViewerPreferences();
            out.displayDocTitle = vp != null && vp.displayDocTitle();

            PDMarkInfo markInfo = catalog.getMarkInfo();
            // Both flags default to false when the viewer-preferences or mark-info dictionary is
            // absent.
            out.marked = markInfo != null && markInfo.isMarked();

            // Title from document info, falling back to XMP dc:title; PDF/UA part from XMP
            PDDocumentInformation info = doc.getDocumentInformation();
            // The info-dictionary title wins; XMP dc:title is consulted only when this is empty
            // after trimming.
            String title = info != null && info.getTitle() != null ? info.getTitle().trim() : "";
            out.pdfUaPart = "";

            PDMetadata metadata = catalog.getMetadata();
            if (metadata != null) {
                try {
                    // XMP is decoded as UTF-8 and searched with regexes rather than parsed as XML;
                    // any failure, including an unreadable stream, is swallowed and leaves
                    // pdfUaPart empty and the title unchanged.
                    String xmp = new String(metadata.toByteArray(), StandardCharsets.UTF_8);
                    Matcher pm = PDFUA_PART_PATTERN.matcher(xmp);
                    if (pm.find()) {
                        out.pdfUaPart = pm.group(1) != null ? pm.group(1) : pm.group(2);
                    }
                    if (title.isEmpty()) {
                        Matcher tm = DC_TITLE_PATTERN.matcher(xmp);
                        if (tm.find()) {
                            title = tm.group(1).trim();
                        }
                    }
                } catch (Exception ignored) {}
            }
            out.title = title;

            // Per-page lookup buffers
            Map<COSDictionary, Integer> pageDictToNum = new IdentityHashMap<>();
            // Filled per page below and read later by TraversalContext for MCID text and bounds
            // and by the untagged-content index.
            Map<Integer, McidGeometryExtractor.PageMcidData> pageMcidData = new HashMap<>();
            // Insertion-ordered set, so a font flagged on several pages is listed once, in
            // first-seen order.
            Set<String> missingUnicodeFonts = new LinkedHashSet<>();

            StringBuilder sampledBodyText = new StringBuilder();
            // One stripper is reused; setting start and end page to the same number before each
            // getText limits extraction to that page.
            PDFTextStripper textStripper = new PDFTextStripper();

            // Single pass over all pages
            for (int i = 0; i < doc.getNumberOfPages(); i++) {
                PDPage page = doc.getPage(i);
                int pageNum = i + 1;
                pageDictToNum.put(page.getCOSObject(), pageNum);

                // Crop box preferred over media box; extractFormFields makes the same choice when
                // normalising widget rectangles.
                PDRectangle box = page.getCropBox() != null ? page.getCropBox() : page.getMediaBox();
                out.pageSizes.add(new Models.PageSize(pageNum, box.getWidth(), box.getHeight()));

                // Extract page text and sample up to 10000 chars of body text
                textStripper.setStartPage(pageNum);
                textStripper.setEndPage(pageNum);
                String pageText = "";
                try {
                    // Extraction errors leave an empty string, which, on a page with an image,
                    // counts toward scanned pages.
                    pageText = textStripper.getText(doc).trim();
                } catch (Exception ignored) {}

                // Body sample capped at 10000 characters, pages joined by newlines. Example:
                // buffer at 9990 and a 50-character page: the newline makes 9991, remaining is 9,
                // so only 9 characters are appended and later pages add nothing.
                if (!pageText.isEmpty() && sampledBodyText.length() < 10000) {
                    if (sampledBodyText.length() > 0) sampledBodyText.append('\n');
                    int remaining = 10000 - sampledBodyText.length();
                    sampledBodyText.append(pageText.length() <= remaining ? pageText : pageText.substring(0, remaining));
                }

                boolean hasImage = pageHasImageXObject(page);

                // A page counts as scanned when it has an image XObject and fewer than 15
                // characters of trimmed extracted text.
                if (hasImage && pageText.length() < 15) {
                    out.scannedPages.add(pageNum);
                }

                inspectPageFonts(page, missingUnicodeFonts);

                // Extract and store decoded MCID geometry contexts for downstream linking
                pageMcidData.put(pageNum, McidGeometryExtractor.extract(page));
            }

            // Needs at least half the pages, rounded down, and at least one. Example: 5 pages
            // gives max(1, 2) = 2, so 2 scanned pages suffice; a 1-page document needs that page
            // scanned.
            out.isLikelyScanned = !out.scannedPages.isEmpty() && out.scannedPages.size() >= Math.max(1, out.pageCount / 2);
            out.missingToUnicodeFonts.addAll(missingUnicodeFonts);

            analyzeLanguageScriptConflict(out.language, sampledBodyText.toString(), out);

            // Extract document outlines
            PDDocumentOutline documentOutline = catalog.getDocumentOutline();
            if (documentOutline != null) {
                // Starts at depth 0 with the outline root; extractOutlineNodes enforces its own
                // depth and item limits.
                extractOutlineNodes(doc, documentOutline, pageDictToNum, out.outline, 0);
            }

            // Walk the structure tree for semantic tagging and reading order
            PDStructureTreeRoot treeRoot = catalog.getStructureTreeRoot();
            out.hasStructTree = treeRoot != null;

            // Empty map when there is no tree, so resolveMappedTag callers never pass null.
            Map<String, String> roleMap = treeRoot != null ? readRoleMap(treeRoot) : Collections.emptyMap();
            if (treeRoot != null) {
                // One context for the whole walk, so heading-skip tracking continues across all
                // root kids in document order.
                TraversalContext ctx = new TraversalContext(out, roleMap, pageDictToNum, pageMcidData);
                List<Object> rootKids = treeRoot.getKids();
                if (rootKids != null) {
                    // Only structure-element kids get an index, so root ids are "0", "1", ... with
                    // no gaps for other kid kinds; each descendant id appends ".n" to its
                    // parent's.
                    int rootElemIdx = 0;
                    for (int i = 0; i < rootKids.size(); i++) {
                        Object kid = rootKids.get(i);
                        if (kid instanceof PDStructureElement) {
                            ctx.traverse((PDStructureElement) kid, "root", "StructTreeRoot", rootElemIdx, String.valueOf(rootElemIdx), 0, 0, true, "");
                            rootElemIdx++;
                        }
                    }
                }
            }

            // Collect form widget annotations
            extractFormFields(doc, treeRoot, roleMap, out.formFields);

            // Index untagged content items
            if (out.hasStructTree || out.marked) {
                int totalUntagged = 0;
                for (int pNum = 1; pNum <= out.pageCount; pNum++) {
                    McidGeometryExtractor.PageMcidData pData = pageMcidData.get(pNum);
                    if (pData != null) {
                        totalUntagged += pData.untaggedTotalCount;
                        int idxOnPage = 0;
                        for (McidGeometryExtractor.RawUntaggedItem raw : pData.untaggedItems) {
                            // Items whose box cannot be normalised are dropped before an id is
                            // assigned, so ids such as u-p3-0, u-p3-1 stay contiguous per page.
                            double[] norm = McidGeometryExtractor.toNormalizedScreenBox(raw.pdfRect, pData.pageBox, pData.rotation);
                            if (norm == null) continue;
                            Models.UntaggedContentItem item = new Models.UntaggedContentItem();
                            item.untaggedId = "u-p" + pNum + "-" + idxOnPage++;
                            item.page = pNum;
                            item.kind = raw.kind;
                            item.preview = raw.preview;
                            item.normBox = norm;
                            out.untaggedItems.add(item);
                        }
                    }
                }
                // Takes the larger of the extractor's own totals and the number of listed items,
                // so the total is never below what the list shows.
                out.untaggedTotalCount = Math.max(totalUntagged, out.untaggedItems.size());
            }
        }
        return out;
    }

    // Simple LRU cache for page-text extraction to avoid re-stripping the same document multiple times
    private static final Map<String, List<String>> PAGE_TEXT_CACHE =
            Collections.synchronizedMap(new LinkedHashMap<String, List<String>>(4, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, List<String>> eldest) {
                    // Access-ordered (third constructor argument true), so get refreshes an entry;
                    // once a put makes the size exceed 3, the least recently used document is
                    // dropped.
                    return size() > 3;
                }
            });

    /**
     * Literal, optionally case-insensitive search over per-page text, returning snippets with page
     * numbers; a null or blank query returns an empty result without loading the file.
     */
    public static Models.TextSearchResult searchText(File pdfFile, String query, boolean caseSensitive, int maxMatches) throws IOException {
        Models.TextSearchResult result = new Models.TextSearchResult();
        String trimmed = query != null ? query.trim() : "";
        result.query = trimmed;
        if (trimmed.isEmpty()) return result;

        // Non-positive maxMatches means 200; larger requests are capped at 500. Matches past the
        // limit still count toward totalMatches and set truncated.
        final int limit = maxMatches > 0 ? Math.min(maxMatches, 500) : 200;
        // The key includes length and modification time, so a rewritten file at the same path
        // misses the cache and is stripped again.
        String cacheKey = pdfFile.getAbsolutePath() + "|" + pdfFile.length() + "|" + pdfFile.lastModified();

        List<String> pageTexts = PAGE_TEXT_CACHE.get(cacheKey);
        if (pageTexts == null) {
            List<String> extracted = new ArrayList<>();
            try (PDDocument doc = Loader.loadPDF(pdfFile)) {
                PDFTextStripper stripper = new PDFTextStripper();
                int numPages = doc.getNumberOfPages();
                for (int p = 1; p <= numPages; p++) {
                    stripper.setStartPage(p);
                    stripper.setEndPage(p);
                    String raw = "";
                    try {
                        raw = stripper.getText(doc);
                    } catch (Exception ignored) {}
                    // Whitespace runs collapse to one space, so a phrase split across lines still
                    // matches and snippet offsets refer to the collapsed text; failed pages store
                    // an empty string so list positions stay aligned with page numbers.
                    extracted.add(raw != null ? raw.replaceAll("\\s+", " ").trim() : "");
                }
            }
            pageTexts = extracted;
            PAGE_TEXT_CACHE.put(cacheKey, pageTexts);
        }

        int flags = caseSensitive ? 0 : (Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        // The query is quoted, so regex metacharacters match literally; UNICODE_CASE extends case
        // folding beyond ASCII.
        Pattern pattern = Pattern.compile(Pattern.quote(trimmed), flags);

        for (int p = 0; p < pageTexts.size(); p++) {
            String text = pageTexts.get(p);
            if (text.isEmpty()) continue;
            Matcher matcher = pattern.matcher(text);
            int matchOnPage = 0;
            while (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                result.totalMatches++;
                if (result.matches.size() < limit) {
                    Models.TextSearchMatch m = new Models.TextSearchMatch();
                    m.page = p + 1;
                    m.matchIndexOnPage = matchOnPage;
                    // Context is 34 characters before and 46 after, with an ellipsis only where
                    // text was cut. Example: a match at offset 10 gives beforeStart 0, so the 10
                    // preceding characters appear with no leading ellipsis.
                    int beforeStart = Math.max(0, start - 34);
                    int afterEnd = Math.min(text.length(), end + 46);
                    m.snippetBefore = (beforeStart > 0 ? "\u2026" : "") + text.substring(beforeStart, start);
                    m.matchText = text.substring(start, end);
                    m.snippetAfter = text.substring(end, afterEnd) + (afterEnd < text.length() ? "\u2026" : "");
                    result.matches.add(m);
                } else {
                    result.truncated = true;
                }
                // Incremented for every match, including those beyond the limit, so
                // matchIndexOnPage stays the true ordinal on its page.
                matchOnPage++;
            }
        }
        return result;
    }

    // ==========================================================================
    // 1. Form structure & OBJR tree walk helper structures
    // ==========================================================================
    public static final class FormObjrIndex {
        /**
         * Every structure element reached from the root; it is also the visited set of the walk,
         * so shared or cyclic kids are indexed once.
         */
        public final Set<COSDictionary> reachableElems = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Widget dictionary to the structure elements whose /K holds an OBJR pointing at it.
         */
        public final Map<COSDictionary, Set<COSDictionary>> widgetToStructElems = new IdentityHashMap<>();
        /**
         * Reverse direction: structure element to the distinct widgets it references through OBJR.
         */
        public final Map<COSDictionary, Set<COSDictionary>> structElemToWidgetObjrs = new IdentityHashMap<>();
        /**
         * Counts OBJR entries rather than distinct widgets, so two OBJRs to the same widget give 2
         * here but a set of size 1 in structElemToWidgetObjrs.
         */
        public final Map<COSDictionary, Integer> structElemWidgetObjrCount = new IdentityHashMap<>();
        /**
         * Total OBJRs pointing at a widget across all elements.
         */
        public final Map<COSDictionary, Integer> widgetTotalObjrCount = new IdentityHashMap<>();
    }

    /**
     * A null root yields an empty index, so every lookup misses and no widget is reported as
     * tagged.
     */
    public static FormObjrIndex buildFormObjrIndex(PDStructureTreeRoot treeRoot) {
        FormObjrIndex idx = new FormObjrIndex();
        if (treeRoot == null) return idx;
        buildFormObjrIndexWalk(treeRoot.getKids(), idx);
        return idx;
    }

    private static void buildFormObjrIndexWalk(List<Object> kids, FormObjrIndex idx) {
        if (kids == null) return;
        for (Object kid : kids) {
            if (kid instanceof PDStructureElement) {
                PDStructureElement elem = (PDStructureElement) kid;
                COSDictionary elemDict = elem.getCOSObject();
                // add returns false for an element already seen, which prevents both double
                // counting and endless recursion.
                if (idx.reachableElems.add(elemDict)) {
                    recordWidgetObjrsInElem(elemDict, idx);
                    buildFormObjrIndexWalk(elem.getKids(), idx);
                }
            }
        }
    }

    /**
     * Only the element's own /K is inspected, as a single dictionary or an array; integer MCIDs
     * and non-dictionary entries are ignored, and descendants are handled by the walk.
     */
    private static void recordWidgetObjrsInElem(COSDictionary elemDict, FormObjrIndex idx) {
        COSBase kBase = elemDict.getDictionaryObject(COSName.K);
        if (kBase instanceof COSDictionary) {
            recordSingleObjr((COSDictionary) kBase, elemDict, idx);
        } else if (kBase instanceof COSArray) {
            COSArray arr = (COSArray) kBase;
            for (int i = 0; i < arr.size(); i++) {
                COSBase item = arr.getObject(i);
                if (item instanceof COSDictionary) {
                    recordSingleObjr((COSDictionary) item, elemDict, idx);
                }
            }
        }
    }

    private static void recordSingleObjr(COSDictionary kDict, COSDictionary elemDict, FormObjrIndex idx) {
        // Marked-content reference dictionaries share the /K slot, so only entries typed OBJR
        // whose /Obj is a Widget annotation are recorded.
        if (!"OBJR".equals(kDict.getNameAsString(COSName.TYPE))) return;
        COSBase obj = kDict.getDictionaryObject(COSName.OBJ);
        if (!(obj instanceof COSDictionary)) return;
        COSDictionary objDict = (COSDictionary) obj;
        if ("Widget".equals(objDict.getNameAsString(COSName.SUBTYPE))) {
            idx.widgetToStructElems.computeIfAbsent(objDict, k -> Collections.newSetFromMap(new IdentityHashMap<>())).add(elemDict);
            idx.structElemToWidgetObjrs.computeIfAbsent(elemDict, k -> Collections.newSetFromMap(new IdentityHashMap<>())).add(objDict);
            idx.structElemWidgetObjrCount.merge(elemDict, 1, Integer::sum);
            idx.widgetTotalObjrCount.merge(objDict, 1, Integer::sum);
        }
    }

    /**
     * Builds the full OBJR index just to return its reachable set.
     */
    public static Set<COSDictionary> collectReachableStructElems(PDStructureTreeRoot treeRoot) {
        return buildFormObjrIndex(treeRoot).reachableElems;
    }

    /**
     * Checks only direct /K entries; the match is by object identity, so the OBJR's /Obj must
     * resolve to the very same dictionary instance as targetObjDict.
     */
    public static boolean structElemContainsObjrFor(COSDictionary structElemDict, COSDictionary targetObjDict) {
        if (structElemDict == null || targetObjDict == null) return false;
        COSBase kBase = structElemDict.getDictionaryObject(COSName.K);
        if (kBase instanceof COSDictionary) {
            return isObjrPointingTo((COSDictionary) kBase, targetObjDict);
        }
        if (kBase instanceof COSArray) {
            COSArray arr = (COSArray) kBase;
            for (int i = 0; i < arr.size(); i++) {
                COSBase item = arr.getObject(i);
                if (item instanceof COSDictionary && isObjrPointingTo((COSDictionary) item, targetObjDict)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isObjrPointingTo(COSDictionary dict, COSDictionary targetObjDict) {
        if (dict == null || targetObjDict == null) return false;
        if (!"OBJR".equals(dict.getNameAsString(COSName.TYPE))) return false;
        return dict.getDictionaryObject(COSName.OBJ) == targetObjDict;
    }

    /**
     * A widget counts as properly tagged only when a strict one-to-one chain holds: its
     * parent-tree entry resolves to a reachable element whose role maps to Form, that element's /K
     * holds an OBJR to this widget, the element references exactly one widget through exactly one
     * OBJR, and the widget is referenced only by this element through one OBJR. Any failed step
     * returns false.
     */
    public static boolean isWidgetProperlyTaggedInForm(COSDictionary widgetDict, int structParent,
                                                       Map<Integer, COSBase> parentTreeMap, FormObjrIndex objrIndex, Map<String, String> roleMap) {
        if (widgetDict == null || structParent < 0 || parentTreeMap == null || objrIndex == null) return false;
        // Parent-tree values are stored unresolved by collectNumberTreeEntries, so an indirect
        // reference is dereferenced here before the type check.
        COSBase parentBase = parentTreeMap.get(structParent);
        if (parentBase instanceof COSObject) {
            parentBase = ((COSObject) parentBase).getObject();
        }
        if (!(parentBase instanceof COSDictionary)) return false;
        COSDictionary formDict = (COSDictionary) parentBase;
        if (!objrIndex.reachableElems.contains(formDict)) return false;

        // Compared after role mapping, so a custom tag mapped to Form qualifies.
        String mapped = resolveMappedTag(formDict.getNameAsString(COSName.S), roleMap);
        if (!"Form".equals(mapped)) return false;

        if (!structElemContainsObjrFor(formDict, widgetDict)) return false;

        Set<COSDictionary> formWidgets = objrIndex.structElemToWidgetObjrs.get(formDict);
        // Example: a Form element with OBJRs to two different widgets fails here for both of them.
        if (formWidgets == null || formWidgets.size() != 1 || !formWidgets.contains(widgetDict)) return false;

        // Catches a duplicate OBJR to the same widget, which the set-size check above cannot see.
        if (objrIndex.structElemWidgetObjrCount.getOrDefault(formDict, 0) != 1) return false;

        Set<COSDictionary> ownersOfWidget = objrIndex.widgetToStructElems.get(widgetDict);
        if (ownersOfWidget == null || ownersOfWidget.size() != 1 || !ownersOfWidget.contains(formDict)) return false;

        if (objrIndex.widgetTotalObjrCount.getOrDefault(widgetDict, 0) != 1) return false;
        return true;
    }

    // ==========================================================================
    // 2. AcroForm field indexer & tooltip lookups
    // ==========================================================================
    private static void extractFormFields(PDDocument doc, PDStructureTreeRoot treeRoot, Map<String, String> roleMap, List<Models.FormFieldInfo> out) throws IOException {
        // Flattened parent tree: StructParent key to the raw value stored for it.
        Map<Integer, COSBase> parentTreeMap = new HashMap<>();
        if (treeRoot != null && treeRoot.getParentTree() != null) {
            collectNumberTreeEntries(treeRoot.getParentTree(), parentTreeMap);
        }

        FormObjrIndex objrIndex = buildFormObjrIndex(treeRoot);
        // Widgets sharing an owner field share one group key; keys fg-1, fg-2, ... are assigned in
        // order of first appearance across pages.
        Map<COSDictionary, String> ownerToGroupKey = new IdentityHashMap<>();
        Map<String, Integer> groupCounts = new HashMap<>();
        int nextGroupNum = 1;

        for (int p = 0; p < doc.getNumberOfPages(); p++) {
            PDPage page = doc.getPage(p);
            int pageNum = p + 1;
            PDRectangle pageBox = page.getCropBox() != null ? page.getCropBox() : page.getMediaBox();
            int rotation = page.getRotation();

            List<PDAnnotation> annotations = page.getAnnotations();
            if (annotations == null) continue;

            for (int aIdx = 0; aIdx < annotations.size(); aIdx++) {
                PDAnnotation annot = annotations.get(aIdx);
                if (!(annot instanceof PDAnnotationWidget)) continue;
                PDAnnotationWidget widget = (PDAnnotationWidget) annot;
                COSDictionary wDict = widget.getCOSObject();

                // The owner is the nearest dictionary in the /Parent chain with /FT or /T, so
                // sibling radio buttons under one field land in one group.
                COSDictionary ownerDict = resolveWidgetTooltipOwner(wDict);
                String groupKey = ownerToGroupKey.get(ownerDict);
                if (groupKey == null) {
                    groupKey = "fg-" + (nextGroupNum++);
                    ownerToGroupKey.put(ownerDict, groupKey);
                }
                groupCounts.merge(groupKey, 1, Integer::sum);

                Models.FormFieldInfo info = new Models.FormFieldInfo();
                // The id combines the 1-based page with the annotation's index among all
                // annotations on the page, not just widgets.
                info.fieldId = "p" + pageNum + "-a" + aIdx;
                info.fieldGroupKey = groupKey;
                info.page = pageNum;
                info.annotIndex = aIdx;
                info.fieldName = resolveWidgetFieldName(wDict);
                info.fieldType = resolveWidgetFieldType(wDict);
                String tu = resolveWidgetTooltip(wDict);
                info.tooltip = tu;
                info.hasTooltip = !tu.isEmpty();
                info.isTaggedInForm = isWidgetProperlyTaggedInForm(wDict, widget.getStructParent(), parentTreeMap, objrIndex, roleMap);

                PDRectangle rect = widget.getRectangle();
                if (rect != null && pageBox != null) {
                    // Rect corners may be stored in any order, so min/max rebuilds lower-left and
                    // upper-right before normalising with the page box and rotation.
                    double[] pdfRect = new double[]{
                            Math.min(rect.getLowerLeftX(), rect.getUpperRightX()),
                            Math.min(rect.getLowerLeftY(), rect.getUpperRightY()),
                            Math.max(rect.getLowerLeftX(), rect.getUpperRightX()),
                            Math.max(rect.getLowerLeftY(), rect.getUpperRightY())
                    };
                    info.normBox = McidGeometryExtractor.toNormalizedScreenBox(pdfRect, pageBox, rotation);
                }
                out.add(info);
            }
        }

        // Runs after all pages so the counts are final. Example: three widgets of one radio field
        // each get sharedWidgetCount 3.
        for (Models.FormFieldInfo info : out) {
            info.sharedWidgetCount = groupCounts.getOrDefault(info.fieldGroupKey, 1);
        }
    }

    /**
     * Flattens a number tree: /Nums is read as key/value pairs and /Kids recursively. Keys that
     * are not numbers are skipped, an odd trailing key is ignored, and a later duplicate key
     * overwrites an earlier one.
     */
    private static void collectNumberTreeEntries(PDNumberTreeNode node, Map<Integer, COSBase> out) {
        if (node == null) return;
        COSDictionary dict = node.getCOSObject();
        COSArray nums = dict.getCOSArray(COSName.NUMS);
        if (nums != null) {
            for (int i = 0; i + 1 < nums.size(); i += 2) {
                COSBase keyBase = nums.getObject(i);
                // get rather than getObject, so indirect values stay as COSObject and consumers
                // must dereference them.
                COSBase valBase = nums.get(i + 1);
                if (keyBase instanceof COSNumber) {
                    out.put(((COSNumber) keyBase).intValue(), valBase);
                }
            }
        }
        COSArray kids = dict.getCOSArray(COSName.KIDS);
        if (kids != null) {
            for (int i = 0; i < kids.size(); i++) {
                COSBase kidObj = kids.getObject(i);
                if (kidObj instanceof COSDictionary) {
                    collectNumberTreeEntries(new PDNumberTreeNode((COSDictionary) kidObj, COSBase.class), out);
                }
            }
        }
    }

    /**
     * Builds the dotted field name by walking /Parent upward and prepending each non-blank /T.
     * Example: a widget without /T, parent "addr", grandparent "form" gives "form.addr". The seen
     * set ends the walk on a cycle.
     */
    public static String resolveWidgetFieldName(COSDictionary widgetDict) {
        List<String> parts = new ArrayList<>();
        Set<COSDictionary> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        COSDictionary cur = widgetDict;
        while (cur != null && seen.add(cur)) {
            String t = cur.getString(COSName.T);
            if (t != null && !t.isBlank()) {
                parts.add(0, t.trim());
            }
            cur = cur.getCOSDictionary(COSName.PARENT);
        }
        return String.join(".", parts);
    }

    /**
     * Returns the widget itself when nothing in the chain has /FT or /T.
     */
    public static COSDictionary resolveWidgetTooltipOwner(COSDictionary widgetDict) {
        if (widgetDict == null) return null;
        Set<COSDictionary> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        COSDictionary cur = widgetDict;
        while (cur != null && seen.add(cur)) {
            if (cur.containsKey(COSName.FT) || cur.containsKey(COSName.T)) return cur;
            cur = cur.getCOSDictionary(COSName.PARENT);
        }
        return widgetDict;
    }

    /**
     * The nearest non-blank /TU wins, so a tooltip set on the parent field applies to all its
     * widgets; none gives an empty string.
     */
    public static String resolveWidgetTooltip(COSDictionary widgetDict) {
        Set<COSDictionary> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        COSDictionary cur = widgetDict;
        while (cur != null && seen.add(cur)) {
            String tu = cur.getString(COSName.TU);
            if (tu != null && !tu.isBlank()) return tu.trim();
            cur = cur.getCOSDictionary(COSName.PARENT);
        }
        return "";
    }

    /**
     * /FT and /Ff are inheritable, so each is taken from the nearest dictionary in the /Parent
     * chain that has it, independently of the other.
     */
    public static String resolveWidgetFieldType(COSDictionary widgetDict) {
        String ft = null;
        int ff = 0;
        boolean foundFf = false;
        Set<COSDictionary> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        COSDictionary cur = widgetDict;
        while (cur != null && seen.add(cur)) {
            if (ft == null) {
                String candidate = cur.getNameAsString(COSName.FT);
                if (candidate != null && !candidate.isBlank()) ft = candidate;
            }
            if (!foundFf && cur.containsKey(COSName.FF)) {
                ff = cur.getInt(COSName.FF, 0);
                foundFf = true;
            }
            cur = cur.getCOSDictionary(COSName.PARENT);
        }
        if ("Tx".equals(ft)) return "Text";
        if ("Ch".equals(ft)) return "Choice";
        if ("Sig".equals(ft)) return "Signature";
        if ("Btn".equals(ft)) {
            // The pushbutton flag (1 << 16) is tested before the radio flag (1 << 15); a button
            // with neither is a check box. Example: Ff 49152 = 32768 + 16384 has the radio bit but
            // not the pushbutton bit, so Radio.
            if ((ff & (1 << 16)) != 0) return "Button";
            if ((ff & (1 << 15)) != 0) return "Radio";
            return "CheckBox";
        }
        // Missing or unrecognised /FT.
        return "Widget";
    }

    // ==========================================================================
    // 3. Document outline traversal & page resource utilities
    // ==========================================================================
    private static void extractOutlineNodes(PDDocument doc, PDOutlineNode node, Map<COSDictionary, Integer> pageDictToNum, List<Models.OutlineItem> out, int depth) {
        // Depths 0 to 4 are read, at most 500 items overall across the recursion, and at most 1000
        // siblings per level, which also ends a looping sibling chain.
        if (node == null || depth > 4 || out.size() >= 500) return;
        PDOutlineItem current = node.getFirstChild();
        int guard = 0;
        while (current != null && out.size() < 500 && guard < 1000) {
            guard++;
            String title = current.getTitle() != null ? current.getTitle().trim() : "";
            int pageNum = 0;
            try {
                PDPage destPage = current.findDestinationPage(doc);
                if (destPage != null) {
                    Integer mapped = pageDictToNum.get(destPage.getCOSObject());
                    if (mapped != null) {
                        pageNum = mapped;
                    } else {
                        // Fallback for a destination page whose dictionary is not the instance
                        // recorded during the page pass; any exception leaves page 0.
                        int idx = doc.getPages().indexOf(destPage);
                        if (idx >= 0) pageNum = idx + 1;
                    }
                }
            } catch (Exception ignored) {}

            // Untitled entries are not listed, but their children are still visited one level
            // deeper.
            if (!title.isEmpty()) {
                out.add(new Models.OutlineItem(title, pageNum, depth));
            }
            if (current.hasChildren()) {
                extractOutlineNodes(doc, current, pageDictToNum, out, depth + 1);
            }
            current = current.getNextSibling();
        }
    }

    /**
     * Only XObjects named directly in the page's resources are checked, so an image nested inside
     * a form XObject is not seen; unreadable XObjects are skipped.
     */
    private static boolean pageHasImageXObject(PDPage page) {
        PDResources resources = page.getResources();
        if (resources == null) return false;
        for (COSName name : resources.getXObjectNames()) {
            try {
                PDXObject xo = resources.getXObject(name);
                if (xo instanceof PDImageXObject) return true;
            } catch (Exception ignored) {}
        }
        return false;
    }

    /**
     * Flags, by name, any Type0 font without /ToUnicode, and any other font that has neither
     * /ToUnicode nor /Encoding and whose descriptor is symbolic; fonts that fail to load are
     * skipped.
     */
    private static void inspectPageFonts(PDPage page, Set<String> missingUnicodeFonts) {
        PDResources resources = page.getResources();
        if (resources == null) return;
        for (COSName fontName : resources.getFontNames()) {
            try {
                PDFont font = resources.getFont(fontName);
                if (font == null) continue;
                COSDictionary fontDict = font.getCOSObject();
                boolean hasToUnicode = fontDict.containsKey(COSName.TO_UNICODE);
                boolean hasEncoding = fontDict.containsKey(COSName.ENCODING);
                String subtype = fontDict.getNameAsString(COSName.SUBTYPE);
                if ("Type0".equals(subtype) && !hasToUnicode) {
                    // Falls back to the resource key when the font reports no name.
                    String name = font.getName() != null ? font.getName() : fontName.getName();
                    missingUnicodeFonts.add(name);
                    continue;
                }
                if (!hasToUnicode && !hasEncoding) {
                    PDFontDescriptor desc = font.getFontDescriptor();
                    if (desc != null && desc.isSymbolic()) {
                        String name = font.getName() != null ? font.getName() : fontName.getName();
                        missingUnicodeFonts.add(name);
                    }
                }
            } catch (Exception ignored) {
                // skip fonts that fail to load
            }
        }
    }

    // ==========================================================================
    // 4. RoleMap Mapping & Language Analysis engines
    // ==========================================================================
    public static Map<String, String> readRoleMap(PDStructureTreeRoot treeRoot) {
        // Copies the tree's role map as string pairs, dropping null keys or values and keeping the
        // source order; a null root yields an empty map.
        Map<String, String> out = new LinkedHashMap<>();
        if (treeRoot == null) return out;
        Map<String, Object> raw = treeRoot.getRoleMap();
        if (raw != null) {
            for (Map.Entry<String, Object> e : raw.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    out.put(e.getKey(), String.valueOf(e.getValue()));
                }
            }
        }
        return out;
    }

    /**
     * Follows role-map links until a tag has no mapping. Example: MyHead -> Heading1 -> H1 gives
     * H1. On a cycle A -> B -> A it stops when A repeats and returns A. roleMap must not be null.
     */
    public static String resolveMappedTag(String rawTag, Map<String, String> roleMap) {
        if (rawTag == null) return "";
        String current = rawTag;
        Set<String> visited = new HashSet<>();
        while (roleMap.containsKey(current) && visited.add(current)) {
            current = roleMap.get(current);
        }
        return current;
    }

    /**
     * Byte-exact key for structure /ID and /Headers values, so lookups compare raw bytes rather
     * than decoded text. The array is copied on construction, null becomes empty, and ordering is
     * unsigned lexicographic.
     */
    public static final class ByteKey implements Comparable<ByteKey> {
        public final byte[] bytes;

        public ByteKey(byte[] bytes) {
            this.bytes = bytes != null ? bytes.clone() : new byte[0];
        }

        public boolean isEmpty() {
            return bytes.length == 0;
        }

        @Override
        public int compareTo(ByteKey other) {
            return Arrays.compareUnsigned(this.bytes, other.bytes);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ByteKey)) return false;
            return Arrays.equals(bytes, ((ByteKey) o).bytes);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(bytes);
        }
    }

    // ==========================================================================
    // 5. Private recursive structure walker context class
    // ==========================================================================
    private static final class TraversalContext {
        /**
         * State for one structure walk: out receives the results, the maps are lookups built by
         * inspect, and the mutable fields below are shared across the whole recursion.
         */
        final Models.DocumentInspection out;
        final Map<String, String> roleMap;
        final Map<COSDictionary, Integer> pageDictToNum;
        final Map<Integer, McidGeometryExtractor.PageMcidData> pageMcidData;
        /**
         * Holds only elements on the current recursion path, so an element reachable by two paths
         * is visited twice while a cycle stops.
         */
        final Set<COSDictionary> activeAncestors = Collections.newSetFromMap(new IdentityHashMap<>());

        /**
         * Level of the last heading seen in traversal order, across the whole tree rather than per
         * branch.
         */
        int lastHeadingLevel = 0;
        /**
         * Greater than zero while the walk is inside a table whose Headers/ID references all
         * resolved; nested such tables raise it further.
         */
        int resolvedHeadersTableDepth = 0;

        TraversalContext(Models.DocumentInspection out, Map<String, String> roleMap,
                         Map<COSDictionary, Integer> pageDictToNum, Map<Integer, McidGeometryExtractor.PageMcidData> pageMcidData) {
            this.out = out;
            this.roleMap = roleMap;
            this.pageDictToNum = pageDictToNum;
            this.pageMcidData = pageMcidData;
        }

        /**
         * Visits one element, appends its figure, table, screen-reader and reading-order records
         * to out, then recurses into structure-element kids with ids nodeId.0, nodeId.1, ...,
         * passing its resolved page down as the inherited page.
         */
        void traverse(PDStructureElement elem, String parentId, String parentTag, int indexInParent,
                      String nodeId, int depth, int inheritedPage, boolean ancestorAllowsBlockReorder,
                      String containerBreadcrumb) {
            if (depth > 64) return;
            // Added before the try so the finally below removes it on every exit, including the
            // Artifact return.
            if (!activeAncestors.add(elem.getCOSObject())) return;

            try {
                String rawTag = elem.getStructureType() != null ? elem.getStructureType() : "Unknown";
                String mapped = resolveMappedTag(rawTag, roleMap);

                // Artifacts and their whole subtree are skipped.
                if ("Artifact".equalsIgnoreCase(rawTag) || "Artifact".equalsIgnoreCase(mapped)) return;

                int page = resolveElementPage(elem, inheritedPage);
                String ownText = extractOwnText(elem, page);
                String altText = elem.getAlternateDescription() != null ? elem.getAlternateDescription().trim() : "";
                String actualText = elem.getActualText() != null ? elem.getActualText().trim() : "";
                // ActualText replaces the marked-content text for display.
                String displayText = !actualText.isEmpty() ? actualText : ownText;
                double[] normBox = computeSubtreeNormBox(elem, page);

                Matcher hm = HEADING_PATTERN.matcher(mapped);
                int headingLevel = 0;
                String headingWarning = "";
                if (hm.matches()) {
                    headingLevel = Integer.parseInt(hm.group(1));
                    // Only jumps down by more than one level warn. Example: H1 then H3 warns "H1
                    // -> H3"; H3 then H2 does not; the first heading never warns.
                    if (lastHeadingLevel > 0 && headingLevel > lastHeadingLevel + 1) {
                        headingWarning = "Skipped heading level (H" + lastHeadingLevel + " -> H" + headingLevel + ")";
                    }
                    lastHeadingLevel = headingLevel;
                }

                if ("Figure".equals(mapped)) {
                    Models.FigureInfo fig = new Models.FigureInfo();
                    fig.figureId = nodeId;
                    fig.page = page;
                    fig.altText = altText;
                    fig.hasAlt = !altText.isEmpty() || !actualText.isEmpty();
                    fig.bbox = extractBBox(elem);
                    fig.hasBBox = fig.bbox != null;
                    fig.normBox = normBox;
                    fig.contextPreview = !altText.isEmpty() ? altText : (!displayText.isEmpty() ? displayText : "Figure on page " + Math.max(1, page));
                    out.figures.add(fig);
                }

                boolean enteredResolvedTable = false;
                if ("Table".equals(mapped)) {
                    Models.TableInfo tbl = extractTable(elem, nodeId, page);
                    tbl.normBox = normBox;
                    out.tables.add(tbl);
                    // Only a table with no missing scope and no invalid Headers reference lets its
                    // TH descendants that have an /ID be labelled Headers/ID instead of missing
                    // Scope.
                    if (tbl.missingHeaderScopeCount == 0 && tbl.invalidHeadersRefCount == 0) {
                        resolvedHeadersTableDepth++;
                        enteredResolvedTable = true;
                    }
                }

                try {
                    List<Object> kids = elem.getKids();
                    // Counts structure-element kids, and separately those whose mapped tag is not
                    // inline; the block count decides whether a grouping container acts as a
                    // container or as a leaf.
                    int directStructKidCount = 0;
                    int directBlockStructKidCount = 0;
                    if (kids != null) {
                        for (Object kid : kids) {
                            if (kid instanceof PDStructureElement) {
                                directStructKidCount++;
                                String childRaw = ((PDStructureElement) kid).getStructureType();
                                String childMapped = resolveMappedTag(childRaw != null ? childRaw : "Unknown", roleMap);
                                if (!isInlineStructureTag(childMapped)) {
                                    directBlockStructKidCount++;
                                }
                            }
                        }
                    }

                    boolean isGrouping = isGroupingContainer(mapped);
                    boolean isGroupingWithChildStruct = isGrouping && directBlockStructKidCount > 0;
                    // A grouping container with block kids gets no subtree text, since its kids
                    // report their own; other elements fall back to up to 160 characters of
                    // subtree text.
                    String effectiveLeafText = !displayText.isEmpty() ? displayText : (!isGroupingWithChildStruct ? extractSubtreeText(elem, page, 160) : "");
                    // Wrappers with no text and no alt are left out of the screen-reader list; for
                    // grouping containers with block kids only their own display text counts, for
                    // others the subtree text does.
                    boolean isGroupingOnly = isContainerWrapper(mapped) && (isGroupingWithChildStruct ? displayText.isEmpty() : effectiveLeafText.isEmpty()) && altText.isEmpty();

                    if (!isGroupingOnly) {
                        Models.ScreenReaderItem sr = new Models.ScreenReaderItem();
                        sr.nodeId = nodeId;
                        sr.depth = depth;
                        sr.tag = rawTag;
                        sr.mappedTag = mapped;
                        sr.roleLabel = formatRoleLabel(mapped, headingLevel);
                        sr.page = page;
                        sr.text = !effectiveLeafText.isEmpty() ? effectiveLeafText : extractSubtreeText(elem, page, 160);
                        sr.altText = altText;
                        sr.normBox = normBox;

                        if ("TH".equals(mapped)) {
                            String scope = extractTableScope(elem);
                            if (!scope.isEmpty()) {
                                sr.meta = "TH Scope=" + scope;
                            } else {
                                // A TH without Scope is accepted only inside a resolved Headers/ID
                                // table and only when it has a non-empty /ID.
                                if (resolvedHeadersTableDepth > 0 && !extractElementIdBytes(elem).isEmpty()) {
                                    sr.meta = "TH (Headers/ID)";
                                } else {
                                    sr.meta = "TH (missing Scope)";
                                    sr.warning = "Table header cell missing /Scope attribute (Matterhorn 15-003)";
                                }
                            }
                        } else if ("Figure".equals(mapped) && altText.isEmpty() && actualText.isEmpty()) {
                            sr.warning = "Missing Alt-Text (Matterhorn 13-004)";
                        } else if (!headingWarning.isEmpty()) {
                            sr.warning = headingWarning;
                        }
                        out.screenReaderItems.add(sr);
                    }

                    // Reading-order entries go only to the outermost block under a chain of
                    // grouping containers. Example: Document > Sect > P: Document and Sect have
                    // block kids, emit nothing and pass permission down; P emits an entry and its
                    // kids get none. A Table emits one entry and its rows and cells none.
                    if (ancestorAllowsBlockReorder && !isGroupingWithChildStruct && isReadingOrderBlock(mapped, isGrouping, effectiveLeafText, altText)) {
                        Models.ReadingOrderNode ro = new Models.ReadingOrderNode();
                        ro.nodeId = nodeId;
                        ro.parentId = parentId;
                        ro.parentTag = parentTag;
                        // Root-level elements fall back to the parent tag StructTreeRoot because
                        // their breadcrumb starts empty.
                        ro.containerPath = containerBreadcrumb.isEmpty() ? parentTag : containerBreadcrumb;
                        ro.depth = depth;
                        ro.childCount = directStructKidCount;
                        ro.indexInParent = indexInParent;
                        ro.tag = rawTag;
                        ro.mappedTag = mapped;
                        ro.page = page;
                        ro.altText = altText;
                        ro.lang = elem.getLanguage() != null ? elem.getLanguage() : "";
                        ro.isHeading = headingLevel > 0;
                        ro.headingLevel = headingLevel;
                        ro.normBox = normBox;

                        // The preview falls back to 140 characters of subtree text, then to the
                        // alt text, then to the tag in parentheses, so it is never empty.
                        String preview = !effectiveLeafText.isEmpty() ? effectiveLeafText : extractSubtreeText(elem, page, 140);
                        if (preview.isEmpty() && !altText.isEmpty()) {
                            preview = "[Alt] " + altText;
                        }
                        if (preview.isEmpty()) {
                            preview = "(" + mapped + ")";
                        }
                        ro.textPreview = preview;
                        if (!headingWarning.isEmpty()) {
                            ro.warnings.add(headingWarning);
                        }
                        if ("Figure".equals(mapped) && altText.isEmpty() && actualText.isEmpty()) {
                            ro.warnings.add("Missing Alt-Text");
                        }
                        out.readingOrder.add(ro);
                    }

                    boolean childAllowsBlockReorder = ancestorAllowsBlockReorder && isGroupingWithChildStruct;
                    // The breadcrumb joins mapped tags with a single right-pointing angle
                    // quotation mark.
                    String nextBreadcrumb = containerBreadcrumb.isEmpty() ? mapped : containerBreadcrumb + " \u203a " + mapped;

                    if (kids != null) {
                        int childElemIdx = 0;
                        for (Object kid : kids) {
                            if (kid instanceof PDStructureElement) {
                                String childId = nodeId + "." + childElemIdx;
                                traverse((PDStructureElement) kid, nodeId, mapped, childElemIdx, childId,
                                        depth + 1, page, childAllowsBlockReorder, nextBreadcrumb);
                                childElemIdx++;
                            }
                        }
                    }
                } finally {
                    // Undoes this table's increment even if a kid throws, so the counter reflects
                    // only enclosing tables.
                    if (enteredResolvedTable) {
                        resolvedHeadersTableDepth--;
                    }
                }
            } finally {
                activeAncestors.remove(elem.getCOSObject());
            }
        }

        // --- Table grid layout and Headers/ID analysis ---
        private Models.TableInfo extractTable(PDStructureElement tableElem, String tableId, int inheritedPage) {
            // Builds the table model: rows are gathered from TR elements, each TH or TD is placed
            // on a column grid that honours earlier row spans, then Headers references are
            // resolved and the grid is checked for regularity.
            Models.TableInfo info = new Models.TableInfo();
            info.tableId = tableId;
            info.page = resolveElementPage(tableElem, inheritedPage);

            List<RowRef> rowRefs = new ArrayList<>();
            // Row ids are built the same way traverse builds node ids, so cell ids match the
            // screen-reader node ids of the same elements.
            collectRows(tableElem, tableId, rowRefs);

            // Row index to that row's occupied column ranges, start mapped to exclusive end, kept
            // merged and disjoint by occupyColumns.
            Map<Integer, TreeMap<Integer, Integer>> occupied = new HashMap<>();
            Map<ByteKey, String> tableThKeyToCellId = new LinkedHashMap<>();
            Map<String, List<ByteKey>> cellHeaderKeysByCellId = new HashMap<>();
            boolean hasOverlap = false;
            boolean spansPastTable = false;
            int maxCols = 0;

            int rawMissingScopeTh = 0;
            int totalTh = 0;
            int nonCornerTdCount = 0;

            for (int r = 0; r < rowRefs.size(); r++) {
                RowRef rr = rowRefs.get(r);
                List<Models.TableCellInfo> cellList = new ArrayList<>();
                List<Object> kids = rr.elem.getKids();
                TreeMap<Integer, Integer> rowOcc = occupied.computeIfAbsent(r, k -> new TreeMap<>());
                int colCursor = 0;
                int childIdx = 0;

                if (kids != null) {
                    for (Object kid : kids) {
                        if (kid instanceof PDStructureElement) {
                            PDStructureElement cellElem = (PDStructureElement) kid;
                            // childIdx advances for every structure kid, including non-cells
                            // skipped below, to keep ids aligned with traverse.
                            String cellId = rr.nodeId + "." + childIdx;
                            childIdx++;
                            String mapped = resolveMappedTag(cellElem.getStructureType(), roleMap);
                            if (!"TH".equals(mapped) && !"TD".equals(mapped)) continue;

                            Map.Entry<Integer, Integer> occupiedRange;
                            // Skips past columns already filled by row spans from earlier rows.
                            // Example: row 0 has a cell with RowSpan 2 at column 0, so row 1 holds
                            // range 0->1; its first cell starts at cursor 0, floorEntry gives
                            // 0->1, and the cursor moves to 1.
                            while ((occupiedRange = rowOcc.floorEntry(colCursor)) != null && occupiedRange.getValue() > colCursor) {
                                colCursor = occupiedRange.getValue();
                            }

                            Models.TableCellInfo cell = new Models.TableCellInfo();
                            cell.cellId = cellId;
                            cell.rowIndex = r;
                            cell.colIndex = colCursor;
                            cell.tag = mapped;
                            cell.scope = extractTableScope(cellElem);
                            // Spans below 1 are clamped to 1.
                            cell.rowSpan = Math.max(1, extractTableSpan(cellElem, COSName.getPDFName("RowSpan")));
                            cell.colSpan = Math.max(1, extractTableSpan(cellElem, COSName.getPDFName("ColSpan")));
                            cell.text = extractSubtreeText(cellElem, info.page, 120);
                            cell.elementId = extractElementId(cellElem);
                            cell.headers = extractTableHeaders(cellElem);

                            ByteKey elemKey = extractElementIdBytes(cellElem);
                            List<ByteKey> hdrKeys = extractTableHeaderByteKeys(cellElem);
                            cellHeaderKeysByCellId.put(cellId, hdrKeys);

                            if ("TH".equals(mapped)) {
                                totalTh++;
                                if (!elemKey.isEmpty()) {
                                    // The first TH with a given /ID wins; later duplicates are not
                                    // mapped.
                                    tableThKeyToCellId.putIfAbsent(elemKey, cellId);
                                }
                                if (cell.scope.isEmpty()) {
                                    rawMissingScopeTh++;
                                }
                            } else {
                                // A TD at row 0, column 0 is the corner cell and is exempt from
                                // header coverage.
                                if (r != 0 || colCursor != 0) {
                                    nonCornerTdCount++;
                                }
                            }

                            // The row span is clipped to the rows remaining; a span reaching past
                            // the last row is flagged and later makes the table irregular.
                            int rowsCovered = Math.min(cell.rowSpan, rowRefs.size() - r);
                            if (rowsCovered < cell.rowSpan) {
                                spansPastTable = true;
                            }
                            // Computed in long and clamped so a huge ColSpan cannot overflow int.
                            int colEnd = (int) Math.min((long) colCursor + cell.colSpan, Integer.MAX_VALUE);
                            for (int dr = 0; dr < rowsCovered; dr++) {
                                TreeMap<Integer, Integer> targetRow = occupied.computeIfAbsent(r + dr, k -> new TreeMap<>());
                                if (occupyColumns(targetRow, colCursor, colEnd)) {
                                    hasOverlap = true;
                                }
                            }
                            colCursor = colEnd;
                            maxCols = Math.max(maxCols, colCursor);
                            cellList.add(cell);
                        }
                    }
                }

                // A TR that produced no cells is still kept when earlier row spans reach into it.
                if (!cellList.isEmpty() || !rowOcc.isEmpty()) {
                    info.rows.add(cellList);
                }
            }

            // Evaluate Matterhorn 15-003 partially-resolved Headers/ID cross-references
            int invalidHeadersRefs = 0;
            // Starts true only if there is at least one non-corner TD and at least one TH with an
            // /ID; any failure below clears it.
            boolean allNonCornerTdCoveredByHeaders = nonCornerTdCount > 0 && !tableThKeyToCellId.isEmpty();

            for (List<Models.TableCellInfo> row : info.rows) {
                for (Models.TableCellInfo cell : row) {
                    List<ByteKey> hdrKeys = cellHeaderKeysByCellId.getOrDefault(cell.cellId, Collections.emptyList());
                    boolean cellHasValidHeader = false;

                    for (ByteKey hk : hdrKeys) {
                        String mappedCellId = tableThKeyToCellId.get(hk);
                        // A reference is invalid when no TH carries that /ID or when it points at
                        // the cell itself.
                        if (mappedCellId == null || mappedCellId.equals(cell.cellId)) {
                            invalidHeadersRefs++;
                            allNonCornerTdCoveredByHeaders = false;
                        } else {
                            if (!cell.headerCellIds.contains(mappedCellId)) {
                                cell.headerCellIds.add(mappedCellId);
                            }
                            cellHasValidHeader = true;
                        }
                    }

                    boolean isCornerZeroZero = cell.rowIndex == 0 && cell.colIndex == 0;
                    if ("TD".equals(cell.tag) && !isCornerZeroZero) {
                        if (!cellHasValidHeader || hdrKeys.isEmpty()) {
                            allNonCornerTdCoveredByHeaders = false;
                        }
                    }
                }
            }

            info.rowCount = info.rows.size();
            info.colCount = maxCols;
            boolean regular = !hasOverlap;
            if (regular && info.rowCount > 0) {
                // occupied gets one entry per TR, so a size above rowCount means some TR was
                // dropped as empty; that, or a span past the last row, makes the table irregular.
                if (occupied.size() > info.rowCount || spansPastTable) {
                    regular = false;
                }
                for (int r = 0; r < info.rowCount && regular; r++) {
                    TreeMap<Integer, Integer> rowOcc = occupied.get(r);
                    long width = rowOcc != null ? occupiedColumnCount(rowOcc) : 0;
                    // Each row must cover exactly maxCols columns. Example: a two-column table
                    // whose second row has a single one-column cell covers width 1 there and is
                    // irregular.
                    if (width != maxCols) {
                        regular = false;
                    }
                }
            }
            // A table with no rows counts as regular.
            info.isRegular = info.rowCount == 0 || regular;
            info.invalidHeadersRefCount = invalidHeadersRefs;

            // Missing Scope on TH is forgiven when every non-corner TD is covered by valid Headers
            // and no reference is invalid. Example: 3 TH without Scope and all TDs covered gives
            // 0; with one invalid reference instead it gives 3 + 1 = 4.
            int missingScope = (totalTh > 0 && allNonCornerTdCoveredByHeaders && invalidHeadersRefs == 0) ? 0 : rawMissingScopeTh;
            info.missingHeaderScopeCount = missingScope + invalidHeadersRefs;

            return info;
        }

        // Marks columns [from, to) in a row of merged, non-overlapping ranges; returns true on overlap
        private static boolean occupyColumns(TreeMap<Integer, Integer> ranges, int from, int to) {
            // Touching ranges merge without counting as overlap. Example: ranges {0->2}, occupying
            // [2,4) leaves {0->4} and returns false; occupying [1,3) on {0->2} returns true.
            boolean overlap = false;
            int start = from;
            int end = to;
            Map.Entry<Integer, Integer> lower = ranges.floorEntry(from);
            if (lower != null && lower.getValue() >= from) {
                overlap = lower.getValue() > from;
                start = lower.getKey();
                end = Math.max(end, lower.getValue());
                ranges.remove(lower.getKey());
            }
            Map.Entry<Integer, Integer> next;
            // Absorbs every later range starting at or before the running end; one starting before
            // to overlaps, one starting exactly at to only touches.
            while ((next = ranges.ceilingEntry(start)) != null && next.getKey() <= end) {
                if (next.getKey() < to) overlap = true;
                end = Math.max(end, next.getValue());
                ranges.remove(next.getKey());
            }
            ranges.put(start, end);
            return overlap;
        }

        private static long occupiedColumnCount(TreeMap<Integer, Integer> ranges) {
            long count = 0;
            for (Map.Entry<Integer, Integer> e : ranges.entrySet()) {
                // Sums range widths in long.
                count += (long) e.getValue() - e.getKey();
            }
            return count;
        }

        private static final class RowRef {
            final PDStructureElement elem;
            final String nodeId;
            RowRef(PDStructureElement elem, String nodeId) {
                this.elem = elem;
                this.nodeId = nodeId;
            }
        }

        /**
         * Collects TR rows in order, descending into THead, TBody and TFoot; any other kid, such
         * as a caption, is ignored.
         */
        private void collectRows(PDStructureElement parent, String parentId, List<RowRef> outRows) {
            List<Object> kids = parent.getKids();
            if (kids == null) return;
            int childIdx = 0;
            for (Object kid : kids) {
                if (kid instanceof PDStructureElement) {
                    PDStructureElement elem = (PDStructureElement) kid;
                    String cid = parentId + "." + childIdx;
                    childIdx++;
                    String mapped = resolveMappedTag(elem.getStructureType(), roleMap);
                    if ("TR".equals(mapped)) {
                        outRows.add(new RowRef(elem, cid));
                    } else if ("THead".equals(mapped) || "TBody".equals(mapped) || "TFoot".equals(mapped)) {
                        collectRows(elem, cid, outRows);
                    }
                }
            }
        }

        // --- Text and page extraction helpers ---
        private int resolveElementPage(PDStructureElement elem, int fallback) {
            // Page preference: the element's /Pg, then the first marked-content reference kid with
            // a known page, then the inherited page. Integer MCID kids carry no page of their own.
            PDPage pg = elem.getPage();
            if (pg != null && pageDictToNum.containsKey(pg.getCOSObject())) {
                return pageDictToNum.get(pg.getCOSObject());
            }
            List<Object> kids = elem.getKids();
            if (kids != null) {
                for (Object kid : kids) {
                    if (kid instanceof PDMarkedContentReference) {
                        PDPage kpg = ((PDMarkedContentReference) kid).getPage();
                        if (kpg != null && pageDictToNum.containsKey(kpg.getCOSObject())) {
                            return pageDictToNum.get(kpg.getCOSObject());
                        }
                    }
                }
            }
            return fallback;
        }

        /**
         * Joins text of the element's own marked content only, without descending into child
         * elements. Integer kids use the element page; MCR kids use their own /Pg and their /Stm,
         * which identifies MCIDs inside a form XObject stream.
         */
        private String extractOwnText(PDStructureElement elem, int elemPage) {
            List<Object> kids = elem.getKids();
            if (kids == null || kids.isEmpty()) return "";
            StringBuilder sb = new StringBuilder();
            for (Object kid : kids) {
                if (kid instanceof Integer) {
                    appendMcid(sb, elemPage, null, (Integer) kid);
                } else if (kid instanceof PDMarkedContentReference) {
                    PDMarkedContentReference mcr = (PDMarkedContentReference) kid;
                    int p = mcr.getPage() != null && pageDictToNum.containsKey(mcr.getPage().getCOSObject())
                            ? pageDictToNum.get(mcr.getPage().getCOSObject()) : elemPage;
                    COSBase stmBase = mcr.getCOSObject().getDictionaryObject(COSName.getPDFName("Stm"));
                    COSStream stm = stmBase instanceof COSStream ? (COSStream) stmBase : null;
                    appendMcid(sb, p, stm, mcr.getMCID());
                }
            }
            return sb.toString().replaceAll("\\s+", " ").trim();
        }

        private String extractSubtreeText(PDStructureElement elem, int inheritedPage, int maxLen) {
            StringBuilder sb = new StringBuilder();
            collectSubtreeText(elem, inheritedPage, sb, maxLen);
            String res = sb.toString().replaceAll("\\s+", " ").trim();
            // Truncated text keeps maxLen characters in total. Example: maxLen 160 and 200
            // characters of text gives the first 159 plus an ellipsis.
            return res.length() <= maxLen ? res : res.substring(0, maxLen - 1) + "\u2026";
        }

        private void collectSubtreeText(PDStructureElement elem, int inheritedPage, StringBuilder sb, int maxLen) {
            // Stops once the buffer reaches maxLen; a single append may overshoot, which
            // extractSubtreeText trims.
            if (sb.length() >= maxLen) return;
            int p = resolveElementPage(elem, inheritedPage);
            // ActualText stands for the whole subtree, so kids are not visited.
            if (elem.getActualText() != null && !elem.getActualText().isBlank()) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(elem.getActualText().trim());
                return;
            }
            String own = extractOwnText(elem, p);
            if (!own.isEmpty()) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(own);
            }
            List<Object> kids = elem.getKids();
            if (kids == null) return;
            for (Object kid : kids) {
                if (sb.length() >= maxLen) return;
                if (kid instanceof PDStructureElement) {
                    collectSubtreeText((PDStructureElement) kid, p, sb, maxLen);
                }
            }
        }

        private void appendMcid(StringBuilder sb, int page, COSStream stm, int mcid) {
            // Page 0 means unresolved and negative MCIDs are invalid; both are ignored.
            if (page <= 0 || mcid < 0) return;
            McidGeometryExtractor.PageMcidData data = pageMcidData.get(page);
            if (data == null) return;
            String t = data.getText(stm, mcid);
            if (t != null && !t.isEmpty()) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(t);
            }
        }

        // --- Subtree bounding box from MCID bounds, BBox attributes and OBJR rectangles ---
        private double[] computeSubtreeNormBox(PDStructureElement elem, int elemPage) {
            // The box covers only content on the element's own page; parts of the subtree on other
            // pages are left out. Returns null without page data or without any bounds.
            if (elemPage <= 0) return null;
            McidGeometryExtractor.PageMcidData data = pageMcidData.get(elemPage);
            if (data == null) return null;

            double[] pdfRect = collectSubtreePdfBounds(elem, elemPage, elemPage);
            if (pdfRect == null) return null;
            return McidGeometryExtractor.toNormalizedScreenBox(pdfRect, data.pageBox, data.rotation);
        }

        /**
         * Combines, for targetPage only, the element's /BBox attribute, the bounds of its integer
         * MCIDs and MCRs, the /Rect of objects referenced through OBJR, and the bounds of child
         * elements, each resolved against its own page.
         */
        private double[] collectSubtreePdfBounds(PDStructureElement elem, int inheritedPage, int targetPage) {
            int p = resolveElementPage(elem, inheritedPage);
            double[] acc = null;

            if (p == targetPage) {
                double[] explicitBbox = extractBBox(elem);
                if (explicitBbox != null) acc = McidGeometryExtractor.union(acc, explicitBbox);
            }

            McidGeometryExtractor.PageMcidData targetData = pageMcidData.get(targetPage);
            List<Object> kids = elem.getKids();
            if (kids == null) return acc;

            for (Object kid : kids) {
                if (kid instanceof Integer) {
                    // Integer MCIDs belong to the element's page and contribute only when that is
                    // the target page.
                    if (p == targetPage && targetData != null) {
                        acc = McidGeometryExtractor.union(acc, targetData.mcidBounds.get(kid));
                    }
                } else if (kid instanceof PDMarkedContentReference) {
                    PDMarkedContentReference mcr = (PDMarkedContentReference) kid;
                    int mp = mcr.getPage() != null && pageDictToNum.containsKey(mcr.getPage().getCOSObject())
                            ? pageDictToNum.get(mcr.getPage().getCOSObject()) : p;
                    // An MCR on another page is ignored even when its element sits on the target
                    // page.
                    if (mp == targetPage && targetData != null) {
                        COSBase stmBase = mcr.getCOSObject().getDictionaryObject(COSName.getPDFName("Stm"));
                        COSStream stm = stmBase instanceof COSStream ? (COSStream) stmBase : null;
                        acc = McidGeometryExtractor.union(acc, targetData.getBounds(stm, mcr.getMCID()));
                    }
                } else if (kid instanceof PDObjectReference) {
                    PDObjectReference objr = (PDObjectReference) kid;
                    COSBase obj = objr.getCOSObject().getDictionaryObject(COSName.OBJ);
                    if (obj instanceof COSDictionary && p == targetPage) {
                        COSArray rectArr = ((COSDictionary) obj).getCOSArray(COSName.RECT);
                        if (rectArr != null && rectArr.size() >= 4) {
                            try {
                                // Rect entries that are not numbers throw ClassCastException,
                                // which is caught so the OBJR is skipped.
                                double[] r = new double[]{
                                        ((COSNumber) rectArr.getObject(0)).floatValue(),
                                        ((COSNumber) rectArr.getObject(1)).floatValue(),
                                        ((COSNumber) rectArr.getObject(2)).floatValue(),
                                        ((COSNumber) rectArr.getObject(3)).floatValue()
                                };
                                // Corners are reordered because /Rect may store them in any order.
                                acc = McidGeometryExtractor.union(acc, new double[]{
                                        Math.min(r[0], r[2]), Math.min(r[1], r[3]),
                                        Math.max(r[0], r[2]), Math.max(r[1], r[3])});
                            } catch (Exception ignored) {
                            }
                        }
                    }
                } else if (kid instanceof PDStructureElement) {
                    acc = McidGeometryExtractor.union(acc, collectSubtreePdfBounds((PDStructureElement) kid, p, targetPage));
                }
            }
            return acc;
        }
    }

    // ==========================================================================
    // 6. Tag classification, formatting and attribute helpers
    // ==========================================================================
    private static boolean isInlineStructureTag(String mapped) {
        // Mapped tags treated as inline: they do not make a grouping container act as a container
        // and never become reading-order blocks.
        return "Span".equals(mapped) || "Link".equals(mapped) || "Quote".equals(mapped) || "Em".equals(mapped) || "Strong".equals(mapped)
                || "Sub".equals(mapped) || "Code".equals(mapped) || "Reference".equals(mapped) || "BibEntry".equals(mapped) || "Annot".equals(mapped)
                || "Ruby".equals(mapped) || "RB".equals(mapped) || "RT".equals(mapped) || "RP".equals(mapped) || "Warichu".equals(mapped)
                || "WT".equals(mapped) || "WP".equals(mapped);
    }

    private static boolean isGroupingContainer(String mapped) {
        // Grouping containers: with block kids they pass reading-order permission down; without,
        // they act as leaves.
        return "Document".equals(mapped) || "Part".equals(mapped) || "Art".equals(mapped) || "Sect".equals(mapped)
                || "Div".equals(mapped) || "NonStruct".equals(mapped) || "Aside".equals(mapped) || "Index".equals(mapped);
    }

    private static boolean isContainerWrapper(String mapped) {
        // Wrappers may be dropped from the screen-reader list when they carry no text or alt.
        return isGroupingContainer(mapped) || "THead".equals(mapped) || "TBody".equals(mapped) || "TFoot".equals(mapped);
    }

    /**
     * isLeafGrouping is the grouping flag for a container with no block kids; such a container is
     * a block only if it has text or alt. Other wrappers, rows, cells, list parts, TOCI and inline
     * tags are not blocks; any other tag, such as P, Figure or Table, is.
     */
    private static boolean isReadingOrderBlock(String mapped, boolean isLeafGrouping, String displayText, String altText) {
        if (isLeafGrouping) return !displayText.isEmpty() || !altText.isEmpty();
        if (isContainerWrapper(mapped)) return false;
        if ("TR".equals(mapped) || "TH".equals(mapped) || "TD".equals(mapped) || "LI".equals(mapped)
                || "Lbl".equals(mapped) || "LBody".equals(mapped) || "TOCI".equals(mapped) || isInlineStructureTag(mapped)) {
            return false;
        }
        return true;
    }

    private static String formatRoleLabel(String mapped, int headingLevel) {
        // A heading level takes precedence over the tag table; unlisted tags are shown as their
        // mapped name.
        if (headingLevel > 0) return "Heading Level " + headingLevel;
        switch (mapped) {
            case "H": return "Heading";
            case "P": return "Paragraph";
            case "Table": return "Table";
            case "TR": return "Table Row";
            case "TH": return "Table Header";
            case "TD": return "Table Cell";
            case "Figure": return "Figure";
            case "Link": return "Hyperlink";
            case "L": return "List";
            case "LI": return "List Item";
            case "Caption": return "Caption";
            default: return mapped;
        }
    }

    /**
     * Raw /ID bytes from a string, or UTF-8 bytes of a name; a missing value or other type gives
     * an empty key, which callers treat as no ID.
     */
    public static ByteKey extractElementIdBytes(PDStructureElement elem) {
        if (elem == null) return new ByteKey(new byte[0]);
        COSBase idBase = elem.getCOSObject().getDictionaryObject(COSName.ID);
        if (idBase instanceof COSString) {
            return new ByteKey(((COSString) idBase).getBytes());
        }
        if (idBase instanceof COSName) {
            return new ByteKey(((COSName) idBase).getName().getBytes(StandardCharsets.UTF_8));
        }
        return new ByteKey(new byte[0]);
    }

    /**
     * Text form of /ID for display; comparisons use extractElementIdBytes instead.
     */
    public static String extractElementId(PDStructureElement elem) {
        if (elem == null) return "";
        COSBase idBase = elem.getCOSObject().getDictionaryObject(COSName.ID);
        if (idBase instanceof COSString) {
            String s = ((COSString) idBase).getString();
            return s != null ? s : "";
        }
        if (idBase instanceof COSName) {
            return ((COSName) idBase).getName();
        }
        return "";
    }

    /**
     * /A may be one attribute dictionary or an array of them, possibly with indirect references
     * and non-dictionary entries, which are skipped. Keys are de-duplicated by content in
     * first-seen order.
     */
    public static List<ByteKey> extractTableHeaderByteKeys(PDStructureElement cell) {
        List<ByteKey> out = new ArrayList<>();
        if (cell == null) return out;
        COSBase a = cell.getCOSObject().getDictionaryObject(COSName.A);
        if (a instanceof COSDictionary) {
            appendHeaderByteKeysFromAttrDict((COSDictionary) a, out);
        } else if (a instanceof COSArray) {
            for (COSBase item : (COSArray) a) {
                if (item instanceof COSObject) {
                    item = ((COSObject) item).getObject();
                }
                if (item instanceof COSDictionary) {
                    appendHeaderByteKeysFromAttrDict((COSDictionary) item, out);
                }
            }
        }
        return out;
    }

    private static void appendHeaderByteKeysFromAttrDict(COSDictionary dict, List<ByteKey> out) {
        COSBase hBase = dict.getDictionaryObject(COSName.getPDFName("Headers"));
        if (hBase instanceof COSArray) {
            COSArray arr = (COSArray) hBase;
            for (int i = 0; i < arr.size(); i++) {
                COSBase entry = arr.getObject(i);
                ByteKey key = null;
                if (entry instanceof COSString) {
                    key = new ByteKey(((COSString) entry).getBytes());
                } else if (entry instanceof COSName) {
                    key = new ByteKey(((COSName) entry).getName().getBytes(StandardCharsets.UTF_8));
                }
                // Empty keys and repeats are dropped.
                if (key != null && !key.isEmpty() && !out.contains(key)) {
                    out.add(key);
                }
            }
        }
    }

    /**
     * Text counterpart of extractTableHeaderByteKeys, used for display.
     */
    public static List<String> extractTableHeaders(PDStructureElement cell) {
        List<String> out = new ArrayList<>();
        if (cell == null) return out;
        COSBase a = cell.getCOSObject().getDictionaryObject(COSName.A);
        if (a instanceof COSDictionary) {
            appendHeadersFromAttrDict((COSDictionary) a, out);
        } else if (a instanceof COSArray) {
            for (COSBase item : (COSArray) a) {
                if (item instanceof COSObject) {
                    item = ((COSObject) item).getObject();
                }
                if (item instanceof COSDictionary) {
                    appendHeadersFromAttrDict((COSDictionary) item, out);
                }
            }
        }
        return out;
    }

    private static void appendHeadersFromAttrDict(COSDictionary dict, List<String> out) {
        COSBase hBase = dict.getDictionaryObject(COSName.getPDFName("Headers"));
        if (hBase instanceof COSArray) {
            COSArray arr = (COSArray) hBase;
            for (int i = 0; i < arr.size(); i++) {
                COSBase entry = arr.getObject(i);
                String val = null;
                if (entry instanceof COSString) {
                    val = ((COSString) entry).getString();
                } else if (entry instanceof COSName) {
                    val = ((COSName) entry).getName();
                }
                if (val != null && !val.isEmpty() && !out.contains(val)) {
                    out.add(val);
                }
            }
        }
    }

    // --- Dictionary-driven Language / Script conflict heuristics ---
    private static final Set<String> LATIN_PRIMARY_LANGS = new HashSet<>(Arrays.asList(
            "en", "de", "fr", "es", "it", "pt", "nl", "da", "no", "nb", "nn", "sv", "fi", "pl", "cs", "sk", "hu", "ro", "tr", "id", "ms", "vi", "ca", "eu", "gl", "af"
    ));

    /**
     * Lower-case tokens are matched exactly, so words such as für and más count only when written
     * with their accents.
     */
    private static final Set<String> EN_STOPWORDS = new HashSet<>(Arrays.asList(
            "the", "and", "of", "to", "for", "with", "this", "that", "from", "are", "not", "your", "which", "have", "will"
    ));
    private static final Set<String> DE_STOPWORDS = new HashSet<>(Arrays.asList(
            "der", "die", "das", "und", "nicht", "mit", "auf", "für", "eine", "einer", "werden", "sind", "auch", "oder", "nach"
    ));
    private static final Set<String> FR_STOPWORDS = new HashSet<>(Arrays.asList(
            "les", "des", "une", "dans", "pour", "avec", "sur", "pas", "sont", "plus", "cette", "aux", "mais", "est", "par"
    ));
    private static final Set<String> ES_STOPWORDS = new HashSet<>(Arrays.asList(
            "los", "las", "del", "una", "para", "con", "por", "como", "más", "pero", "sus", "esta", "entre", "este", "son"
    ));

    /**
     * Counts letters by script in the sample, records the dominant script, then compares it with
     * the declared /Lang in three stages, stopping at the first that sets a suggestion: non-Latin
     * text under a Latin-script language, Latin-only text under a non-Latin language, and a
     * stopword mismatch among en, de, fr and es.
     */
    public static void analyzeLanguageScriptConflict(String declaredLang, String bodyText, Models.DocumentInspection out) {
        if (out == null || bodyText == null || bodyText.isEmpty()) return;

        int hanCount = 0;
        int kanaCount = 0;
        int hangulCount = 0;
        int cyrillicCount = 0;
        int arabicCount = 0;
        int hebrewCount = 0;
        int greekCount = 0;
        int latinCount = 0;

        // Iterates by code point so supplementary characters count once; non-letters are skipped.
        for (int i = 0; i < bodyText.length(); ) {
            int cp = bodyText.codePointAt(i);
            i += Character.charCount(cp);
            if (!Character.isLetter(cp)) continue;

            Character.UnicodeScript sc = Character.UnicodeScript.of(cp);
            switch (sc) {
                case HAN: hanCount++; break;
                case HIRAGANA: case KATAKANA: kanaCount++; break;
                case HANGUL: hangulCount++; break;
                case CYRILLIC: cyrillicCount++; break;
                case ARABIC: arabicCount++; break;
                case HEBREW: hebrewCount++; break;
                case GREEK: greekCount++; break;
                case LATIN: latinCount++; break;
                // Letters of other scripts are not added to totalLetters at all.
                default: break;
            }
        }

        int totalLetters = hanCount + kanaCount + hangulCount + cyrillicCount + arabicCount + hebrewCount + greekCount + latinCount;
        // Fewer than 40 counted letters produces no script and no warning.
        if (totalLetters < 40) return;

        // Detect the dominant script by its share of letters
        if ((hanCount + kanaCount) * 100 >= totalLetters * 45) {
            out.detectedTextScript = kanaCount >= 5 ? "Japanese" : "Han";
        } else if (hangulCount * 100 >= totalLetters * 45) {
            out.detectedTextScript = "Hangul";
        } else if (cyrillicCount * 100 >= totalLetters * 55) {
            out.detectedTextScript = "Cyrillic";
        } else if (arabicCount * 100 >= totalLetters * 55) {
            out.detectedTextScript = "Arabic";
        } else if (hebrewCount * 100 >= totalLetters * 55) {
            out.detectedTextScript = "Hebrew";
        } else if (greekCount * 100 >= totalLetters * 55) {
            out.detectedTextScript = "Greek";
        } else if (latinCount * 100 >= totalLetters * 75) {
            out.detectedTextScript = "Latin";
        }

        if (declaredLang == null || declaredLang.trim().isEmpty()) return;

        String rawLang = declaredLang.trim();
        // Primary subtag, lower-cased. Example: "en_US" or "EN-gb" gives "en".
        String primary = rawLang.split("[-_]")[0].toLowerCase(Locale.ROOT);
        // Undetermined, multiple and no-linguistic-content codes skip the comparison.
        if ("und".equals(primary) || "mul".equals(primary) || "zxx".equals(primary)) return;

        // 1. Catch non-Latin script appearing in Latin-declared documents
        if (LATIN_PRIMARY_LANGS.contains(primary)) {
            // Each check needs both an absolute count and a share; on a hit a suggestion and
            // warning are set and later stages are skipped.
            if ((hanCount + kanaCount) >= 25 && (hanCount + kanaCount) * 100 >= totalLetters * 45) {
                String suggested = kanaCount >= 5 ? "ja-JP" : "zh-CN";
                String label = kanaCount >= 5 ? "Japanese (CJK/Kana)" : "Chinese (CJK Han)";
                out.suggestedLanguage = suggested;
                out.langConflictWarning = "Catalog /Lang is '" + rawLang + "', but sampled body text is predominantly " + label + ". "
                        + "Screen readers may mispronounce or skip text unless /Lang is updated to '" + suggested + "'.";
                return;
            }
            if (hangulCount >= 25 && hangulCount * 100 >= totalLetters * 45) {
                out.suggestedLanguage = "ko-KR";
                out.langConflictWarning = "Catalog /Lang is '" + rawLang + "', but sampled body text is predominantly Korean (Hangul). "
                        + "Consider updating /Lang to 'ko-KR'.";
                return;
            }
            if (cyrillicCount >= 30 && cyrillicCount * 100 >= totalLetters * 60) {
                out.suggestedLanguage = "ru-RU";
                out.langConflictWarning = "Catalog /Lang is '" + rawLang + "', but sampled body text is predominantly Cyrillic. "
                        + "Verify Catalog /Lang (e.g. 'ru-RU' or 'uk-UA').";
                return;
            }
            if (arabicCount >= 30 && arabicCount * 100 >= totalLetters * 60) {
                out.suggestedLanguage = "ar";
                out.langConflictWarning = "Catalog /Lang is '" + rawLang + "', but sampled body text is predominantly Arabic script. "
                        + "Verify Catalog /Lang (e.g. 'ar').";
                return;
            }
            if (hebrewCount >= 30 && hebrewCount * 100 >= totalLetters * 60) {
                out.suggestedLanguage = "he";
                out.langConflictWarning = "Catalog /Lang is '" + rawLang + "', but sampled body text is predominantly Hebrew script. "
                        + "Verify Catalog /Lang (e.g. 'he').";
                return;
            }
        }

        // 2. Catch Latin-only text in documents declaring a non-Latin language
        if (totalLetters >= 50 && latinCount * 100 >= totalLetters * 88) {
            boolean isMismatch = ("zh".equals(primary) || "ja".equals(primary)) && (hanCount + kanaCount) == 0 ||
                    "ko".equals(primary) && hangulCount == 0 ||
                    ("ru".equals(primary) || "uk".equals(primary) || "bg".equals(primary)) && cyrillicCount == 0 ||
                    ("ar".equals(primary) || "fa".equals(primary)) && arabicCount == 0 ||
                    "he".equals(primary) && hebrewCount == 0 ||
                    "el".equals(primary) && greekCount == 0;
            if (isMismatch) {
                String detectedLatin = detectDominantLatinLang(bodyText);
                String suggested = detectedLatin != null ? detectedLatin : "en-US";
                out.suggestedLanguage = suggested;
                out.langConflictWarning = "Catalog /Lang is '" + rawLang + "', but sampled body text contains 100% Latin characters and 0 characters in the declared script. "
                        + "Consider updating /Lang to '" + suggested + "'.";
                return;
            }
        }

        // 3. Stopword analysis for Latin script mismatches (en/de/fr/es)
        if (latinCount * 100 >= totalLetters * 80 && ("en".equals(primary) || "de".equals(primary) || "fr".equals(primary) || "es".equals(primary))) {
            String[] tokens = bodyText.toLowerCase(Locale.ROOT).split("[^\\p{L}]+");
            int wordCount = 0;
            int enHits = 0;
            int deHits = 0;
            int frHits = 0;
            int esHits = 0;

            for (String tok : tokens) {
                if (tok.length() >= 2) {
                    wordCount++;
                    if (EN_STOPWORDS.contains(tok)) enHits++;
                    if (DE_STOPWORDS.contains(tok)) deHits++;
                    if (FR_STOPWORDS.contains(tok)) frHits++;
                    if (ES_STOPWORDS.contains(tok)) esHits++;
                }
            }

            // Needs 25 words of two or more letters; the declared language must have at most 1
            // stopword hit and another must exceed 6. Ties keep the earlier language in en, de,
            // fr, es order because comparisons are strict. Example: declared en with enHits 0 and
            // deHits 12 gives de-DE.
            if (wordCount >= 25) {
                int declaredHits = "en".equals(primary) ? enHits : "de".equals(primary) ? deHits : "fr".equals(primary) ? frHits : esHits;
                if (declaredHits <= 1) {
                    String bestLang = null;
                    String bestLabel = null;
                    int bestHits = 6;

                    if (enHits > bestHits) { bestHits = enHits; bestLang = "en-US"; bestLabel = "English"; }
                    if (deHits > bestHits) { bestHits = deHits; bestLang = "de-DE"; bestLabel = "German"; }
                    if (frHits > bestHits) { bestHits = frHits; bestLang = "fr-FR"; bestLabel = "French"; }
                    if (esHits > bestHits) { bestHits = esHits; bestLang = "es-ES"; bestLabel = "Spanish"; }

                    // The prefix test keeps a suggestion from repeating the declared language.
                    if (bestLang != null && !bestLang.startsWith(primary)) {
                        out.suggestedLanguage = bestLang;
                        out.langConflictWarning = "Catalog /Lang is '" + rawLang + "', but sampled body text appears to be " + bestLabel + " (" + bestLang + "). "
                                + "Screen readers use /Lang to select pronunciation voice \u2014 verify in Edit Metadata.";
                    }
                }
            }
        }
    }

    /**
     * Counts stopword hits; if the best count is under 4 the result is en-US. On ties de, then fr,
     * then es is chosen ahead of en. Example: en 5 and de 5 gives de-DE.
     */
    private static String detectDominantLatinLang(String bodyText) {
        String[] tokens = bodyText.toLowerCase(Locale.ROOT).split("[^\\p{L}]+");
        int en = 0, de = 0, fr = 0, es = 0;
        for (String tok : tokens) {
            if (EN_STOPWORDS.contains(tok)) en++;
            if (DE_STOPWORDS.contains(tok)) de++;
            if (FR_STOPWORDS.contains(tok)) fr++;
            if (ES_STOPWORDS.contains(tok)) es++;
        }
        int max = Math.max(Math.max(en, de), Math.max(fr, es));
        if (max < 4) return "en-US";
        if (max == de) return "de-DE";
        if (max == fr) return "fr-FR";
        if (max == es) return "es-ES";
        return "en-US";
    }

    /**
     * First /Scope name found in the attribute dictionary or array; none gives an empty string.
     */
    public static String extractTableScope(PDStructureElement cell) {
        COSBase a = cell.getCOSObject().getDictionaryObject(COSName.A);
        if (a instanceof COSDictionary) {
            String scope = ((COSDictionary) a).getNameAsString(COSName.getPDFName("Scope"));
            if (scope != null) return scope;
        } else if (a instanceof COSArray) {
            for (COSBase item : (COSArray) a) {
                if (item instanceof COSObject) {
                    item = ((COSObject) item).getObject();
                }
                if (item instanceof COSDictionary) {
                    String scope = ((COSDictionary) item).getNameAsString(COSName.getPDFName("Scope"));
                    if (scope != null) return scope;
                }
            }
        }
        return "";
    }

    /**
     * A single dictionary returns its value or 1; in an array the first positive value wins.
     * Callers clamp the result with Math.max(1, ...).
     */
    private static int extractTableSpan(PDStructureElement cell, COSName spanKey) {
        COSBase a = cell.getCOSObject().getDictionaryObject(COSName.A);
        if (a instanceof COSDictionary) {
            return ((COSDictionary) a).getInt(spanKey, 1);
        } else if (a instanceof COSArray) {
            for (COSBase item : (COSArray) a) {
                if (item instanceof COSObject) {
                    item = ((COSObject) item).getObject();
                }
                if (item instanceof COSDictionary) {
                    int v = ((COSDictionary) item).getInt(spanKey, -1);
                    if (v > 0) return v;
                }
            }
        }
        return 1;
    }

    /**
     * The first attribute dictionary with /BBox wins; its four numbers are returned in stored
     * order, without the min/max reordering applied to OBJR rectangles, and fewer than four
     * entries, or a non-numeric one among the first four, give null.
     */
    public static double[] extractBBox(PDStructureElement fig) {
        COSBase a = fig.getCOSObject().getDictionaryObject(COSName.A);
        COSArray bbox = null;
        if (a instanceof COSDictionary) {
            bbox = ((COSDictionary) a).getCOSArray(COSName.BBOX);
        } else if (a instanceof COSArray) {
            for (COSBase item : (COSArray) a) {
                if (item instanceof COSObject) {
                    item = ((COSObject) item).getObject();
                }
                if (item instanceof COSDictionary) {
                    COSArray candidate = ((COSDictionary) item).getCOSArray(COSName.BBOX);
                    if (candidate != null) {
                        bbox = candidate;
                        break;
                    }
                }
            }
        }
        if (bbox != null && bbox.size() >= 4) {
            try {
                return new double[]{
                        ((COSNumber) bbox.getObject(0)).floatValue(),
                        ((COSNumber) bbox.getObject(1)).floatValue(),
                        ((COSNumber) bbox.getObject(2)).floatValue(),
                        ((COSNumber) bbox.getObject(3)).floatValue()
                };
            } catch (ClassCastException | NullPointerException notNumeric) {
                // a non-numeric or null entry skips the box
            }
        }
        return null;
    }
}
