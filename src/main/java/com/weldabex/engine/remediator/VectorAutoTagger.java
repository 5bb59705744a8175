/*
 * Tags every page that is not listed for OCR in two passes. The first pass runs a glyph collector
 * over each page and records, for each top-level content operator, the text it shows, its screen
 * box and its font size. All pages' runs then go to one grouping call. The second pass rewrites
 * each page's content stream around those runs and adds one structure element per MCID list. Runs
 * are keyed by operator index, so the collector's operator count and the rewriter's instruction
 * index must point at the same operators.
 */
package com.weldabex.engine.remediator;

import com.weldabex.engine.inspector.McidGeometryExtractor;
import com.weldabex.engine.remediator.OcrPdfTagBuilder.Run;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType3CharProc;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDTransparencyGroup;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;

/**
 * Tags a born-digital PDF from the glyphs it already shows: the text operators of each page are
 * grouped into lines, paragraphs and headings (by font size), each block's text is wrapped in
 * marked content with an MCID and given a P or H element under a new Document, and everything
 * else is marked as /Artifact. The layout is always worked out from the page ("auto"). Pages for
 * which OCR text is given are left to {@link OcrPdfTagBuilder}.
 */
public final class VectorAutoTagger {
    private VectorAutoTagger() {}

    /**
     * Operators whose text counts toward a run; a text-showing operator without a matching run
     * closes any open marked-content sequence.
     */
    private static final Set<String> TEXT_SHOWING_OPS = Set.of("Tj", "TJ", "'", "\"");

    public static OcrPdfTagBuilder.OcrTagResult autoTagDocument(File in, File out, String language, String title, String flavour,
                                                                String layoutMode, List<OcrPdfTagBuilder.OcrPageInput> ocrPages) throws IOException {
        OcrPdfTagBuilder.OcrTagResult res = new OcrPdfTagBuilder.OcrTagResult();
        Set<Integer> ocrPageIndexes = new HashSet<>();
        // OCR inputs number pages from 1, while the loops here count from 0. Null entries are
        // ignored.
        if (ocrPages != null) for (OcrPdfTagBuilder.OcrPageInput p : ocrPages) if (p != null) ocrPageIndexes.add(p.page - 1);
        File tmp = OcrPdfTagBuilder.tempBeside(out);
        try (PDDocument doc = Loader.loadPDF(in)) {
            OcrPdfTagBuilder.TreeWriter tree = new OcrPdfTagBuilder.TreeWriter(doc, true);
            List<Run> runs = new ArrayList<>();
            List<Map<Integer, Run>> runByOp = new ArrayList<>();
            for (int p = 0; p < doc.getNumberOfPages(); p++) {
                Map<Integer, Run> byOp = new LinkedHashMap<>();
                // OCR pages keep an empty map, so they add no runs here and are skipped at the
                // second loop.
                if (!ocrPageIndexes.contains(p)) byOp = collectRuns(doc.getPage(p), p);
                runs.addAll(byOp.values());
                runByOp.add(byOp);
            }
            // Runs from every page are grouped in one call, so a Run's block value indexes this
            // document-wide list of element types.
            List<String> types = OcrPdfTagBuilder.groupBlocks(runs);
            for (int p = 0; p < doc.getNumberOfPages(); p++) {
                // A page with no runs keeps its content stream unchanged and is not counted in
                // pagesTagged.
                if (runByOp.get(p).isEmpty()) continue;
                Map<Integer, List<Integer>> mcidsOfBlock = wrapBlocks(doc, doc.getPage(p), runByOp.get(p), types);
                for (Map.Entry<Integer, List<Integer>> b : mcidsOfBlock.entrySet()) {
                    // Each MCID list becomes one element on page p, with the type chosen for its
                    // block.
                    tree.addElement(types.get(b.getKey()), p, b.getValue());
                }
                res.pagesTagged++;
            }
            // The element count is read before finish(), so it covers only the elements added in
            // the loop above.
            res.elementsCreated = tree.created;
            tree.finish(language, title);
            doc.save(tmp);
        }
        // Without OCR pages, the temporary file goes straight to finishOutput together with this
        // pass's counts.
        if (ocrPageIndexes.isEmpty()) return OcrPdfTagBuilder.finishOutput(tmp, out, flavour, res);
        try {
            // OCR reads the temporary file, which already holds the vector tags. Its result then
            // gets this pass's counts added, and the finally block removes the temporary file
            // whether or not OCR succeeds.
            OcrPdfTagBuilder.OcrTagResult ocr = OcrPdfTagBuilder.applyOcrAndBuildTags(tmp, out, ocrPages, language, title, flavour, false);
            ocr.elementsCreated += res.elementsCreated;
            ocr.pagesTagged += res.pagesTagged;
            return ocr;
        } finally {
            Files.deleteIfExists(tmp.toPath());
        }
    }

    /** The text each top-level text-showing operator of the page shows, keyed by operator index. */
    private static Map<Integer, Run> collectRuns(PDPage page, int pageIndex) throws IOException {
        // processPage fills the collector's text, boxes and sizes maps, all keyed by the same
        // operator index.
        GlyphCollector c = new GlyphCollector(page);
        c.processPage(page);
        double[] screen = OcrPdfTagBuilder.screenSize(page);
        Map<Integer, Run> out = new LinkedHashMap<>();
        for (Map.Entry<Integer, StringBuilder> e : c.text.entrySet()) {
            String text = e.getValue().toString();
            // The user-space box is turned into a normalised box against the crop box and
            // rotation. Each coordinate is then scaled by screen[0] or screen[1] to get screen
            // units.
            double[] n = McidGeometryExtractor.toNormalizedScreenBox(c.boxes.get(e.getKey()), page.getCropBox(), page.getRotation());
            // Operators that showed only whitespace, or whose box cannot be normalised, produce no
            // Run and are later left untagged.
            if (text.isBlank() || n == null) continue;
            out.put(e.getKey(), new Run(pageIndex, text, n[0] * screen[0], n[1] * screen[1], n[2] * screen[0], n[3] * screen[1],
                    c.sizes.get(e.getKey())));
        }
        return out;
    }

    /**
     * Rewrites the page so that each stretch of a text object that shows one block's text is
     * wrapped in "/Tag &lt;&lt;/MCID n&gt;&gt; BDC ... EMC". A stretch ends at ET, at any marked-content
     * operator and where another block's text starts, so the new sequences nest properly. Text
     * inside an existing /Artifact is left as it is. Returns the MCIDs of each block, in order.
     */
    private static Map<Integer, List<Integer>> wrapBlocks(PDDocument doc, PDPage page, Map<Integer, Run> runByOp, List<String> types) throws IOException {
        List<Object> tokens = new PDFStreamParser(page).parse();
        List<Object> out = new ArrayList<>(tokens.size() + 16);
        List<Object> pending = new ArrayList<>();
        List<Boolean> artifactScopes = new ArrayList<>();
        Map<Integer, List<Integer>> mcids = new LinkedHashMap<>();
        int open = -1, mcid = 0;
        boolean inText = false;
        // Index i counts instructions from the start of the page's own stream. runByOp.get(i)
        // depends on this matching the collector's count of top-level operators.
        List<List<Object>> insts = OcrPdfTagBuilder.instructions(tokens);
        for (int i = 0; i < insts.size(); i++) {
            List<Object> inst = insts.get(i);
            String op = inst.get(inst.size() - 1) instanceof Operator o ? o.getName() : "";
            // A run is taken only for a text-showing operator between BT and ET and outside every
            // enclosing /Artifact scope.
            Run run = inText && !artifactScopes.contains(true) && TEXT_SHOWING_OPS.contains(op) ? runByOp.get(i) : null;
            boolean breaks = op.equals("ET") || op.equals("BDC") || op.equals("BMC") || op.equals("EMC")
                    || (TEXT_SHOWING_OPS.contains(op) && (run == null || run.block != open));
            // Pending instructions are emitted after the EMC, so operators that follow a block's
            // last text end up outside its marked content.
            if (open >= 0 && breaks) {
                out.add(Operator.getOperator("EMC"));
                out.addAll(pending);
                pending.clear();
                open = -1;
            }
            // A block that is split by ET, another marked-content operator or another block's text
            // opens a new sequence, gets a new MCID and so collects several MCIDs. MCIDs start at
            // 0 on each page and rise by one for each BDC written.
            if (run != null && open < 0) {
                open = run.block;
                mcids.computeIfAbsent(open, b -> new ArrayList<>()).add(mcid);
                COSDictionary props = new COSDictionary();
                props.setItem(COSName.MCID, COSInteger.get(mcid++));
                out.add(COSName.getPDFName(types.get(open)));
                out.add(props);
                out.add(Operator.getOperator("BDC"));
            }
            // While a block is open, non-run instructions are held back until it is clear whether
            // more of the same block follows. For example, BT, Tj(block 0), Td, Tj(block 0), ET
            // becomes BT, /P <<MCID 0>> BDC, Tj, Td, Tj, EMC, ET.
            if (open >= 0 && run == null) {
                pending.addAll(inst);
                continue;
            }
            // The next text of the same block arrived, so the held instructions go inside the open
            // sequence.
            if (run != null) {
                out.addAll(pending);
                pending.clear();
            }
            if (op.equals("BT")) inText = true;
            if (op.equals("ET")) inText = false;
            // A stack entry is pushed for every BDC or BMC and marks whether its tag operand is
            // /Artifact. This lets contains(true) detect an artifact at any depth.
            if (op.equals("BDC") || op.equals("BMC")) artifactScopes.add(inst.get(0) instanceof COSName n && n.getName().equals("Artifact"));
            // The emptiness check keeps an unmatched EMC from failing the pop.
            if (op.equals("EMC") && !artifactScopes.isEmpty()) artifactScopes.remove(artifactScopes.size() - 1);
            out.addAll(inst);
        }
        // A sequence still open at the end of the stream is closed, and any held instructions
        // follow the close.
        if (open >= 0) out.add(Operator.getOperator("EMC"));
        out.addAll(pending);
        OcrPdfTagBuilder.setContent(doc, page, out);
        return mcids;
    }

    /** Records, per top-level operator, the text it shows, its user-space box and its font size. */
    private static final class GlyphCollector extends PDFGraphicsStreamEngine {
        final Map<Integer, StringBuilder> text = new LinkedHashMap<>();
        final Map<Integer, double[]> boxes = new HashMap<>();
        final Map<Integer, Double> sizes = new HashMap<>();
        /**
         * Starts at -1 so that the first top-level operator gets index 0.
         */
        private int op = -1;
        /**
         * Depth of form XObjects and transparency groups being drawn. Their inner operators are
         * neither counted nor collected, which keeps indexes aligned with the page's own stream.
         */
        private int nested;
        private int opDepth;

        GlyphCollector(PDPage page) {
            super(page);
        }

        @Override
        protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
            // Operators such as T* and ' run others internally; only the outer one is counted.
            if (nested == 0 && opDepth == 0) op++;
            opDepth++;
            try {
                super.processOperator(operator, operands);
            } finally {
                // Restoring the depth in finally keeps the count correct even when an operator
                // throws.
                opDepth--;
            }
        }

        @Override
        public void showForm(PDFormXObject form) throws IOException {
            nested++;
            try {
                super.showForm(form);
            } finally {
                nested--;
            }
        }

        @Override
        public void showTransparencyGroup(PDTransparencyGroup group) throws IOException {
            nested++;
            try {
                super.showTransparencyGroup(group);
            } finally {
                nested--;
            }
        }

        @Override
        protected void processType3Stream(PDType3CharProc charProc, Matrix textRenderingMatrix) {
            // Type 3 glyph procedures draw the glyph only; its text is recorded in showGlyph.
        }

        @Override
        protected void showGlyph(Matrix trm, PDFont font, int code, Vector displacement) throws IOException {
            // Glyphs drawn inside a form or group belong to no top-level operator and are dropped.
            if (nested > 0) return;
            // A code with no Unicode mapping adds no text but still widens the box and can raise
            // the size.
            String unicode = font.toUnicode(code);
            text.computeIfAbsent(op, k -> new StringBuilder()).append(unicode != null ? unicode : "");
            float w = displacement.getX();
            double[] box = boxes.get(op);
            // Each glyph counts as a rectangle in glyph space that is one advance wide and runs
            // from -0.2 to 0.8 vertically. Its four corners are mapped through the text rendering
            // matrix into user space and joined into the operator's box.
            for (float[] corner : new float[][]{{0, -0.2f}, {w, -0.2f}, {0, 0.8f}, {w, 0.8f}}) {
                Point2D.Float pt = trm.transformPoint(corner[0], corner[1]);
                box = McidGeometryExtractor.union(box, new double[]{pt.x, pt.y, pt.x, pt.y});
            }
            boxes.put(op, box);
            // The largest vertical scale of any glyph in the operator is kept. A 12-point font
            // under identity text and page matrices gives 12.
            sizes.merge(op, (double) trm.getScalingFactorY(), Math::max);
        }

        /**
         * Path, clip, image and shading operators draw nothing here. Only text positions are
         * needed.
         */
        @Override public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) {}
        @Override public void drawImage(PDImage pdImage) {}
        @Override public void clip(int windingRule) {}
        @Override public void moveTo(float x, float y) {}
        @Override public void lineTo(float x, float y) {}
        @Override public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {}
        @Override public Point2D getCurrentPoint() { return new Point2D.Float(); }
        @Override public void closePath() {}
        @Override public void endPath() {}
        @Override public void strokePath() {}
        @Override public void fillPath(int windingRule) {}
        @Override public void fillAndStrokePath(int windingRule) {}
        @Override public void shadingFill(COSName shadingName) {}
    }
}
