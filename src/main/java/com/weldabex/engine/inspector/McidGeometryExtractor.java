/*
 * Walks one page's content with PDFBox's graphics stream engine and records, per marked-content
 * id, the text shown inside it and its bounds in PDF user space as [x0, y0, x1, y1]. MCIDs of a
 * form XObject's own namespace (reached through an MCR with /Stm) are kept apart, keyed by that
 * form stream. Text, images and painted paths outside any marked content and outside /Artifact
 * become untagged items. The coordinate helpers map those bounds to the normalised screen boxes
 * that the inspector reports.
 */
package com.weldabex.engine.inspector;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.contentstream.operator.markedcontent.BeginMarkedContentSequence;
import org.apache.pdfbox.contentstream.operator.markedcontent.BeginMarkedContentSequenceWithProperties;
import org.apache.pdfbox.contentstream.operator.markedcontent.EndMarkedContentSequence;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;

public final class McidGeometryExtractor {

    /** Untagged items listed per page; untaggedTotalCount still counts all of them. */
    private static final int MAX_LISTED_UNTAGGED = 500;
    private static final int MAX_PREVIEW = 80;

    private McidGeometryExtractor() {}

    public static final class RawUntaggedItem {
        public double[] pdfRect;
        public String kind;
        public String preview;
    }

    public static final class PageMcidData {
        public final List<RawUntaggedItem> untaggedItems = new ArrayList<>();
        public int untaggedTotalCount;
        public PDRectangle pageBox;
        public int rotation;
        /** Bounds per MCID of the page's own content stream. */
        public final Map<Integer, double[]> mcidBounds = new HashMap<>();
        // Keyed by the form stream that owns the MCID namespace; null is the page itself.
        private final Map<COSStream, Map<Integer, StringBuilder>> texts = new HashMap<>();
        private final Map<COSStream, Map<Integer, double[]>> bounds = new HashMap<>();

        public PageMcidData() {
            bounds.put(null, mcidBounds);
        }

        public String getText(COSStream stm, int mcid) {
            Map<Integer, StringBuilder> m = texts.get(stm);
            StringBuilder sb = m != null ? m.get(mcid) : null;
            return sb != null ? sb.toString().trim() : null;
        }

        public double[] getBounds(COSStream stm, int mcid) {
            Map<Integer, double[]> m = bounds.get(stm);
            return m != null ? m.get(mcid) : null;
        }
    }

    public static PageMcidData extract(PDPage page) {
        PageMcidData data = new PageMcidData();
        data.pageBox = page.getCropBox() != null ? page.getCropBox() : page.getMediaBox();
        data.rotation = page.getRotation();
        try {
            new Walker(page, data).processPage(page);
        } catch (IOException | RuntimeException ignored) {
            // A damaged content stream keeps whatever was collected before the failure.
        }
        return data;
    }

    /**
     * Maps a PDF user-space rect to [left, top, right, bottom] as fractions of the displayed page
     * (top-left origin, /Rotate applied), clamped to 0..1. Null when the input or page box is
     * unusable or the result has no area.
     */
    public static double[] toNormalizedScreenBox(double[] pdfRect, PDRectangle pageBox, int rotation) {
        if (pdfRect == null || pdfRect.length < 4 || pageBox == null) return null;
        double w = pageBox.getWidth(), h = pageBox.getHeight();
        if (!(w > 0) || !(h > 0)) return null;
        double u0 = (Math.min(pdfRect[0], pdfRect[2]) - pageBox.getLowerLeftX()) / w;
        double u1 = (Math.max(pdfRect[0], pdfRect[2]) - pageBox.getLowerLeftX()) / w;
        double v0 = (pageBox.getUpperRightY() - Math.max(pdfRect[1], pdfRect[3])) / h;
        double v1 = (pageBox.getUpperRightY() - Math.min(pdfRect[1], pdfRect[3])) / h;
        int rot = ((rotation % 360) + 360) % 360;
        double l, t, r, b;
        switch (rot) {
            case 90 -> { l = 1 - v1; r = 1 - v0; t = u0; b = u1; }
            case 180 -> { l = 1 - u1; r = 1 - u0; t = 1 - v1; b = 1 - v0; }
            case 270 -> { l = v0; r = v1; t = 1 - u1; b = 1 - u0; }
            default -> { l = u0; r = u1; t = v0; b = v1; }
        }
        l = clamp(l); t = clamp(t); r = clamp(r); b = clamp(b);
        if (Double.isNaN(l + t + r + b) || r <= l || b <= t) return null;
        return new double[]{l, t, r, b};
    }

    public static double[] union(double[] a, double[] b) {
        if (a == null) return b == null ? null : b.clone();
        if (b == null) return a.clone();
        return new double[]{Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[2], b[2]), Math.max(a[3], b[3])};
    }

    private static double clamp(double v) {
        return Math.max(0, Math.min(1, v));
    }

    /** One open marked-content sequence: its MCID (or -1) and the stream owning that id. */
    private record Mark(int mcid, COSStream stream, boolean artifact) {}

    private static final class Walker extends PDFGraphicsStreamEngine {
        private final PageMcidData data;
        private final Deque<Mark> marks = new ArrayDeque<>();
        private final Deque<COSStream> streams = new ArrayDeque<>();
        private int taggedFormDepth;
        private double[] pathBox;
        private final Point2D.Float current = new Point2D.Float();
        private RawUntaggedItem openText;
        private StringBuilder openPreview;
        private double[] lastGlyph;

        Walker(PDPage page, PageMcidData data) {
            super(page);
            this.data = data;
            addOperator(new BeginMarkedContentSequence(this));
            addOperator(new BeginMarkedContentSequenceWithProperties(this));
            addOperator(new EndMarkedContentSequence(this));
        }

        @Override
        public void beginMarkedContentSequence(COSName tag, COSDictionary properties) {
            int mcid = properties != null ? properties.getInt(COSName.MCID, -1) : -1;
            marks.push(new Mark(mcid, streams.peek(), COSName.ARTIFACT.equals(tag)));
            closeText();
        }

        @Override
        public void endMarkedContentSequence() {
            if (!marks.isEmpty()) marks.pop();
            closeText();
        }

        @Override
        public void showForm(PDFormXObject form) throws IOException {
            // A form that is itself a structure item (its /StructParent) counts as tagged.
            boolean tagged = form.getCOSObject().containsKey(COSName.STRUCT_PARENT);
            streams.push(form.getCOSObject());
            if (tagged) taggedFormDepth++;
            try {
                super.showForm(form);
            } finally {
                if (tagged) taggedFormDepth--;
                streams.pop();
            }
        }

        private Mark innermostMcid() {
            for (Mark m : marks) if (m.mcid >= 0) return m;
            return null;
        }

        private boolean inArtifact() {
            for (Mark m : marks) if (m.artifact) return true;
            return false;
        }

        /** Records content; returns true when it was untagged. */
        private boolean record(double[] box, String text) {
            Mark m = innermostMcid();
            if (m != null) {
                data.bounds.computeIfAbsent(m.stream, k -> new HashMap<>()).merge(m.mcid, box, McidGeometryExtractor::union);
                if (text != null) {
                    StringBuilder sb = data.texts.computeIfAbsent(m.stream, k -> new HashMap<>())
                            .computeIfAbsent(m.mcid, k -> new StringBuilder());
                    sb.append(text);
                }
                return false;
            }
            return !inArtifact() && taggedFormDepth == 0;
        }

        /** Counts an untagged item and lists it while the list has room. */
        private RawUntaggedItem addUntagged(double[] box, String kind, String preview) {
            data.untaggedTotalCount++;
            RawUntaggedItem item = new RawUntaggedItem();
            item.pdfRect = box;
            item.kind = kind;
            item.preview = preview;
            if (data.untaggedItems.size() < MAX_LISTED_UNTAGGED) data.untaggedItems.add(item);
            return item;
        }

        private void closeText() {
            if (openText != null) openText.preview = openPreview.toString().trim();
            openText = null;
            openPreview = null;
            lastGlyph = null;
        }

        @Override
        public void beginText() throws IOException {
            super.beginText();
            closeText();
        }

        @Override
        public void endText() throws IOException {
            closeText();
            super.endText();
        }

        @Override
        protected void showGlyph(Matrix trm, PDFont font, int code, Vector displacement) throws IOException {
            String unicode = font.toUnicode(code);
            Point2D.Float p0 = trm.transformPoint(0, -0.2f);
            Point2D.Float p1 = trm.transformPoint(displacement.getX(), 0.8f);
            double[] box = {Math.min(p0.x, p1.x), Math.min(p0.y, p1.y), Math.max(p0.x, p1.x), Math.max(p0.y, p1.y)};
            // A gap wider than a third of the glyph height, or a new line, separates words.
            String text = unicode == null ? "" : unicode;
            if (lastGlyph != null) {
                double height = box[3] - box[1];
                boolean newLine = box[1] > lastGlyph[3] || box[3] < lastGlyph[1];
                if (newLine || box[0] - lastGlyph[2] > height / 3) text = " " + text;
            }
            lastGlyph = box;
            if (record(box, text)) {
                // Consecutive untagged glyphs of one text object form one item.
                if (openText == null) {
                    openPreview = new StringBuilder();
                    openText = addUntagged(box, "text", "");
                } else {
                    openText.pdfRect = union(openText.pdfRect, box);
                }
                if (openPreview.length() < MAX_PREVIEW) openPreview.append(text);
            }
        }

        @Override
        public void drawImage(PDImage pdImage) {
            Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
            double[] box = null;
            float[][] corners = {{0, 0}, {1, 0}, {0, 1}, {1, 1}};
            for (float[] c : corners) {
                Point2D.Float p = ctm.transformPoint(c[0], c[1]);
                box = union(box, new double[]{p.x, p.y, p.x, p.y});
            }
            closeText();
            if (record(box, null)) addUntagged(box, "image", "Image");
        }

        private void extend(Point2D p) {
            pathBox = union(pathBox, new double[]{p.getX(), p.getY(), p.getX(), p.getY()});
        }

        @Override
        public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) {
            extend(p0); extend(p1); extend(p2); extend(p3);
            current.setLocation(p0);
        }

        @Override
        public void moveTo(float x, float y) {
            current.setLocation(x, y);
            extend(current);
        }

        @Override
        public void lineTo(float x, float y) {
            current.setLocation(x, y);
            extend(current);
        }

        @Override
        public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
            extend(new Point2D.Float(x1, y1));
            extend(new Point2D.Float(x2, y2));
            current.setLocation(x3, y3);
            extend(current);
        }

        @Override
        public Point2D getCurrentPoint() {
            return current;
        }

        @Override
        public void closePath() {}

        @Override
        public void endPath() {
            pathBox = null;
        }

        private void paintPath() {
            double[] box = pathBox;
            pathBox = null;
            if (box == null) return;
            closeText();
            if (record(box, null)) addUntagged(box, "path", "Vector graphic");
        }

        @Override
        public void strokePath() {
            // A stroke covers half its line width on each side, so a straight rule has an area.
            if (pathBox != null) {
                double half = Math.max(0.5, getGraphicsState().getLineWidth()
                        * getGraphicsState().getCurrentTransformationMatrix().getScalingFactorX() / 2);
                pathBox = new double[]{pathBox[0] - half, pathBox[1] - half, pathBox[2] + half, pathBox[3] + half};
            }
            paintPath();
        }

        @Override
        public void fillPath(int windingRule) { paintPath(); }

        @Override
        public void fillAndStrokePath(int windingRule) { strokePath(); }

        @Override
        public void clip(int windingRule) {}

        @Override
        public void shadingFill(COSName shadingName) {}
    }
}
