/*
 * Runs each Tier-2 edit in Tier2Remediator on a freshly generated flawed syllabus PDF, writes the
 * result to a named file, then re-reads that file with PdfInspector to check the structure tree,
 * reading order, tables, figures and untagged content. Node ids are dotted strings, so table 0.3
 * holds cells such as 0.3.1.1. The last test checks that unknown ids and PDFs without a structure
 * tree are refused, and that those refused calls write no output file.
 */
package com.weldabex.engine;

import static org.junit.jupiter.api.Assertions.*;

import com.weldabex.engine.inspector.PdfInspector;
import com.weldabex.engine.model.Models;
import com.weldabex.engine.remediator.Tier2Remediator;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tier-2 manual edits run on the flawed sample, checked by inspecting the output. */
class Tier2JobsTest {

    /**
     * JUnit gives each test its own temporary directory, so each test's sample and outputs are
     * separate from every other test's.
     */
    @TempDir
    Path dir;
    File sample;

    @BeforeEach
    void makeSample() throws Exception {
        sample = dir.resolve("sample.pdf").toFile();
        SamplePdfFactory.createFlawedSampleSyllabus(sample);
    }

    /**
     * A name maps to one file, so "x" means the same path each time it is used; the last test
     * relies on this to show that no refused call created it.
     */
    private File out(String name) {
        return dir.resolve(name + ".pdf").toFile();
    }

    /** Reading order as "id tag text" lines, one per node. */
    private static String order(File pdf) throws Exception {
        // Joining "id tag text" lines lets a contains check match a node's id, tag and leading
        // text together, for example "0.1 H2 Instructor".
        return PdfInspector.inspect(pdf).readingOrder.stream()
                .map(n -> n.nodeId + " " + n.tag + " " + n.textPreview)
                .collect(Collectors.joining("\n"));
    }

    @Test
    void reorderMovesRequestedChildrenIntoTheirSlots() throws Exception {
        // The three children are given in reverse. Afterwards the first node's text is from the
        // old 0.2 and the third node is the H1 from the old 0.0, while the Table at index 3 stays
        // where it was.
        assertEquals(7, Tier2Remediator.reorderChildren(sample, out("r"), "0",
                List.of("0.2", "0.1", "0.0")));
        List<Models.ReadingOrderNode> ro = PdfInspector.inspect(out("r")).readingOrder;
        assertTrue(ro.get(0).textPreview.startsWith("This course"));
        assertEquals("H1", ro.get(2).tag);
        assertEquals("Table", ro.get(3).tag);
    }

    @Test
    void tableCellsGetScopeTagAndHeaders() throws Exception {
        // Row 0 of table 0.3 becomes column headers, and the first cell of row 1 becomes a row
        // header.
        Models.TableCellUpdate week = cell("0.3.0.0", "TH", "Column");
        Models.TableCellUpdate topic = cell("0.3.0.1", "TH", "Column");
        Models.TableCellUpdate rowHead = cell("0.3.1.0", "TH", "Row");
        Models.TableCellUpdate data = cell("0.3.1.1", "TD", null);
        // The data cell points its Headers at the Topic column header; the check below shows the
        // reference is kept and counted as valid.
        data.headerCellIds = List.of("0.3.0.1");
        assertEquals(4, Tier2Remediator.updateTableCells(sample, out("t"), List.of(week, topic, rowHead, data)));
        Models.TableInfo t = PdfInspector.inspect(out("t")).tables.get(0);
        assertEquals(0, t.missingHeaderScopeCount);
        assertEquals(0, t.invalidHeadersRefCount);
        assertEquals("Column", t.rows.get(0).get(1).scope);
        assertEquals("TH", t.rows.get(1).get(0).tag);
        assertEquals("Row", t.rows.get(1).get(0).scope);
        assertEquals(List.of("0.3.0.1"), t.rows.get(1).get(1).headerCellIds);
    }

    private static Models.TableCellUpdate cell(String id, String tag, String scope) {
        Models.TableCellUpdate u = new Models.TableCellUpdate();
        u.cellId = id;
        u.tag = tag;
        u.scope = scope;
        return u;
    }

    @Test
    void layoutTableUnwrapsAndContainerPromotesItsChildren() throws Exception {
        // Unwrapping the layout table removes every table but keeps its cells as P nodes with the
        // same ids.
        assertEquals(10, Tier2Remediator.unwrapLayoutTable(sample, out("u"), "0.3"));
        Models.DocumentInspection ins = PdfInspector.inspect(out("u"));
        assertTrue(ins.tables.isEmpty());
        assertTrue(order(out("u")).contains("0.3.1.1 P Cells"));
        // Unwrapping container 0.3 replaces it with its three children, so later siblings shift by
        // two: the old 0.4 row becomes 0.4 and the Figure moves from 0.4 to 0.6.
        assertEquals(3, Tier2Remediator.unwrapContainerNode(out("u"), out("c"), "0.3"));
        String ro = order(out("c"));
        assertTrue(ro.contains("0.3.0 P Week"), ro);
        assertTrue(ro.contains("0.4.1 P Cells"), ro);
        assertTrue(ro.contains("0.6 Figure"), ro);
        // Node 0.1 is not a grouping container, so it is refused.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> Tier2Remediator.unwrapContainerNode(sample, out("x"), "0.1"));
        assertTrue(e.getMessage().contains("grouping containers"));
    }

    @Test
    void figuresGetAltTextOrBecomeArtifacts() throws Exception {
        Models.FigureUpdate alt = new Models.FigureUpdate();
        alt.figureId = "0.4";
        alt.altText = "Diagram of a cell";
        assertEquals(1, Tier2Remediator.updateFigures(sample, out("f"), List.of(alt)));
        assertEquals("Diagram of a cell", PdfInspector.inspect(out("f")).figures.get(0).altText);
        // The same update is reused with the artifact flag set and applied to the original sample.
        // The figure leaves the figure list, and the untagged count stays at the sample's two
        // items.
        alt.markAsArtifact = true;
        Tier2Remediator.updateFigures(sample, out("fa"), List.of(alt));
        Models.DocumentInspection ins = PdfInspector.inspect(out("fa"));
        assertTrue(ins.figures.isEmpty());
        assertEquals(2, ins.untaggedTotalCount);
    }

    @Test
    void artifactNodesLeaveReadingOrderWithoutBecomingUntagged() throws Exception {
        // The artifact's text leaves the reading order, but it does not add to the two untagged
        // items the sample already has.
        assertEquals(1, Tier2Remediator.markNodeAsArtifact(sample, out("a"), "0.2"));
        assertFalse(order(out("a")).contains("This course"));
        assertEquals(2, PdfInspector.inspect(out("a")).untaggedTotalCount);
        assertEquals(2, Tier2Remediator.markNodesAsArtifact(sample, out("b"), List.of("0.1", "0.4")));
        // The sample's reading order has seven nodes, so marking two of them as artifacts leaves
        // five.
        assertEquals(5, PdfInspector.inspect(out("b")).readingOrder.size());
    }

    @Test
    void tagsChangeSinglyAndInBatchOnlyToAllowedRoles() throws Exception {
        // The return value is the tag the node had before the change.
        assertEquals("P", Tier2Remediator.changeNodeTag(sample, out("h"), "0.1", "H2"));
        assertTrue(order(out("h")).contains("0.1 H2 Instructor"));
        assertEquals(2, Tier2Remediator.batchChangeNodeTags(sample, out("n"), List.of("0.1", "0.2"), "Note"));
        assertTrue(order(out("n")).contains("0.2 Note This course"));
        // A structural tag such as Table and an unknown tag name are both rejected.
        assertThrows(IllegalArgumentException.class, () -> Tier2Remediator.changeNodeTag(sample, out("x"), "0.1", "Table"));
        assertThrows(IllegalArgumentException.class, () -> Tier2Remediator.changeNodeTag(sample, out("x"), "0.1", "Bogus"));
    }

    @Test
    void adjacentBlocksMergeAndOthersAreRefused() throws Exception {
        // Merging adjacent 0.1 and 0.2 keeps the first id and joins their text. Because one block
        // is absorbed, the Table moves up from index 3 to index 2.
        Tier2Remediator.MergeOutcome m = Tier2Remediator.mergeReadingOrderBlocks(sample, out("m"), List.of("0.1", "0.2"));
        assertEquals(2, m.mergedCount);
        assertEquals("0.1", m.survivingNodeId);
        Models.ReadingOrderNode merged = PdfInspector.inspect(out("m")).readingOrder.get(1);
        assertTrue(merged.textPreview.startsWith("Instructor") && merged.textPreview.endsWith("ecosystems."));
        assertEquals("Table", PdfInspector.inspect(out("m")).readingOrder.get(2).tag);
        // A single id, or two ids that are not adjacent, cannot be merged.
        assertThrows(IllegalArgumentException.class, () -> Tier2Remediator.mergeReadingOrderBlocks(sample, out("x"), List.of("0.1")));
        assertThrows(IllegalArgumentException.class, () -> Tier2Remediator.mergeReadingOrderBlocks(sample, out("x"), List.of("0.1", "0.3")));
    }

    @Test
    void untaggedFooterAndRuleBecomeArtifacts() throws Exception {
        // The two untagged items become artifacts, which empties the untagged count and leaves the
        // reading order at seven nodes.
        assertEquals(2, Tier2Remediator.markUntaggedContentAsArtifacts(sample, out("w"), 1));
        Models.DocumentInspection ins = PdfInspector.inspect(out("w"));
        assertEquals(0, ins.untaggedTotalCount);
        assertEquals(7, ins.readingOrder.size());
    }

    @Test
    void unknownNodesAndMissingStructureTreeAreRefused() throws Exception {
        // The error message names the missing id.
        Exception e = assertThrows(Exception.class, () -> Tier2Remediator.changeNodeTag(sample, out("x"), "0.9", "H2"));
        assertTrue(e.getMessage().contains("not found: 0.9"));
        assertThrows(Exception.class, () -> Tier2Remediator.markNodeAsArtifact(sample, out("x"), "0.9"));
        File plain = out("plain");
        // A bare one-page PDF that has no structure tree.
        try (PDDocument d = new PDDocument()) {
            d.addPage(new PDPage());
            d.save(plain);
        }
        // Each call fails on the missing structure tree before its other arguments are used.
        for (Tier2Call call : List.<Tier2Call>of(
                () -> Tier2Remediator.reorderChildren(plain, out("x"), "root", List.of("0")),
                () -> Tier2Remediator.markUntaggedContentAsArtifacts(plain, out("x"), null),
                () -> Tier2Remediator.unwrapLayoutTable(plain, out("x"), "0"))) {
            e = assertThrows(Exception.class, call::run);
            assertTrue(e.getMessage().startsWith("Document has no StructTreeRoot"));
        }
        assertFalse(out("x").exists());
    }

    /**
     * run may throw checked exceptions, so each lambda can be passed to assertThrows through
     * call::run.
     */
    private interface Tier2Call {
        void run() throws Exception;
    }
}
