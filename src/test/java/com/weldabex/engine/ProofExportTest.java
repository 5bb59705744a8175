/*
 * A fresh flawed sample is built before each test to exercise proof export. Preflight lists the
 * tables, figures and form fields still needing a person and writes nothing. Export applies manual
 * confirmations and stamps a watermark. Guided confirmations report their counts. The last test
 * pins down when a table needs confirming.
 */
package com.weldabex.engine;

import static org.junit.jupiter.api.Assertions.*;

import com.weldabex.engine.inspector.PdfInspector;
import com.weldabex.engine.model.Models;
import com.weldabex.engine.remediator.ProofWatermarkExporter;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Proof preflight and export on the flawed sample, guided confirmations and the table rule. */
class ProofExportTest {

    @TempDir
    Path dir;
    File sample;

    @BeforeEach
    void makeSample() throws Exception {
        sample = dir.resolve("sample.pdf").toFile();
        SamplePdfFactory.createFlawedSampleSyllabus(sample);
    }

    /**
     * Marks two cells of table 0.3 as column TH headers, gives figure 0.4 alt text, and sets a
     * tooltip on field p1-a1 at page 1, annotation 1. That makes four edits, the manualApplied
     * count expected below.
     */
    private static Models.ProofManualConfirmations confirmations() {
        Models.ProofManualConfirmations m = new Models.ProofManualConfirmations();
        for (String id : List.of("0.3.0.0", "0.3.0.1")) {
            Models.TableCellUpdate u = new Models.TableCellUpdate();
            u.cellId = id;
            u.tag = "TH";
            u.scope = "Column";
            m.tableUpdates.add(u);
        }
        Models.FigureUpdate f = new Models.FigureUpdate();
        f.figureId = "0.4";
        f.altText = "Diagram of a cell";
        m.figureUpdates.add(f);
        Models.FormFieldUpdate ff = new Models.FormFieldUpdate();
        ff.fieldId = "p1-a1";
        ff.page = 1;
        ff.annotIndex = 1;
        ff.tooltip = "Student name";
        m.formUpdates.add(ff);
        return m;
    }

    @Test
    void preflightListsWhatIsLeftForAHumanAndWritesNothing() throws Exception {
        // The scratch directory must still be empty afterwards, and validation after the automatic
        // pass must show fewer failed checks than before it.
        File scratch = dir.resolve("scratch").toFile();
        Map<?, ?> res = (Map<?, ?>) ProofWatermarkExporter.preflightWatermarkedProof(
                sample, scratch, new Models.AutoFixOptions(), "ua1", "auto", null);
        assertEquals("0.3", ((Models.TableInfo) ((List<?>) res.get("tablesNeedingConfirmation")).get(0)).tableId);
        assertEquals("0.4", ((Models.FigureInfo) ((List<?>) res.get("figuresMissingAlt")).get(0)).figureId);
        assertEquals("p1-a1", ((Models.FormFieldInfo) ((List<?>) res.get("formFieldsMissingTooltip")).get(0)).fieldId);
        assertTrue(((Models.ValidationReport) res.get("afterValidation")).failedChecks
                < ((Models.ValidationReport) res.get("beforeValidation")).failedChecks);
        assertEquals(0, scratch.list().length);
    }

    @Test
    void exportAppliesConfirmationsAndStampsAnArtifactWatermark() throws Exception {
        File out = dir.resolve("proof.pdf").toFile();
        Map<?, ?> res = (Map<?, ?>) ProofWatermarkExporter.exportWatermarkedProof(
                sample, out, null, new Models.AutoFixOptions(), "ua1", "auto", null, confirmations());
        // One watermarked page, the only page of the sample.
        assertEquals(4, res.get("manualApplied"));
        assertEquals(1, res.get("watermarkedPages"));
        Models.DocumentInspection ins = PdfInspector.inspect(out);
        assertEquals("Diagram of a cell", ins.figures.get(0).altText);
        assertEquals("Column", ins.tables.get(0).rows.get(0).get(0).scope);
        assertEquals("Student name", ins.formFields.get(0).tooltip);
        assertEquals(0, ins.untaggedTotalCount);
        try (PDDocument doc = Loader.loadPDF(out)) {
            // Whitespace is removed before the search, so the check does not depend on how text
            // extraction spaces out the stamp.
            assertTrue(new PDFTextStripper().getText(doc).replaceAll("\\s", "").contains("PROOFCOPY"));
        }
    }

    @Test
    void guidedConfirmationsReportTheirCount() throws Exception {
        File out = dir.resolve("confirmed.pdf").toFile();
        Models.ProofManualConfirmations m = confirmations();
        // Unwrapping table 0.3 adds a fifth confirmation and leaves inspection with no tables at
        // all.
        m.unwrapTableIds.add("0.3");
        ProofWatermarkExporter.ManualConfirmationApplyResult r =
                ProofWatermarkExporter.applyManualConfirmationsToPdf(sample, out, m, new Models.AutoFixOptions(), "ua1");
        assertEquals(5, r.totalApplied);
        assertEquals("2 table cell(s), 1 layout table(s) unwrapped, 1 figure(s), 1 form tooltip(s)", r.summaryDetail);
        Models.DocumentInspection ins = PdfInspector.inspect(out);
        assertTrue(ins.tables.isEmpty());
        assertEquals("Diagram of a cell", ins.figures.get(0).altText);
    }

    @Test
    void tableNeedsAHumanWhenIrregularOrHeadersAreIncomplete() {
        Models.TableInfo t = new Models.TableInfo();
        t.isRegular = true;
        assertFalse(ProofWatermarkExporter.needsHumanTableConfirmation(t));
        t.isRegular = false;
        assertTrue(ProofWatermarkExporter.needsHumanTableConfirmation(t));
        t.isRegular = true;
        t.missingHeaderScopeCount = 1;
        assertTrue(ProofWatermarkExporter.needsHumanTableConfirmation(t));
        t.missingHeaderScopeCount = 0;
        t.invalidHeadersRefCount = 1;
        assertTrue(ProofWatermarkExporter.needsHumanTableConfirmation(t));
    }
}
