/*
 * Tier-1 safe auto-fix: document-level repairs that need no human judgement (title and XMP with
 * the PDF/UA identifier, DisplayDocTitle, /Lang, page /Tabs, role mapping of non-standard tags,
 * empty structure elements, link and widget tagging, untagged content as /Artifact, Figure
 * BBoxes). It validates before and after and never keeps a result that fails more checks than
 * the input. Alt text and table semantics are left to Tier-2.
 */
package com.weldabex.engine.remediator;

import com.weldabex.engine.inspector.McidGeometryExtractor;
import com.weldabex.engine.inspector.PdfInspector;
import com.weldabex.engine.model.Models;
import com.weldabex.engine.validator.VeraPdfValidator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureTreeRoot;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.viewerpreferences.PDViewerPreferences;

/**
 * Holds autoFix and the structure tree helpers used by it and by other classes in the package.
 */
public final class Tier1AutoFixer {

    /** Standard structure types of ISO 32000-1, 14.8.4. */
    static final Set<String> STANDARD_TYPES = new HashSet<>(Arrays.asList(
            "Document", "Part", "Art", "Sect", "Div", "BlockQuote", "Caption", "TOC", "TOCI", "Index",
            "NonStruct", "Private", "P", "H", "H1", "H2", "H3", "H4", "H5", "H6", "L", "LI", "Lbl", "LBody",
            "Table", "TR", "TH", "TD", "THead", "TBody", "TFoot", "Span", "Quote", "Note", "Reference",
            "BibEntry", "Code", "Link", "Annot", "Ruby", "RB", "RT", "RP", "Warichu", "WT", "WP",
            "Figure", "Formula", "Form"));
    /**
     * Page key holding the tab order; the value /S makes tab order follow the structure tree.
     */
    private static final COSName TABS = COSName.getPDFName("Tabs");
    /**
     * Accepts "h", "head" or "heading", an optional space, underscore or hyphen, and one digit
     * from 1 to 6, in any letter case; "Heading-2" and "h3" match, "H7" and "Header1" do not.
     */
    private static final Pattern HEADING_NAME = Pattern.compile("(?i)^h(?:ead(?:ing)?)?[ _-]?([1-6])$");

    /**
     * Only static methods are offered, so instances are blocked.
     */
    private Tier1AutoFixer() {}

    /**
     * Loads the input once and applies the enabled document-level fixes. It saves to out,
     * optionally rewrites untagged content as a second file step, then validates out and falls
     * back to the input when the failed-check count went up.
     */
    public static Models.AutoFixReport autoFix(File in, File out, Models.AutoFixOptions opts, String flavour) throws IOException {
        if (opts == null) opts = new Models.AutoFixOptions();
        Models.AutoFixReport rep = new Models.AutoFixReport();
        // Validated before loading so the rollback test below has a baseline.
        Models.ValidationReport before = VeraPdfValidator.validateResilient(in, flavour);
        rep.beforeFailedRules = before.failedRules;
        rep.beforeFailedChecks = before.failedChecks;
        // Creates the output directory, which also receives the temp file used by the artifact
        // step.
        if (out.getAbsoluteFile().getParentFile() != null) out.getAbsoluteFile().getParentFile().mkdirs();

        boolean tagged;
        try (PDDocument doc = Loader.loadPDF(in)) {
            PDDocumentCatalog catalog = doc.getDocumentCatalog();
            PDStructureTreeRoot root = catalog.getStructureTreeRoot();
            // Remembered outside the try block because the artifact step and the closing warning
            // run after the document is closed.
            tagged = root != null;

            if (opts.fixMetadata) fixMetadata(doc, in, opts, rep);
            if (opts.fixDisplayDocTitle) {
                PDViewerPreferences vp = catalog.getViewerPreferences();
                if (vp == null || !vp.displayDocTitle()) {
                    // Wraps the existing preferences dictionary when there is one, so other viewer
                    // settings are kept and only DisplayDocTitle is switched on.
                    vp = new PDViewerPreferences(vp != null ? vp.getCOSObject() : new COSDictionary());
                    vp.setDisplayDocTitle(true);
                    catalog.setViewerPreferences(vp);
                    add(rep, "DISPLAY_DOC_TITLE", "Show document title in the window title bar", 1, "ViewerPreferences /DisplayDocTitle true");
                }
            }
            if (opts.fixLanguage && opts.language != null && !opts.language.isBlank()) {
                // Underscores become hyphens, so "en_US" is stored as "en-US"; an equal existing
                // /Lang is left alone and not reported.
                String lang = opts.language.trim().replace('_', '-');
                if (!lang.equals(catalog.getLanguage())) {
                    catalog.setLanguage(lang);
                    add(rep, "SET_LANGUAGE", "Set document language", 1, "Catalog /Lang " + lang);
                }
            }
            if (opts.fixPageTabs) {
                int n = 0;
                for (PDPage page : doc.getPages()) {
                    // Counts only pages whose /Tabs is missing or not /S, so a second run reports
                    // nothing.
                    if (!COSName.S.equals(page.getCOSObject().getCOSName(TABS))) {
                        page.getCOSObject().setItem(TABS, COSName.S);
                        n++;
                    }
                }
                if (n > 0) add(rep, "PAGE_TABS", "Tab order follows structure", n, n + " page(s) set to /Tabs /S");
            }
            // The structure fixes below need a structure tree and are skipped on untagged files.
            if (root != null) {
                if (opts.fixRoleMap) {
                    int n = fixRoleMap(root);
                    if (n > 0) add(rep, "ROLE_MAP", "Map non-standard tags to standard types", n, n + " tag(s) added to the RoleMap");
                }
                if (opts.fixHeadingsAndEmpty) {
                    int n = removeEmptyElements(root);
                    if (n > 0) add(rep, "EMPTY_ELEMENTS", "Remove empty structure elements", n, n + " element(s) without content removed");
                }
                if (opts.fixLinkAnnotations) {
                    int n = fixLinks(doc, root);
                    if (n > 0) add(rep, "LINK_ANNOTATIONS", "Tag and describe link annotations", n, n + " link annotation(s) fixed");
                }
                if (opts.fixFormWidgets) {
                    // An empty selection with includeAllUntagged true tags every widget not yet
                    // properly tagged; only the first element of the result (the number newly
                    // tagged) is reported.
                    int n = fixFormWidgets(doc, root, Collections.emptySet(), true)[0];
                    if (n > 0) add(rep, "FORM_WIDGETS", "Nest form widgets in <Form> elements", n, n + " widget(s) tagged");
                }
                if (opts.fixFigureBBoxes) {
                    int n = fixFigureBBoxes(doc, root);
                    if (n > 0) add(rep, "FIGURE_BBOX", "Add BBox to figures", n, n + " figure(s) given a BBox");
                }
            }
            // Marks all security for removal, so the saved output is written without encryption.
            if (doc.isEncrypted()) doc.setAllSecurityToBeRemoved(true);
            doc.save(out);
        }

        // Runs only on files that were tagged when loaded, on the already saved output.
        if (opts.fixUntaggedArtifacts && tagged) {
            // Created next to the output so the move below stays within one directory.
            File tmp = File.createTempFile("lekt-t1-", ".pdf", out.getAbsoluteFile().getParentFile());
            try {
                int n = Tier2Remediator.markUntaggedContentAsArtifacts(out, tmp, null);
                if (n > 0) {
                    // The rewritten file replaces out only when something was wrapped; otherwise
                    // out is kept as saved.
                    Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    add(rep, "UNTAGGED_ARTIFACTS", "Mark untagged content as artifacts", n, n + " untagged content run(s) wrapped as /Artifact");
                }
            } finally {
                // Removes the temp file when it was not moved, including when the rewrite throws.
                Files.deleteIfExists(tmp.toPath());
            }
        }

        Models.ValidationReport after = VeraPdfValidator.validateResilient(out, flavour);
        rep.afterFailedRules = after.failedRules;
        rep.afterFailedChecks = after.failedChecks;
        // A parser failure on the output always fails. A parser failure on the input accepts any
        // parsable output; otherwise the output may not fail more checks, so 10 before and 12
        // after rolls back while 10 and 10 is kept.
        rep.monotonicOk = !after.parserFailed && (before.parserFailed || after.failedChecks <= before.failedChecks);
        if (!rep.monotonicOk) {
            // A worse result is not kept: the output is the unchanged input.
            Files.copy(in.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            rep.warnings.add("Auto-fix would have raised failed checks from " + before.failedChecks + " to "
                    + after.failedChecks + "; the output is the unchanged input.");
            // Cleared so the report does not list actions whose output was discarded.
            rep.actionsApplied.clear();
            rep.afterFailedRules = before.failedRules;
            rep.afterFailedChecks = before.failedChecks;
        }
        // Added whether or not other fixes ran, since the structure steps above were skipped.
        if (!tagged) rep.warnings.add("Document has no structure tree; run Vector Auto-Tag or OCR first.");
        rep.outputPath = out.getAbsolutePath();
        return rep;
    }

    private static void add(Models.AutoFixReport rep, String code, String title, int count, String detail) {
        rep.actionsApplied.add(new Models.FixAction(code, title, count, detail));
    }

    /**
     * The title comes first from the options, then from the existing Info title, and finally from
     * the file name without a ".pdf" suffix in any case, so "Report.PDF" gives "Report".
     */
    private static void fixMetadata(PDDocument doc, File in, Models.AutoFixOptions opts, Models.AutoFixReport rep) throws IOException {
        PDDocumentInformation info = doc.getDocumentInformation();
        String existing = info != null ? info.getTitle() : null;
        String title;
        if (opts.title != null && !opts.title.isBlank()) {
            title = opts.title.trim();
        } else if (existing != null && !existing.isBlank()) {
            title = existing.trim();
        } else {
            // A supplied source file name is preferred over the input's name, which may be a temp
            // file in a pipeline.
            String name = opts.sourceFileName != null && !opts.sourceFileName.isBlank() ? opts.sourceFileName.trim() : in.getName();
            title = name.replaceFirst("(?i)\\.pdf$", "");
        }
        // Creates and attaches an Info dictionary when the document has none, so setTitle below
        // has a target.
        if (info == null) {
            info = new PDDocumentInformation();
            doc.setDocumentInformation(info);
        }
        info.setTitle(title);
        // Only "2" selects part 2; any other value, null included, writes part 1.
        String part = "2".equals(opts.targetPart) ? "2" : "1";
        XmpMetadataUpdater.upsertMetadata(doc, title, true, part, true, false);
        // Reported as one action whenever metadata fixing is enabled, even if the title was
        // already the same.
        add(rep, "METADATA", "Set title and PDF/UA identifier", 1, "Title \"" + title + "\", pdfuaid:part " + part);
    }

    /** Writes /TU on the field that owns the tooltip; an empty tooltip removes it. */
    public static void setFieldOwnerTooltip(COSDictionary fieldOwner, String tooltip) {
        // A null owner is a no-op.
        if (fieldOwner == null) return;
        if (tooltip == null || tooltip.isEmpty()) {
            fieldOwner.removeItem(COSName.TU);
        } else {
            fieldOwner.setString(COSName.TU, tooltip);
        }
    }

    /**
     * Nests widgets into their own <Form> element with an OBJR and a ParentTree entry. Tags the
     * given widgets, and with includeAllUntagged also every widget that is not properly tagged.
     * Returns {tagged, alreadyTagged}.
     */
    public static int[] fixFormWidgets(PDDocument doc, PDStructureTreeRoot root, Set<COSDictionary> widgetsToTag, boolean includeAllUntagged) {
        // Reads the role map, flattened ParentTree and form index once; new entries go into the
        // in-memory ParentTree, which is written back only when something was tagged.
        int tagged = 0, already = 0;
        Map<String, String> roleMap = PdfInspector.readRoleMap(root);
        Map<Integer, COSBase> parentTree = readParentTree(root);
        PdfInspector.FormObjrIndex idx = PdfInspector.buildFormObjrIndex(root);
        // New Form elements are all appended under this first root element.
        COSDictionary container = firstContainer(root);
        for (PDPage page : doc.getPages()) {
            List<PDAnnotation> annots;
            try {
                annots = page.getAnnotations();
            } catch (IOException e) {
                continue;
            }
            for (PDAnnotation a : annots) {
                if (!(a instanceof PDAnnotationWidget)) continue;
                COSDictionary w = a.getCOSObject();
                // With includeAllUntagged true the selection set has no effect; with false only
                // widgets in the set are considered.
                boolean wanted = (widgetsToTag != null && widgetsToTag.contains(w)) || includeAllUntagged;
                if (!wanted) continue;
                if (PdfInspector.isWidgetProperlyTaggedInForm(w, a.getStructParent(), parentTree, idx, roleMap)) {
                    already++;
                    continue;
                }
                // Removes every existing OBJR pointing at this widget first, so after tagging it
                // is referenced from exactly one Form element.
                removeObjrsTo(root.getCOSObject(), w, Collections.newSetFromMap(new IdentityHashMap<>()));
                COSDictionary form = newElement("Form", container, page);
                form.setItem(COSName.K, objr(w, page));
                appendKid(container, form);
                // Reserves a key above all existing ones; the key is then put into parentTree, so
                // the next widget gets a higher one.
                int key = nextParentTreeKey(root, parentTree);
                // The widget's /StructParent key links it back to its Form element through the
                // ParentTree.
                a.setStructParent(key);
                parentTree.put(key, form);
                tagged++;
            }
        }
        if (tagged > 0) writeParentTree(root, parentTree);
        return new int[]{tagged, already};
    }

    /**
     * Gives each link without text a /Contents, and tags each link whose ParentTree entry is
     * missing, not a dictionary or not reachable from the root in a new Link element; a link
     * changed in both ways counts once.
     */
    private static int fixLinks(PDDocument doc, PDStructureTreeRoot root) throws IOException {
        Map<Integer, COSBase> parentTree = readParentTree(root);
        Set<COSDictionary> reachable = PdfInspector.collectReachableStructElems(root);
        COSDictionary container = firstContainer(root);
        int fixed = 0;
        boolean treeChanged = false;
        for (PDPage page : doc.getPages()) {
            for (PDAnnotation a : page.getAnnotations()) {
                if (!(a instanceof PDAnnotationLink)) continue;
                boolean changed = false;
                // Null or blank contents become "Link to" plus the URI for URI actions with a
                // non-blank URI, and plain "Link" otherwise.
                if (a.getContents() == null || a.getContents().isBlank()) {
                    String uri = null;
                    if (((PDAnnotationLink) a).getAction() instanceof org.apache.pdfbox.pdmodel.interactive.action.PDActionURI u) {
                        uri = u.getURI();
                    }
                    a.setContents(uri != null && !uri.isBlank() ? "Link to " + uri : "Link");
                    changed = true;
                }
                // A missing /StructParent gives -1 in PDFBox, whose lookup finds nothing, so owner
                // is null and the link is re-tagged.
                COSBase owner = deref(parentTree.get(a.getStructParent()));
                if (a.getStructParent() < 0 || !(owner instanceof COSDictionary d) || !reachable.contains(d)) {
                    COSDictionary link = newElement("Link", container, page);
                    link.setItem(COSName.K, objr(a.getCOSObject(), page));
                    appendKid(container, link);
                    int key = nextParentTreeKey(root, parentTree);
                    a.setStructParent(key);
                    parentTree.put(key, link);
                    treeChanged = true;
                    changed = true;
                }
                if (changed) fixed++;
            }
        }
        // Only re-tagging changes the ParentTree, so contents-only fixes do not rewrite it.
        if (treeChanged) writeParentTree(root, parentTree);
        return fixed;
    }

    /**
     * Copies the existing role map into a sorted map and adds a guessed standard type for each
     * structure type that is neither standard nor already mapped to one; the map is written back
     * only when an entry was added.
     */
    private static int fixRoleMap(PDStructureTreeRoot root) {
        Map<String, String> updated = new TreeMap<>();
        root.getRoleMap().forEach((k, v) -> updated.put(k, String.valueOf(v)));
        Set<String> seen = new HashSet<>();
        collectTypes(root.getCOSObject(), seen, Collections.newSetFromMap(new IdentityHashMap<>()));
        int added = 0;
        for (String type : seen) {
            if (STANDARD_TYPES.contains(type)) continue;
            // A custom type already mapped, directly or through a chain, to a standard type is
            // left as it is.
            if (STANDARD_TYPES.contains(PdfInspector.resolveMappedTag(type, PdfInspector.readRoleMap(root)))) continue;
            updated.put(type, guessStandardType(type));
            added++;
        }
        if (added > 0) root.setRoleMap(updated);
        return added;
    }

    /**
     * Checks heading-number names first, then substrings in order: "Heading-2" gives H2, "Title"
     * gives H1, "SubHeading" gives H, "ListItem" gives LI, "BulletList" gives L, "InlineCode"
     * gives Span, "SectionBody" gives Div and anything else gives P.
     */
    static String guessStandardType(String type) {
        Matcher m = HEADING_NAME.matcher(type.trim());
        if (m.matches()) return "H" + m.group(1);
        String t = type.toLowerCase();
        if (t.equals("title")) return "H1";
        if (t.contains("heading")) return "H";
        // Checked before the span and section rules, so "ListGroup" becomes L and not Div.
        if (t.contains("list")) return t.contains("item") ? "LI" : "L";
        if (t.contains("span") || t.contains("inline") || t.contains("char")) return "Span";
        if (t.contains("section") || t.contains("group") || t.contains("container")) return "Div";
        return "P";
    }

    private static void collectTypes(COSDictionary node, Set<String> out, Set<COSDictionary> visited) {
        // Identity-based visited set stops cycles and shared nodes in the tree.
        if (!visited.add(node)) return;
        for (COSDictionary kid : elementKids(node)) {
            String s = kid.getNameAsString(COSName.S);
            if (s != null) out.add(s);
            collectTypes(kid, out, visited);
        }
    }

    /**
     * Repeats whole passes until one removes nothing, because removing a child can leave its
     * parent empty; a Div whose only kid is an empty P loses the P in the first pass, the Div in
     * the second, and the third pass ends the loop.
     */
    private static int removeEmptyElements(PDStructureTreeRoot root) {
        int removed = 0;
        boolean again = true;
        while (again) {
            int n = removeEmptyWalk(root.getCOSObject(), Collections.newSetFromMap(new IdentityHashMap<>()));
            removed += n;
            again = n > 0;
        }
        return removed;
    }

    private static int removeEmptyWalk(COSDictionary node, Set<COSDictionary> visited) {
        if (!visited.add(node)) return 0;
        COSBase k = node.getDictionaryObject(COSName.K);
        int removed = 0;
        if (k instanceof COSArray arr) {
            // Walks backwards so removing an entry does not shift the indices still to be visited.
            for (int i = arr.size() - 1; i >= 0; i--) {
                COSBase kid = arr.getObject(i);
                // Only structure elements are removed; marked-content ids and references stay.
                if (isElement(kid) && isEmpty((COSDictionary) kid)) {
                    arr.remove(i);
                    removed++;
                } else if (isElement(kid)) {
                    removed += removeEmptyWalk((COSDictionary) kid, visited);
                }
            }
        } else if (isElement(k)) {
            if (isEmpty((COSDictionary) k)) {
                // A single-element /K that is empty is removed by dropping /K, which can leave
                // this node empty for the next pass.
                node.removeItem(COSName.K);
                removed++;
            } else {
                removed += removeEmptyWalk((COSDictionary) k, visited);
            }
        }
        return removed;
    }

    private static boolean isEmpty(COSDictionary elem) {
        COSBase k = elem.getDictionaryObject(COSName.K);
        // An element whose /K is an MCID, a reference or a non-empty array counts as non-empty.
        return k == null || (k instanceof COSArray a && a.size() == 0);
    }

    /**
     * For each Figure (after role mapping) with no BBox attribute, unions the page bounds of its
     * marked content into a Layout attribute with /BBox; figures without a page or without
     * measurable content are left unchanged.
     */
    private static int fixFigureBBoxes(PDDocument doc, PDStructureTreeRoot root) {
        List<COSDictionary> figures = new ArrayList<>();
        collectByType(root.getCOSObject(), "Figure", PdfInspector.readRoleMap(root), figures, Collections.newSetFromMap(new IdentityHashMap<>()));
        Map<COSDictionary, McidGeometryExtractor.PageMcidData> pageData = new IdentityHashMap<>();
        int fixed = 0;
        for (COSDictionary fig : figures) {
            if (hasBBox(fig)) continue;
            COSDictionary pg = fig.getCOSDictionary(COSName.PG);
            if (pg == null) continue;
            // Page geometry is extracted once per page dictionary and reused by every figure on
            // that page.
            McidGeometryExtractor.PageMcidData data = pageData.computeIfAbsent(pg, p -> McidGeometryExtractor.extract(new PDPage(p)));
            double[] box = null;
            COSBase k = fig.getDictionaryObject(COSName.K);
            List<COSBase> kids = new ArrayList<>();
            // A single /K is handled as a one-item list so both forms share the loop below.
            if (k instanceof COSArray arr) { for (int i = 0; i < arr.size(); i++) kids.add(arr.getObject(i)); } else if (k != null) kids.add(k);
            for (COSBase kid : kids) {
                if (kid instanceof COSNumber n) {
                    // Plain integers are MCIDs on the figure's own page; OBJR and nested elements
                    // add nothing to the box.
                    box = McidGeometryExtractor.union(box, data.mcidBounds.get(n.intValue()));
                } else if (kid instanceof COSDictionary mcr && COSName.MCR.equals(mcr.getCOSName(COSName.TYPE))
                        && (mcr.getCOSDictionary(COSName.PG) == null || mcr.getCOSDictionary(COSName.PG) == pg)) {
                    COSBase stm = mcr.getDictionaryObject(COSName.getPDFName("Stm"));
                    // MCRs on another page are skipped; an MCR with /Stm is measured in that
                    // stream, otherwise in the page content.
                    box = McidGeometryExtractor.union(box, data.getBounds(stm instanceof org.apache.pdfbox.cos.COSStream s ? s : null, mcr.getInt(COSName.MCID)));
                }
            }
            if (box == null) continue;
            COSDictionary attr = new COSDictionary();
            attr.setItem(COSName.O, COSName.getPDFName("Layout"));
            COSArray bbox = new COSArray();
            for (double v : box) bbox.add(new COSFloat((float) v));
            attr.setItem(COSName.BBOX, bbox);
            COSBase a = fig.getDictionaryObject(COSName.A);
            // An existing attribute array gets the new entry appended, and a single attribute
            // dictionary is wrapped in an array with it, so existing attributes are kept.
            if (a instanceof COSArray arr) {
                arr.add(attr);
            } else if (a instanceof COSDictionary) {
                COSArray arr = new COSArray();
                arr.add(a);
                arr.add(attr);
                fig.setItem(COSName.A, arr);
            } else {
                fig.setItem(COSName.A, attr);
            }
            fixed++;
        }
        return fixed;
    }

    private static boolean hasBBox(COSDictionary elem) {
        COSBase a = elem.getDictionaryObject(COSName.A);
        // Only attribute dictionaries are checked; a BBox in an array is found by the loop below.
        if (a instanceof COSDictionary d) return d.containsKey(COSName.BBOX);
        if (a instanceof COSArray arr) {
            for (int i = 0; i < arr.size(); i++) {
                if (arr.getObject(i) instanceof COSDictionary d && d.containsKey(COSName.BBOX)) return true;
            }
        }
        return false;
    }

    /**
     * Matches after role-map resolution, so a custom type mapped to Figure is collected too,
     * including nested matches.
     */
    private static void collectByType(COSDictionary node, String type, Map<String, String> roleMap, List<COSDictionary> out, Set<COSDictionary> visited) {
        if (!visited.add(node)) return;
        for (COSDictionary kid : elementKids(node)) {
            if (type.equals(PdfInspector.resolveMappedTag(kid.getNameAsString(COSName.S), roleMap))) out.add(kid);
            collectByType(kid, type, roleMap, out, visited);
        }
    }

    // --- Structure tree helpers, shared with the taggers in this package ---

    static boolean isElement(COSBase b) {
        // A dictionary counts as an element when it has /S and its /Type is absent or StructElem,
        // which excludes MCR and OBJR dictionaries.
        if (!(b instanceof COSDictionary d)) return false;
        COSName type = d.getCOSName(COSName.TYPE);
        return d.containsKey(COSName.S) && (type == null || COSName.STRUCT_ELEM.equals(type));
    }

    /**
     * Returns the element children of /K, whether /K is one element or an array; other kinds of
     * kids are dropped.
     */
    static List<COSDictionary> elementKids(COSDictionary node) {
        List<COSDictionary> out = new ArrayList<>();
        COSBase k = node.getDictionaryObject(COSName.K);
        if (k instanceof COSArray arr) {
            for (int i = 0; i < arr.size(); i++) if (isElement(arr.getObject(i))) out.add((COSDictionary) arr.getObject(i));
        } else if (isElement(k)) {
            out.add((COSDictionary) k);
        }
        return out;
    }

    /** The first root element (usually Document) that new elements are appended to; created if missing. */
    static COSDictionary firstContainer(PDStructureTreeRoot root) {
        // When the root has no element kids, a Document element with no page is created under it.
        List<COSDictionary> kids = elementKids(root.getCOSObject());
        if (!kids.isEmpty()) return kids.get(0);
        COSDictionary doc = newElement("Document", root.getCOSObject(), null);
        appendKid(root.getCOSObject(), doc);
        return doc;
    }

    /**
     * The element is only built here; callers attach it with appendKid.
     */
    static COSDictionary newElement(String type, COSDictionary parent, PDPage page) {
        COSDictionary e = new COSDictionary();
        e.setItem(COSName.TYPE, COSName.STRUCT_ELEM);
        e.setName(COSName.S, type);
        e.setItem(COSName.P, parent);
        if (page != null) e.setItem(COSName.PG, page.getCOSObject());
        return e;
    }

    static void appendKid(COSDictionary parent, COSBase kid) {
        COSBase k = parent.getDictionaryObject(COSName.K);
        if (k instanceof COSArray arr) {
            arr.add(kid);
        } else {
            COSArray arr = new COSArray();
            // Keeps the raw existing entry, so an indirect reference stays indirect when a single
            // /K is turned into an array.
            if (k != null) arr.add(parent.getItem(COSName.K));
            arr.add(kid);
            parent.setItem(COSName.K, arr);
        }
    }

    /**
     * Object reference linking a structure element to an annotation on the given page.
     */
    private static COSDictionary objr(COSDictionary annot, PDPage page) {
        COSDictionary objr = new COSDictionary();
        objr.setItem(COSName.TYPE, COSName.OBJR);
        objr.setItem(COSName.OBJ, annot);
        objr.setItem(COSName.PG, page.getCOSObject());
        return objr;
    }

    /**
     * Walks the tree from node and removes every OBJR whose /Obj is the target, whether it sits in
     * a /K array or is the only /K.
     */
    private static void removeObjrsTo(COSDictionary node, COSDictionary target, Set<COSDictionary> visited) {
        if (!visited.add(node)) return;
        COSBase k = node.getDictionaryObject(COSName.K);
        if (k instanceof COSArray arr) {
            // Backwards so removals do not shift indices still to be checked.
            for (int i = arr.size() - 1; i >= 0; i--) {
                COSBase kid = arr.getObject(i);
                if (isObjrTo(kid, target)) arr.remove(i);
                else if (isElement(kid)) removeObjrsTo((COSDictionary) kid, target, visited);
            }
        } else if (isObjrTo(k, target)) {
            node.removeItem(COSName.K);
        } else if (isElement(k)) {
            removeObjrsTo((COSDictionary) k, target, visited);
        }
    }

    private static boolean isObjrTo(COSBase b, COSDictionary target) {
        // Compares by identity, so only references to this exact annotation dictionary match.
        return b instanceof COSDictionary d && COSName.OBJR.equals(d.getCOSName(COSName.TYPE))
                && d.getDictionaryObject(COSName.OBJ) == target;
    }

    /**
     * Resolves one level of indirect reference and returns anything else unchanged, null included.
     */
    static COSBase deref(COSBase b) {
        return b instanceof COSObject o ? o.getObject() : b;
    }

    /** Flattens the ParentTree number tree into key -> raw value. */
    static Map<Integer, COSBase> readParentTree(PDStructureTreeRoot root) {
        // A TreeMap keeps keys sorted; an absent or non-dictionary ParentTree gives an empty map.
        Map<Integer, COSBase> out = new TreeMap<>();
        COSBase pt = root.getCOSObject().getDictionaryObject(COSName.PARENT_TREE);
        if (pt instanceof COSDictionary d) readNumberTree(d, out, Collections.newSetFromMap(new IdentityHashMap<>()));
        return out;
    }

    private static void readNumberTree(COSDictionary node, Map<Integer, COSBase> out, Set<COSDictionary> visited) {
        if (!visited.add(node)) return;
        COSArray nums = node.getCOSArray(COSName.NUMS);
        if (nums != null) {
            // Reads key and value pairs; an odd trailing entry is ignored and non-numeric keys are
            // skipped.
            for (int i = 0; i + 1 < nums.size(); i += 2) {
                // The value is stored raw, so indirect references survive a later writeParentTree.
                if (nums.getObject(i) instanceof COSNumber n) out.put(n.intValue(), nums.get(i + 1));
            }
        }
        COSArray kids = node.getCOSArray(COSName.KIDS);
        if (kids != null) {
            // Recurses into /Kids; the visited set stops shared or cyclic nodes.
            for (int i = 0; i < kids.size(); i++) if (kids.getObject(i) instanceof COSDictionary d) readNumberTree(d, out, visited);
        }
    }

    /** Rewrites the ParentTree as one flat /Nums array and updates ParentTreeNextKey. */
    static void writeParentTree(PDStructureTreeRoot root, Map<Integer, COSBase> entries) {
        COSArray nums = new COSArray();
        int max = -1;
        // Copied into a TreeMap so the /Nums array is always in ascending key order, whatever map
        // is passed.
        for (Map.Entry<Integer, COSBase> e : new TreeMap<>(entries).entrySet()) {
            nums.add(COSInteger.get(e.getKey()));
            nums.add(e.getValue());
            max = Math.max(max, e.getKey());
        }
        COSDictionary pt = new COSDictionary();
        pt.setItem(COSName.NUMS, nums);
        root.getCOSObject().setItem(COSName.PARENT_TREE, pt);
        // Never lowers the stored next key; entries up to 8 with a stored key of 12 keep 12, while
        // a stored key of 5 becomes 9.
        root.getCOSObject().setInt(COSName.PARENT_TREE_NEXT_KEY, Math.max(max + 1, root.getParentTreeNextKey()));
    }

    /**
     * Returns one more than the highest key in use, or the stored next key if that is higher, and
     * reserves it by storing the value after it.
     */
    static int nextParentTreeKey(PDStructureTreeRoot root, Map<Integer, COSBase> entries) {
        int next = Math.max(0, root.getParentTreeNextKey());
        // For a stored next key of 5 and keys 0, 1 and 7, the result is 8 and the stored next key
        // becomes 9.
        for (int k : entries.keySet()) next = Math.max(next, k + 1);
        root.getCOSObject().setInt(COSName.PARENT_TREE_NEXT_KEY, next + 1);
        return next;
    }
}
