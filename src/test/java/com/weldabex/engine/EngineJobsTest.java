/*
 * Exercises the engine on the flawed sample syllabus, written fresh into the JUnit temp directory.
 * It covers inspection of the planted faults, parsing of a figure's bounding box, the CLI and
 * daemon through Main.main with stdin and stdout swapped, the exit code of a child JVM, box
 * normalisation under rotation, veraPDF validation, Tier 1 auto-fix, and Tier 2 metadata and form
 * edits. Tests share no state except the temp directory.
 */
package com.weldabex.engine;

import static org.junit.jupiter.api.Assertions.*;

import com.weldabex.engine.inspector.McidGeometryExtractor;
import com.weldabex.engine.inspector.PdfInspector;
import com.weldabex.engine.model.Models;
import com.weldabex.engine.remediator.Tier1AutoFixer;
import com.weldabex.engine.remediator.Tier2Remediator;
import java.util.List;
import com.weldabex.engine.validator.VeraPdfValidator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureElement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EngineJobsTest {

    @TempDir
    Path dir;

    /**
     * Each call writes to the same sample.pdf path, so it replaces any earlier copy.
     */
    private File sample() throws Exception {
        File f = dir.resolve("sample.pdf").toFile();
        SamplePdfFactory.createFlawedSampleSyllabus(f);
        return f;
    }

    /**
     * The streams are restored in finally even if main throws. For the daemon case, main has to
     * return once stdin is exhausted, or the test would hang. The captured output is decoded as
     * UTF-8.
     */
    private String runMain(String stdin, String... args) throws Exception {
        InputStream oldIn = System.in;
        PrintStream oldOut = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
            Main.main(args);
        } finally {
            System.setIn(oldIn);
            System.setOut(oldOut);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    @Test
    void sampleShowsEachPlantedFault() throws Exception {
        Models.DocumentInspection ins = PdfInspector.inspect(sample());
        assertTrue(ins.hasStructTree);
        assertEquals("", ins.title);
        assertEquals("", ins.language);
        assertFalse(ins.displayDocTitle);
        assertEquals("", ins.pdfUaPart);
        assertEquals(2, ins.tables.get(0).missingHeaderScopeCount);
        assertFalse(ins.figures.get(0).hasAlt);
        assertFalse(ins.formFields.get(0).hasTooltip);
        assertFalse(ins.formFields.get(0).isTaggedInForm);
        assertTrue(ins.untaggedItems.stream().anyMatch(u -> u.kind.equals("text") && u.preview.equals("Draft syllabus - subject to change")));
        assertTrue(ins.untaggedItems.stream().anyMatch(u -> u.kind.equals("path")));
        assertEquals(2, ins.untaggedTotalCount);
    }

    @Test
    void figureBBoxWithNonNumberIsSkipped() throws Exception {
        File f = sample();
        try (PDDocument doc = Loader.loadPDF(f)) {
            PDStructureElement fig = findFigure(doc.getDocumentCatalog().getStructureTreeRoot().getKids());
            COSDictionary attrs = new COSDictionary();
            attrs.setItem(COSName.BBOX, new COSArray(List.of(COSInteger.ZERO, COSName.A, COSInteger.ONE, COSInteger.ONE)));
            fig.getCOSObject().setItem(COSName.A, attrs);
            doc.save(f);
        }
        Models.DocumentInspection ins = PdfInspector.inspect(f);
        assertFalse(ins.figures.get(0).hasBBox);
    }

    /**
     * Depth-first search in kid order. It returns the first Figure found, or null when there is
     * none.
     */
    private static PDStructureElement findFigure(List<Object> kids) {
        for (Object k : kids) {
            if (!(k instanceof PDStructureElement)) continue;
            PDStructureElement e = (PDStructureElement) k;
            PDStructureElement found = "Figure".equals(e.getStructureType()) ? e : findFigure(e.getKids());
            if (found != null) return found;
        }
        return null;
    }

    @Test
    void cliInspectAndDaemonAnswer() throws Exception {
        File f = sample();
        assertTrue(runMain("", "inspect", f.getPath()).contains("\"untaggedItems\""));
        // Three requests, one per line, each expected to get exactly one response line in the same
        // order. The ping succeeds, the search finds "genetics" twice, and the unknown method
        // fails with its id echoed as the string "3".
        String out = runMain("{\"id\":1,\"method\":\"ping\"}\n"
                + "{\"id\":2,\"method\":\"searchText\",\"params\":{\"path\":\"" + f.getPath() + "\",\"query\":\"genetics\"}}\n"
                + "{\"id\":3,\"method\":\"nope\"}\n", "--daemon");
        String[] lines = out.trim().split("\n");
        assertEquals(3, lines.length);
        assertTrue(lines[0].contains("\"ok\":true") && lines[0].contains("1.8.0"));
        assertTrue(lines[1].contains("\"totalMatches\":2"), lines[1]);
        assertTrue(lines[2].contains("\"id\":\"3\"") && lines[2].contains("\"ok\":false") && lines[2].contains("Unknown RPC method: nope"), lines[2]);
    }

    @Test
    void unknownCliCommandExitsTwo() throws Exception {
        // Runs Main in a child JVM with this test's classpath, so its exit status can be read from
        // waitFor.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "com.weldabex.engine.Main", "bogus").start();
        assertEquals(2, p.waitFor());
    }

    @Test
    void normalizedBoxFollowsRotation() {
        PDRectangle page = new PDRectangle(0, 0, 100, 200);
        double[] r = {10, 150, 30, 190}; // near the top-left corner
        assertArrayEquals(new double[]{0.1, 0.05, 0.3, 0.25}, McidGeometryExtractor.toNormalizedScreenBox(r, page, 0), 1e-9);
        assertArrayEquals(new double[]{0.75, 0.1, 0.95, 0.3}, McidGeometryExtractor.toNormalizedScreenBox(r, page, 90), 1e-9);
        assertArrayEquals(new double[]{0.7, 0.75, 0.9, 0.95}, McidGeometryExtractor.toNormalizedScreenBox(r, page, 180), 1e-9);
        assertNull(McidGeometryExtractor.toNormalizedScreenBox(new double[]{5, 5, 5, 9}, page, 0));
        assertNull(McidGeometryExtractor.toNormalizedScreenBox(null, page, 0));
    }

    @Test
    void validationFindsMissingMetadataAndParserFailure() throws Exception {
        Models.ValidationReport rep = VeraPdfValidator.validateResilient(sample(), "ua1");
        assertFalse(rep.compliant);
        assertTrue(rep.issues.stream().anyMatch(i -> i.id.equals("7.1-10")));
        assertTrue(rep.issues.stream().anyMatch(i -> i.id.equals("7.1-8")));
        assertTrue(rep.pageIssueCounts.get(1) > 0);
        File junk = dir.resolve("junk.pdf").toFile();
        Files.writeString(junk.toPath(), "not a pdf");
        Models.ValidationReport bad = VeraPdfValidator.validateResilient(junk, "ua1");
        assertTrue(bad.parserFailed);
        assertFalse(bad.parserError.isEmpty());
    }

    @Test
    void autoFixRepairsSampleWithFewerFailures() throws Exception {
        File out = dir.resolve("fixed.pdf").toFile();
        Models.AutoFixReport rep = Tier1AutoFixer.autoFix(sample(), out, new Models.AutoFixOptions(), "ua1");
        assertTrue(rep.monotonicOk);
        assertTrue(rep.afterFailedChecks < rep.beforeFailedChecks);
        Models.DocumentInspection ins = PdfInspector.inspect(out);
        assertEquals("sample", ins.title);
        assertEquals("en-US", ins.language);
        assertEquals("1", ins.pdfUaPart);
        assertTrue(ins.displayDocTitle);
        assertTrue(ins.formFields.get(0).isTaggedInForm);
        assertEquals(0, ins.untaggedTotalCount);
        assertFalse(ins.figures.get(0).hasAlt);
    }

    @Test
    void metadataAndFormFieldEditsApply() throws Exception {
        File meta = dir.resolve("meta.pdf").toFile();
        Tier2Remediator.updateMetadata(sample(), meta, " Biology 101 ", "de_DE", true, "1");
        Models.DocumentInspection ins = PdfInspector.inspect(meta);
        assertEquals("Biology 101", ins.title);
        assertEquals("de-DE", ins.language);
        assertEquals("1", ins.pdfUaPart);
        Models.FormFieldUpdate u = new Models.FormFieldUpdate();
        u.fieldId = ins.formFields.get(0).fieldId;
        u.page = ins.formFields.get(0).page;
        u.annotIndex = ins.formFields.get(0).annotIndex;
        u.tooltip = "Student name";
        File form = dir.resolve("form.pdf").toFile();
        Tier2Remediator.FormFieldUpdateOutcome o = Tier2Remediator.updateFormFieldsDetailed(meta, form, List.of(u));
        assertEquals(1, o.tooltipApplied);
        assertEquals(1, o.taggedApplied);
        Models.FormFieldInfo f = PdfInspector.inspect(form).formFields.get(0);
        assertEquals("Student name", f.tooltip);
        assertTrue(f.isTaggedInForm);
    }
}
