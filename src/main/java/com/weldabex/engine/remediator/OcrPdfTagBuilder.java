/*
 * Turns recognised text supplied by the caller into a tagged, searchable layer on existing pages.
 * Normalised boxes become Runs in screen points, and groupBlocks() gathers the runs of all pages
 * into lines and blocks, choosing P or H1 to H6 for each. Each page's runs are then appended as
 * invisible text, one marked-content sequence per block, with MCIDs counted from 0 on that page.
 * TreeWriter is built before any content is appended, since a rebuild strips old MCID marks, and
 * it adds one element per block. The result goes to a temporary file that finishOutput() turns
 * into the final, validated file.
 */
package com.weldabex.engine.remediator;

import com.weldabex.engine.model.Models;
import com.weldabex.engine.validator.VeraPdfValidator;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkInfo;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureTreeRoot;
import org.apache.pdfbox.pdmodel.documentinterchange.markedcontent.PDPropertyList;
import org.apache.pdfbox.pdmodel.font.FontMappers;
import org.apache.pdfbox.pdmodel.font.FontMapping;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.util.Matrix;

/**
 * Writes text recognised by the caller as an invisible (render mode 3) text layer on scanned
 * pages, wraps it in marked content and builds the structure tree for it. The engine does no
 * recognition itself. Also holds the line/paragraph/heading grouping and tree writing that
 * {@link VectorAutoTagger} shares.
 */
public final class OcrPdfTagBuilder {
    private OcrPdfTagBuilder() {}

    /** One recognised word or line: its text and its box as [left, top, right, bottom] in 0..1, top-left origin. */
    public static class OcrLine {
        public String text;
        /**
         * Fractions of the displayed page after /Rotate; toRun() scales them by screenSize().
         */
        public double[] normBox;
    }

    /** The recognised text of one page (1-based); words and lines are treated alike. */
    public static class OcrPageInput {
        public int page;
        public List<OcrLine> lines = new ArrayList<>();
        public List<OcrLine> words = new ArrayList<>();
    }

    public static class OcrTagResult {
        public int elementsCreated;
        public int pagesTagged;
        public String outputPath;
        public Models.ValidationReport afterValidation;
        public List<String> warnings = new ArrayList<>();
    }

    /** A piece of text on a page, in screen points with a top-left origin, and the block it falls in. */
    static final class Run {
        final int page;
        final String text;
        final double left, top, right, bottom, size;
        /**
         * Index into the tag list returned by groupBlocks(); -1 until grouping sets it.
         */
        int block = -1;

        Run(int page, String text, double left, double top, double right, double bottom, double size) {
            this.page = page;
            this.text = text;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.size = size;
        }
    }

    /**
     * rebuildAll, or a document without a structure tree, replaces any tree with a fresh one.
     * Otherwise the new elements go into the existing tree, and pages that already have
     * /StructParents are left unchanged with a warning. Within a page the caller's lines come
     * before its words, and pages are handled in ascending order.
     */
    public static OcrTagResult applyOcrAndBuildTags(File in, File out, List<OcrPageInput> pages, String language,
                                                    String title, String flavour, boolean rebuildAll) throws IOException {
        OcrTagResult res = new OcrTagResult();
        File tmp = tempBeside(out);
        try (PDDocument doc = Loader.loadPDF(in)) {
            boolean rebuild = rebuildAll || doc.getDocumentCatalog().getStructureTreeRoot() == null;
            TreeWriter tree = new TreeWriter(doc, rebuild);
            Map<Integer, List<Run>> byPage = new TreeMap<>();
            for (OcrPageInput p : pages == null ? List.<OcrPageInput>of() : pages) {
                if (p == null || p.page < 1 || p.page > doc.getNumberOfPages()) continue;
                PDPage page = doc.getPage(p.page - 1);
                if (!rebuild && page.getCOSObject().containsKey(COSName.STRUCT_PARENTS)) {
                    res.warnings.add("Page " + p.page + " is already tagged and was kept.");
                    continue;
                }
                List<OcrLine> all = new ArrayList<>(p.lines == null ? List.of() : p.lines);
                if (p.words != null) all.addAll(p.words);
                for (OcrLine l : all) {
                    Run r = toRun(p.page - 1, l, page);
                    if (r != null) byPage.computeIfAbsent(p.page - 1, k -> new ArrayList<>()).add(r);
                }
            }
            // Runs of all pages are grouped together, so block numbers are unique document-wide;
            // groupBlocks() still never joins lines across pages.
            List<Run> runs = new ArrayList<>();
            byPage.values().forEach(runs::addAll);
            List<String> types = groupBlocks(runs);
            PDFont font = loadFont(doc);
            for (Map.Entry<Integer, List<Run>> e : byPage.entrySet()) {
                PDPage page = doc.getPage(e.getKey());
                // Maps block index to MCID on this page in order of first appearance: blocks 7, 8,
                // 9 become MCIDs 0, 1, 2. Because it is a TreeMap, it also yields elements in
                // block order.
                Map<Integer, Integer> mcidOfBlock = new TreeMap<>();
                // Appending with resetContext set wraps the existing content in a saved graphics
                // state, so its transforms do not carry into the added text.
                try (PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                    int open = -1;
                    for (Run r : e.getValue()) {
                        // A new sequence opens whenever the block changes, closing the previous
                        // one first, so consecutive runs of one block share one sequence.
                        if (r.block != open) {
                            if (open >= 0) cs.endMarkedContent();
                            open = r.block;
                            mcidOfBlock.put(open, mcidOfBlock.size());
                            cs.beginMarkedContent(COSName.getPDFName(types.get(open)), mcidOfBlock.get(open));
                        }
                        writeInvisible(cs, font, r, page);
                    }
                    if (open >= 0) cs.endMarkedContent();
                }
                for (Map.Entry<Integer, Integer> b : mcidOfBlock.entrySet()) {
                    tree.addElement(types.get(b.getKey()), e.getKey(), List.of(b.getValue()));
                }
                res.pagesTagged++;
            }
            res.elementsCreated = tree.created;
            tree.finish(language, title);
            // Saved to a temporary file in the target's directory; finishOutput() produces out
            // from it.
            doc.save(tmp);
        }
        return finishOutput(tmp, out, flavour, res);
    }

    /** Marks what is still untagged (the scan image, old content) as /Artifact, writes out and validates it. */
    static OcrTagResult finishOutput(File tagged, File out, String flavour, OcrTagResult res) throws IOException {
        // The temporary file is deleted even when artifact marking throws; the exception still
        // reaches the caller.
        try {
            Tier2Remediator.markUntaggedContentAsArtifacts(tagged, out, null);
        } finally {
            Files.deleteIfExists(tagged.toPath());
        }
        res.outputPath = out.getAbsolutePath();
        res.afterValidation = VeraPdfValidator.validateResilient(out, flavour);
        return res;
    }

    static File tempBeside(File out) throws IOException {
        File dir = out.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        return File.createTempFile("lekt-tag-", ".pdf", dir);
    }

    /** The screen size of the page: crop box width and height, swapped for 90/270 rotation. */
    static double[] screenSize(PDPage page) {
        PDRectangle box = page.getCropBox();
        // Rotation is normalised first, so -90 and 270 count as turned: a 612 by 792 crop box
        // rotated 90 gives a 792 by 612 screen.
        boolean turned = ((page.getRotation() % 180) + 180) % 180 == 90;
        return turned ? new double[]{box.getHeight(), box.getWidth()} : new double[]{box.getWidth(), box.getHeight()};
    }

    private static Run toRun(int pageIndex, OcrLine l, PDPage page) {
        if (l == null || l.text == null || l.text.isBlank() || l.normBox == null || l.normBox.length < 4) return null;
        double[] s = screenSize(page);
        // For example, normBox [0.1, 0.2, 0.5, 0.22] on an unrotated 612 by 792 page gives left
        // 61.2, top 158.4, right 306, bottom 174.24 and size 15.84.
        double left = l.normBox[0] * s[0], top = l.normBox[1] * s[1], right = l.normBox[2] * s[0], bottom = l.normBox[3] * s[1];
        if (right <= left || bottom <= top) return null;
        return new Run(pageIndex, l.text.strip(), left, top, right, bottom, bottom - top);
    }

    /** User-space point of a screen point given in points from the top-left corner. */
    private static double[] toUser(PDPage page, double sx, double sy) {
        PDRectangle box = page.getCropBox();
        double[] s = screenSize(page);
        // This inverts the screen mapping: fractions of the displayed page are turned back into
        // fractions of the crop box for the page's /Rotate.
        double nx = sx / s[0], ny = sy / s[1], u, v;
        switch (((page.getRotation() % 360) + 360) % 360) {
            case 90 -> { u = ny; v = 1 - nx; }
            case 180 -> { u = 1 - nx; v = 1 - ny; }
            case 270 -> { u = 1 - ny; v = nx; }
            default -> { u = nx; v = ny; }
        }
        // Vertical fractions count down from the crop box top. With rotation 0 and a 0, 0, 612,
        // 792 box, screen (61.2, 174.24) maps to user (61.2, 617.76).
        return new double[]{box.getLowerLeftX() + u * box.getWidth(), box.getUpperRightY() - v * box.getHeight()};
    }

    /** Shows the run's text invisibly, baseline near the bottom of its box and stretched to its width. */
    private static void writeInvisible(PDPageContentStream cs, PDFont font, Run r, PDPage page) throws IOException {
        String text = encodable(font, r.text);
        if (text.isBlank()) return;
        // The font size is 80 % of the box height, and the baseline sits 20 % of the height above
        // the box bottom.
        float size = (float) (r.size * 0.8);
        double[] origin = toUser(page, r.left, r.bottom - r.size * 0.2);
        float natural = font.getStringWidth(text) / 1000f * size;
        cs.beginText();
        // Render mode NEITHER (3) neither fills nor strokes, so the text can be selected and
        // searched but is not seen.
        cs.setRenderingMode(RenderingMode.NEITHER);
        cs.setFont(font, size);
        // Horizontal scaling stretches the natural width to the box width: a 244.8-point box with
        // text 200 points wide gives 122.4 %. Zero-width text keeps the default scaling.
        if (natural > 0) cs.setHorizontalScaling((float) (100 * (r.right - r.left) / natural));
        // The text matrix turns by the page rotation around the origin, so the text runs along the
        // displayed line.
        Matrix m = Matrix.getRotateInstance(Math.toRadians(page.getRotation()), (float) origin[0], (float) origin[1]);
        cs.setTextMatrix(m);
        cs.showText(text);
        cs.endText();
    }

    /** The text with every character the font cannot show left out. */
    private static String encodable(PDFont font, String text) {
        // Each code point is tried alone, and one the font cannot encode is dropped; a run left
        // blank is not written.
        StringBuilder sb = new StringBuilder();
        text.codePoints().forEach(cp -> {
            String ch = new String(Character.toChars(cp));
            try {
                font.encode(ch);
                sb.append(ch);
            } catch (IOException | IllegalArgumentException e) {
                // not in the font: dropped
            }
        });
        return sb.toString();
    }

    /** An embedded Unicode font from the system when one is found, otherwise Helvetica. */
    static PDFont loadFont(PDDocument doc) throws IOException {
        // Asks PDFBox's font mapper for a system TrueType font for Helvetica and embeds it as a
        // subset. Otherwise the standard 14 Helvetica is used; it is not embedded and encodes
        // fewer characters, so encodable() drops more.
        FontMapping<TrueTypeFont> mapped = FontMappers.instance().getTrueTypeFont("Helvetica", null);
        if (mapped != null && mapped.getFont() != null) return PDType0Font.load(doc, mapped.getFont(), true);
        return new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    }

    /**
     * Groups runs (in reading order) into lines and lines into blocks, setting each run's block,
     * and returns the tag of each block: a line whose font is clearly larger than the body text
     * starts a heading, H1 for the largest size, H2 for the next and so on.
     */
    static List<String> groupBlocks(List<Run> runs) {
        List<List<Run>> lines = new ArrayList<>();
        for (Run r : runs) {
            List<Run> line = lines.isEmpty() ? null : lines.get(lines.size() - 1);
            // A run joins the last line when it is on the same page and its vertical centre is
            // less than half the larger size away. A centre of 170 against a line centre of 166
            // with size 16 joins, since 4 < 8.
            if (line != null && line.get(0).page == r.page
                    && Math.abs(mid(line) - (r.top + r.bottom) / 2) < 0.5 * Math.max(size(line), r.size)) {
                line.add(r);
            } else {
                lines.add(new ArrayList<>(List.of(r)));
            }
        }
        Map<Long, Integer> charsBySize = new HashMap<>();
        // Sizes are bucketed to half points, round(size * 2), and weighted by character count. The
        // body size is the bucket with the most characters, or 0 when there are no runs.
        for (Run r : runs) charsBySize.merge(Math.round(r.size * 2), r.text.length(), Integer::sum);
        long body = charsBySize.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(0L);

        List<Double> blockSizes = new ArrayList<>();
        List<Run> prev = null;
        for (List<Run> line : lines) {
            // A line joins the current block when it is on the same page and within 15 % of that
            // block's first-line size. It must also not be above the previous line's top, and must
            // start no more than the previous line's size below its bottom; otherwise it starts a
            // new block.
            boolean joins = prev != null && prev.get(0).page == line.get(0).page
                    && Math.abs(size(line) - blockSizes.get(blockSizes.size() - 1)) <= 0.15 * size(line)
                    && top(line) >= top(prev) && top(line) - bottom(prev) <= size(prev);
            if (!joins) blockSizes.add(size(line));
            for (Run r : line) r.block = blockSizes.size() - 1;
            prev = line;
        }
        TreeSet<Long> headingSizes = new TreeSet<>();
        // Heading buckets are those at least 1.15 times the body bucket. With 11-point body text
        // (22) the threshold is 25.3, so 14 point (28) and 20 point (40) qualify.
        for (double s : blockSizes) if (Math.round(s * 2) >= body * 1.15) headingSizes.add(Math.round(s * 2));
        List<String> types = new ArrayList<>();
        for (double s : blockSizes) {
            long key = Math.round(s * 2);
            // The level is the count of heading buckets at or above the block's own: 40 gives H1
            // and 28 gives H2, never beyond H6. If all text is one size, no block is a heading.
            types.add(headingSizes.contains(key) ? "H" + Math.min(6, headingSizes.descendingSet().headSet(key, true).size()) : "P");
        }
        return types;
    }

    private static double mid(List<Run> line) { return (top(line) + bottom(line)) / 2; }
    private static double top(List<Run> line) { return line.stream().mapToDouble(r -> r.top).min().orElse(0); }
    private static double bottom(List<Run> line) { return line.stream().mapToDouble(r -> r.bottom).max().orElse(0); }
    private static double size(List<Run> line) { return line.stream().mapToDouble(r -> r.size).max().orElse(0); }

    /** True for BDC with an MCID: content that belonged to a structure tree being replaced. */
    static boolean isMcidMark(List<Object> inst, PDResources res) {
        // Only a BDC with at least a tag, properties and the operator qualifies, so BMC returns
        // false.
        if (!(inst.get(inst.size() - 1) instanceof Operator op) || !"BDC".equals(op.getName()) || inst.size() < 3) return false;
        Object props = inst.get(1);
        // A named property list is looked up in the resources' /Properties; an unknown name counts
        // as no MCID.
        if (props instanceof COSName name && res != null) {
            PDPropertyList list = res.getProperties(name);
            props = list != null ? list.getCOSObject() : null;
        }
        return props instanceof COSDictionary d && d.containsKey(COSName.MCID);
    }

    /** Splits a token list into instructions, each ending with its operator. */
    static List<List<Object>> instructions(List<Object> tokens) {
        List<List<Object>> out = new ArrayList<>();
        List<Object> cur = new ArrayList<>();
        for (Object t : tokens) {
            cur.add(t);
            if (t instanceof Operator) {
                out.add(cur);
                cur = new ArrayList<>();
            }
        }
        // Trailing operands without an operator still form a last group, so no token is lost.
        if (!cur.isEmpty()) out.add(cur);
        return out;
    }

    static void setContent(PDDocument doc, PDPage page, List<Object> tokens) throws IOException {
        // Replaces all of the page's content with one Flate-compressed stream written from the
        // tokens.
        PDStream stream = new PDStream(doc);
        try (OutputStream os = stream.createOutputStream(COSName.FLATE_DECODE)) {
            new ContentStreamWriter(os).writeTokens(tokens);
        }
        page.setContents(stream);
    }

    /** Builds the structure tree: a new Document (the old tree dropped) or the existing first container. */
    static final class TreeWriter {
        private final PDDocument doc;
        private final PDStructureTreeRoot root;
        private final COSDictionary container;
        private final Map<Integer, COSBase> parentTree;
        private final Map<Integer, COSArray> pageParents = new HashMap<>();
        int created;

        TreeWriter(PDDocument doc, boolean rebuild) throws IOException {
            this.doc = doc;
            // Rebuilding strips the old MCID marks only when an old tree exists. It also removes
            // /StructParents from every page and /StructParent from every annotation, so no
            // leftover key points into the new ParentTree.
            if (rebuild) {
                for (PDPage page : doc.getPages()) {
                    if (doc.getDocumentCatalog().getStructureTreeRoot() != null) stripMcidMarks(doc, page);
                    page.getCOSObject().removeItem(COSName.STRUCT_PARENTS);
                    for (PDAnnotation a : page.getAnnotations()) a.getCOSObject().removeItem(COSName.STRUCT_PARENT);
                }
                doc.getDocumentCatalog().setStructureTreeRoot(new PDStructureTreeRoot());
            }
            root = doc.getDocumentCatalog().getStructureTreeRoot();
            container = Tier1AutoFixer.firstContainer(root);
            // The ParentTree is read into a key map once and written back by finish().
            parentTree = Tier1AutoFixer.readParentTree(root);
        }

        /** Adds an element for MCIDs on a page, before the first kid that lies on a later page. */
        void addElement(String type, int pageIndex, List<Integer> mcids) {
            PDPage page = doc.getPage(pageIndex);
            COSDictionary elem = Tier1AutoFixer.newElement(type, container, page);
            COSArray k = new COSArray();
            // The first element on a page allocates that page's ParentTree key and array; later
            // elements of the page reuse them.
            COSArray parents = pageParents.computeIfAbsent(pageIndex, i -> {
                int key = Tier1AutoFixer.nextParentTreeKey(root, parentTree);
                page.setStructParents(key);
                COSArray a = new COSArray();
                parentTree.put(key, a);
                return a;
            });
            for (int mcid : mcids) {
                k.add(COSInteger.get(mcid));
                while (parents.size() <= mcid) parents.add(COSNull.NULL);
                parents.set(mcid, elem);
            }
            elem.setItem(COSName.K, k);
            COSBase kids = container.getDictionaryObject(COSName.K);
            // The element is inserted before the first kid whose /Pg is a later page, so kids stay
            // in page order when elements go into an existing tree; otherwise it is appended.
            if (kids instanceof COSArray arr) {
                for (int i = 0; i < arr.size(); i++) {
                    if (arr.getObject(i) instanceof COSDictionary d && d.getDictionaryObject(COSName.PG) instanceof COSDictionary pg
                            && doc.getPages().indexOf(new PDPage(pg)) > pageIndex) {
                        arr.add(i, elem);
                        created++;
                        return;
                    }
                }
            }
            Tier1AutoFixer.appendKid(container, elem);
            created++;
        }

        /** Writes the ParentTree, marks the document tagged and sets /Lang and the title when given. */
        void finish(String language, String title) throws IOException {
            Tier1AutoFixer.writeParentTree(root, parentTree);
            PDMarkInfo mark = doc.getDocumentCatalog().getMarkInfo();
            if (mark == null) mark = new PDMarkInfo();
            mark.setMarked(true);
            doc.getDocumentCatalog().setMarkInfo(mark);
            // Underscores become hyphens, so en_US is stored as en-US.
            if (language != null && !language.isBlank()) doc.getDocumentCatalog().setLanguage(language.trim().replace('_', '-'));
            if (title != null && !title.isBlank()) {
                PDDocumentInformation info = doc.getDocumentInformation();
                info.setTitle(title.trim());
                doc.setDocumentInformation(info);
                // The title goes into both the Info dictionary and the XMP metadata.
                XmpMetadataUpdater.upsertMetadata(doc, title.trim(), true, null, false, true);
            }
            if (doc.isEncrypted()) doc.setAllSecurityToBeRemoved(true);
        }
    }

    /** Removes the BDC/EMC pairs that carry MCIDs from a page's own content. */
    private static void stripMcidMarks(PDDocument doc, PDPage page) throws IOException {
        // Each BMC or BDC pushes whether it was dropped and each EMC pops it, so an EMC goes
        // exactly when its opener did; an EMC with nothing open is kept. Only the page's own
        // content is rewritten, and only when something was dropped.
        List<Object> tokens = new PDFStreamParser(page).parse();
        List<Object> kept = new ArrayList<>(tokens.size());
        List<Boolean> open = new ArrayList<>();
        boolean changed = false;
        for (List<Object> inst : instructions(tokens)) {
            String op = inst.get(inst.size() - 1) instanceof Operator o ? o.getName() : "";
            boolean drop = false;
            if ("BDC".equals(op) || "BMC".equals(op)) {
                drop = isMcidMark(inst, page.getResources());
                open.add(drop);
            } else if ("EMC".equals(op) && !open.isEmpty()) {
                drop = open.remove(open.size() - 1);
            }
            if (drop) changed = true;
            else kept.addAll(inst);
        }
        if (changed) setContent(doc, page, kept);
    }
}
