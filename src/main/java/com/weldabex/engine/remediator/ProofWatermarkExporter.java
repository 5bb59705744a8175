/*
 * Builds a watermarked proof of a remediated PDF in two modes that share one pipeline. Both
 * preflightWatermarkedProof and exportWatermarkedProof call runPipeline, which tags an untagged
 * input (or adds OCR pages) and runs Tier1AutoFixer into a scratch file. Preflight then inspects
 * that file and returns what still needs a human. Export passes the file through
 * applyManualConfirmationsToPdf, stamps the text on every page and saves it to the requested
 * output. Each intermediate file comes from temp and is recorded in a list that cleanUp deletes in
 * a finally block, together with the scratch directory when the caller did not supply one.
 */
package com.weldabex.engine.remediator;

import com.weldabex.engine.inspector.PdfInspector;
import com.weldabex.engine.model.Models;
import com.weldabex.engine.validator.VeraPdfValidator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;

/**
 * A proof is the fully remediated document stamped "PROOF COPY" on every page. Preflight runs the
 * remediation pipeline in a scratch directory and reports what is left for a human; export runs it,
 * applies the human's confirmations, stamps the watermark as /Artifact content and writes the file.
 */
public final class ProofWatermarkExporter {
    /**
     * Only static methods are offered, so instances are blocked.
     */
    private ProofWatermarkExporter() {}

    /**
     * The same string is measured and drawn in stampWatermark, so the centring stays right if it
     * changes.
     */
    static final String WATERMARK_TEXT = "PROOF COPY";

    /**
     * Mutable holder filled once at the end of applyManualConfirmationsToPdf.
     */
    public static class ManualConfirmationApplyResult {
        /**
         * Sum of cells updated, tables unwrapped, figures updated and tooltips applied.
         */
        public int totalApplied;
        /**
         * Human-readable breakdown of the same four counts.
         */
        public String summaryDetail;
    }

    /** The remediated file in the scratch directory and what the pipeline reported on the way. */
    private record Pipeline(File fixed, String engine, Models.AutoFixReport autofix, Models.ValidationReport before) {}

    /**
     * Returns a LinkedHashMap, so callers see the keys in the order they are put.
     */
    public static Object preflightWatermarkedProof(File in, File scratchDir, Models.AutoFixOptions opts, String flavour,
                                                   String layoutMode, List<OcrPdfTagBuilder.OcrPageInput> ocrPages) throws IOException {
        // A directory created here is owned by this call and is removed again in the finally
        // block; a caller-supplied directory is kept and only the temp files in it are deleted.
        File scratch = scratchDir != null ? scratchDir : Files.createTempDirectory("lekt-proof-").toFile();
        List<File> temps = new ArrayList<>();
        try {
            Pipeline p = runPipeline(in, scratch, temps, opts, flavour, layoutMode, ocrPages);
            Models.DocumentInspection ins = PdfInspector.inspect(p.fixed());
            Map<String, Object> res = new LinkedHashMap<>();
            res.put("engine", p.engine());
            res.put("autofix", p.autofix());
            res.put("beforeValidation", p.before());
            // Validates the pipeline output before any manual confirmation, so this shows what
            // Tier-1 alone reached.
            res.put("afterValidation", VeraPdfValidator.validateResilient(p.fixed(), flavour));
            res.put("pageCount", ins.pageCount);
            // Only tables that fail needsHumanTableConfirmation are listed; regular tables with
            // scoped, valid headers are left out.
            res.put("tablesNeedingConfirmation", ins.tables.stream().filter(ProofWatermarkExporter::needsHumanTableConfirmation).toList());
            // Null entries are skipped rather than reported.
            res.put("figuresMissingAlt", ins.figures.stream().filter(f -> f != null && !f.hasAlt).toList());
            res.put("formFieldsMissingTooltip", ins.formFields.stream().filter(f -> f != null && !f.hasTooltip).toList());
            return res;
        } finally {
            // Passing null keeps a caller-owned scratch directory and deletes only the files
            // recorded in temps.
            cleanUp(temps, scratchDir == null ? scratch : null);
        }
    }

    /**
     * Same pipeline as preflight, then confirmations, then the stamp; the result map adds the
     * output path and the manual counts.
     */
    public static Object exportWatermarkedProof(File in, File out, File scratchDir, Models.AutoFixOptions opts, String flavour,
                                                String layoutMode, List<OcrPdfTagBuilder.OcrPageInput> ocrPages,
                                                Models.ProofManualConfirmations manual) throws IOException {
        File scratch = scratchDir != null ? scratchDir : Files.createTempDirectory("lekt-proof-").toFile();
        List<File> temps = new ArrayList<>();
        try {
            Pipeline p = runPipeline(in, scratch, temps, opts, flavour, layoutMode, ocrPages);
            File confirmed = temp(scratch, temps);
            // Options are passed as null, so no second Tier-1 pass runs after the confirmations
            // here.
            ManualConfirmationApplyResult applied = applyManualConfirmationsToPdf(p.fixed(), confirmed, manual, null, flavour);
            int pages;
            try (PDDocument doc = Loader.loadPDF(confirmed)) {
                // The stamp is added to the confirmed file in memory, and only the stamped
                // document is written to out.
                pages = stampWatermark(doc);
                // Creates missing parent directories so the save does not fail on a new output
                // path.
                if (out.getAbsoluteFile().getParentFile() != null) out.getAbsoluteFile().getParentFile().mkdirs();
                doc.save(out);
            }
            Map<String, Object> res = new LinkedHashMap<>();
            res.put("outputPath", out.getAbsolutePath());
            res.put("engine", p.engine());
            res.put("autofix", p.autofix());
            res.put("manualApplied", applied.totalApplied);
            res.put("manualSummary", applied.summaryDetail);
            res.put("watermarkedPages", pages);
            res.put("beforeValidation", p.before());
            // Validates the final stamped file rather than the scratch copy, so the watermark is
            // included in the after result.
            res.put("afterValidation", VeraPdfValidator.validateResilient(out, flavour));
            return res;
        } finally {
            cleanUp(temps, scratchDir == null ? scratch : null);
        }
    }

    /** A table needs a human when it is irregular or its header cells lack scope or point at missing headers. */
    public static boolean needsHumanTableConfirmation(Models.TableInfo t) {
        // Any one of the three conditions is enough; for example, a regular table with one header
        // cell lacking scope returns true.
        return !t.isRegular || t.missingHeaderScopeCount > 0 || t.invalidHeadersRefCount > 0;
    }

    /**
     * Applies the confirmed table cells, layout-table unwraps, figure edits and form tooltips in
     * that order (so structure ids still point where the human saw them), each step writing a new
     * temporary file; with options given, a Tier-1 pass then brings metadata back in line.
     */
    public static ManualConfirmationApplyResult applyManualConfirmationsToPdf(File in, File out, Models.ProofManualConfirmations manual,
                                                                              Models.AutoFixOptions opts, String flavour) throws IOException {
        // A null argument is replaced by a default-constructed instance so the field reads below
        // have an object to read.
        if (manual == null) manual = new Models.ProofManualConfirmations();
        // Intermediate files are created next to the output, so this directory must exist before
        // temp is called.
        File dir = out.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        List<File> temps = new ArrayList<>();
        try {
            // Each step reads cur and writes a fresh temp file, which then becomes cur; the input
            // file itself is never written.
            File cur = in;
            int cells = 0, unwrapped = 0, figures = 0, fields = 0;
            // Each block is skipped when its list is empty, so no temp file or rewrite is made for
            // it.
            if (!manual.tableUpdates.isEmpty()) {
                File next = temp(dir, temps);
                cells = Tier2Remediator.updateTableCells(cur, next, manual.tableUpdates);
                cur = next;
            }
            // One rewrite per id, and the counter counts ids processed rather than a count
            // returned by the remediator.
            for (String tableId : manual.unwrapTableIds) {
                File next = temp(dir, temps);
                Tier2Remediator.unwrapLayoutTable(cur, next, tableId);
                unwrapped++;
                cur = next;
            }
            if (!manual.figureUpdates.isEmpty()) {
                File next = temp(dir, temps);
                figures = Tier2Remediator.updateFigures(cur, next, manual.figureUpdates);
                cur = next;
            }
            if (!manual.formUpdates.isEmpty()) {
                File next = temp(dir, temps);
                // Only the tooltip count from the detailed result is used in the totals.
                fields = Tier2Remediator.updateFormFieldsDetailed(cur, next, manual.formUpdates).tooltipApplied;
                cur = next;
            }
            // Only runs when options are given; export passes null, so there this pass is skipped.
            if (opts != null) {
                File next = temp(dir, temps);
                Tier1AutoFixer.autoFix(cur, next, opts, flavour);
                cur = next;
            }
            // When no step ran, cur is still the input, so out becomes a plain copy of it.
            Files.copy(cur.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            ManualConfirmationApplyResult res = new ManualConfirmationApplyResult();
            // For example, 3 cells, 1 unwrap, 2 figures and 0 tooltips give 6 and "3 table
            // cell(s), 1 layout table(s) unwrapped, 2 figure(s), 0 form tooltip(s)".
            res.totalApplied = cells + unwrapped + figures + fields;
            res.summaryDetail = cells + " table cell(s), " + unwrapped + " layout table(s) unwrapped, "
                    + figures + " figure(s), " + fields + " form tooltip(s)";
            return res;
        } finally {
            // Deletes only the intermediates; the output's directory is never removed here.
            cleanUp(temps, null);
        }
    }

    /** Tags an untagged input (vector, with any OCR pages) or adds OCR pages to a tagged one, then runs Tier-1. */
    private static Pipeline runPipeline(File in, File scratch, List<File> temps, Models.AutoFixOptions opts, String flavour,
                                        String layoutMode, List<OcrPdfTagBuilder.OcrPageInput> ocrPages) throws IOException {
        // Null options fall back to defaults, so the language read below has an object to read.
        if (opts == null) opts = new Models.AutoFixOptions();
        scratch.mkdirs();
        Models.DocumentInspection ins = PdfInspector.inspect(in);
        // Measured on the original input, before any tagging, so the report compares against what
        // the user uploaded.
        Models.ValidationReport before = VeraPdfValidator.validateResilient(in, flavour);
        // A missing or blank language falls back to "en-US"; otherwise it is trimmed.
        String lang = opts.language != null && !opts.language.isBlank() ? opts.language.trim() : "en-US";
        File source = in;
        String engine = "Tier-1 Safe Auto-Fix";
        // An untagged file with pages gets vector tagging, which also receives the OCR pages; a
        // tagged file gets OCR tagging only when OCR pages are given; a zero-page untagged file
        // goes straight to Tier-1.
        if (!ins.hasStructTree && ins.pageCount > 0) {
            source = temp(scratch, temps);
            VectorAutoTagger.autoTagDocument(in, source, lang, null, flavour, layoutMode, ocrPages);
            engine = "Native Vector Auto-Tag + Tier-1 Safe Auto-Fix";
        } else if (ocrPages != null && !ocrPages.isEmpty()) {
            source = temp(scratch, temps);
            OcrPdfTagBuilder.applyOcrAndBuildTags(in, source, ocrPages, lang, null, flavour, false);
            engine = "OCR Auto-Tag + Tier-1 Safe Auto-Fix";
        }
        File fixed = temp(scratch, temps);
        Models.AutoFixReport rep = Tier1AutoFixer.autoFix(source, fixed, opts, flavour);
        // Tier-1 measured its own input, which may be the freshly tagged file, so its "before"
        // counts are replaced with the original input's.
        rep.beforeFailedRules = before.failedRules;
        rep.beforeFailedChecks = before.failedChecks;
        // Blanked because fixed is a scratch file that cleanUp deletes before the caller sees the
        // report.
        rep.outputPath = "";
        return new Pipeline(fixed, engine, rep, before);
    }

    /** Stamps the watermark, centred and turned 45 degrees, as /Artifact content on every page. */
    private static int stampWatermark(PDDocument doc) throws IOException {
        // Loaded once per document and reused on every page.
        PDFont font = OcrPdfTagBuilder.loadFont(doc);
        PDExtendedGraphicsState faint = new PDExtendedGraphicsState();
        // Fill opacity of 25% keeps the page content readable under the text.
        faint.setNonStrokingAlphaConstant(0.25f);
        int n = 0;
        for (PDPage page : doc.getPages()) {
            PDRectangle box = page.getCropBox();
            // Scales with the smaller side of the crop box; a 612 by 792 page gives 612 / 8 = 76.5
            // points.
            float size = Math.min(box.getWidth(), box.getHeight()) / 8;
            // Font widths are in thousandths of the font size, so a glyph run of 6000 units at
            // size 76.5 is 459 points wide.
            float width = font.getStringWidth(WATERMARK_TEXT) / 1000 * size;
            // Appends to the existing content with compression, and resets the graphics state so
            // the stamp does not inherit transforms left by the page.
            try (PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                // Marked as an artifact so the stamp stays outside the structure tree and is not
                // read as document content.
                cs.beginMarkedContent(COSName.ARTIFACT);
                cs.saveGraphicsState();
                cs.setGraphicsStateParameters(faint);
                cs.setNonStrokingColor(0.8f, 0.1f, 0.1f);
                cs.beginText();
                cs.setFont(font, size);
                // Rotates 45 degrees about the crop box centre, using the lower-left offset so
                // boxes that do not start at the origin are centred too.
                Matrix m = Matrix.getRotateInstance(Math.toRadians(45), box.getLowerLeftX() + box.getWidth() / 2, box.getLowerLeftY() + box.getHeight() / 2);
                // In the rotated frame, shifts left by half the text width and down by a third of
                // the font size, so the text sits centred on the midpoint.
                m.translate(-width / 2, -size / 3);
                cs.setTextMatrix(m);
                cs.showText(WATERMARK_TEXT);
                cs.endText();
                cs.restoreGraphicsState();
                cs.endMarkedContent();
            }
            n++;
        }
        return n;
    }

    private static File temp(File dir, List<File> temps) throws IOException {
        // Created inside the given directory and recorded at once so cleanUp removes it even if a
        // later step throws.
        File f = File.createTempFile("lekt-proof-", ".pdf", dir);
        temps.add(f);
        return f;
    }

    private static void cleanUp(List<File> temps, File ownDir) throws IOException {
        // Missing files are ignored, so a file already moved or deleted does not break the
        // cleanup.
        for (File f : temps) Files.deleteIfExists(f.toPath());
        if (ownDir != null) {
            try (Stream<java.nio.file.Path> s = Files.walk(ownDir.toPath())) {
                // Reverse path order deletes files before the directories that contain them, which
                // lets non-empty trees be removed.
                for (java.nio.file.Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
            }
        }
    }
}
