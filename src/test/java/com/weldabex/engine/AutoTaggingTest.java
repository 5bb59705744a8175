/*
 * Builds small PDFs with PDFBox in a JUnit temp directory and runs either the vector auto-tagger
 * or the OCR tag builder over them. Each output is then re-read through PdfInspector to check its
 * reading order, untagged count and metadata. order flattens the reading order into one string, so
 * a single assertion checks both the tags and their sequence. ocrPage turns pairs of text and top
 * into OCR lines on page 1.
 */
package com.weldabex.engine;

import static org.junit.jupiter.api.Assertions.*;

import com.weldabex.engine.inspector.PdfInspector;
import com.weldabex.engine.model.Models;
import com.weldabex.engine.remediator.OcrPdfTagBuilder;
import com.weldabex.engine.remediator.VectorAutoTagger;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Vector auto-tagging of born-digital text and OCR tagging of scanned pages. */
class AutoTaggingTest {

    @TempDir
    Path dir;

    /**
     * For example, a heading then a paragraph gives "H1:Field Trip Guide|P:Buses leave at four.".
     */
    private static String order(Models.DocumentInspection ins) {
        return ins.readingOrder.stream().map(n -> n.tag + ":" + n.textPreview).collect(Collectors.joining("|"));
    }

    /**
     * Arguments alternate text and normalized top, so they must come in pairs. Each line's box
     * runs from left 0.1 to right 0.5, with index 3 set to top plus 0.025. For example, ("A",
     * "0.1") gives {0.1, 0.1, 0.5, 0.125}.
     */
    private static OcrPdfTagBuilder.OcrPageInput ocrPage(String... textAndTop) {
        OcrPdfTagBuilder.OcrPageInput p = new OcrPdfTagBuilder.OcrPageInput();
        p.page = 1;
        for (int i = 0; i < textAndTop.length; i += 2) {
            OcrPdfTagBuilder.OcrLine l = new OcrPdfTagBuilder.OcrLine();
            l.text = textAndTop[i];
            double top = Double.parseDouble(textAndTop[i + 1]);
            l.normBox = new double[]{0.1, top, 0.5, top + 0.025};
            p.lines.add(l);
        }
        return p;
    }

    @Test
    void vectorTaggingGivesHeadingAndParagraphsInOrder() throws Exception {
        File in = dir.resolve("plain.pdf").toFile();
        try (PDDocument d = new PDDocument()) {
            PDPage page = new PDPage();
            d.addPage(page);
            PDFont f = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            try (PDPageContentStream cs = new PDPageContentStream(d, page)) {
                cs.beginText();
                cs.setFont(f, 20);
                cs.newLineAtOffset(72, 700);
                cs.showText("Field Trip Guide");
                cs.endText();
                cs.beginText();
                cs.setFont(f, 11);
                cs.setLeading(14);
                cs.newLineAtOffset(72, 660);
                cs.showText("Meet at the main gate.");
                cs.newLine();
                cs.showText("Bring water.");
                cs.endText();
                cs.beginText();
                cs.setFont(f, 11);
                cs.newLineAtOffset(72, 610);
                cs.showText("Buses leave at four.");
                cs.endText();
                cs.addRect(72, 590, 400, 1);
                cs.fill();
            }
            d.save(in);
        }
        File out = dir.resolve("tagged.pdf").toFile();
        // "en-GB" and "Trip" come back as the language and title asserted below. The other
        // arguments are passed as given.
        OcrPdfTagBuilder.OcrTagResult r = VectorAutoTagger.autoTagDocument(in, out, "en-GB", "Trip", "ua1", "auto", null);
        assertEquals(3, r.elementsCreated);
        Models.DocumentInspection ins = PdfInspector.inspect(out);
        assertEquals("H1:Field Trip Guide|P:Meet at the main gate. Bring water.|P:Buses leave at four.", order(ins));
        assertEquals(0, ins.untaggedTotalCount);
        assertEquals("en-GB", ins.language);
        assertEquals("Trip", ins.title);
    }

    @Test
    void ocrTextOnAScanBecomesSearchableAndTagged() throws Exception {
        File scan = dir.resolve("scan.pdf").toFile();
        try (PDDocument d = new PDDocument()) {
            PDPage page = new PDPage();
            d.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(d, page)) {
                // A blank image stretched over the whole 612 by 792 page, so the page holds no
                // text until OCR lines are added.
                cs.drawImage(LosslessFactory.createFromImage(d, new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB)), 0, 0, 612, 792);
            }
            d.save(scan);
        }
        File out = dir.resolve("ocr.pdf").toFile();
        OcrPdfTagBuilder.OcrPageInput page = ocrPage("Permission slip", "0.1", "Return by Friday", "0.2");
        page.lines.get(0).normBox[3] = 0.14;
        OcrPdfTagBuilder.OcrTagResult r = OcrPdfTagBuilder.applyOcrAndBuildTags(scan, out, List.of(page), "en-US", null, "ua1", false);
        assertEquals(2, r.elementsCreated);
        assertEquals(1, r.pagesTagged);
        // A lower-case query finds "Friday" once, which shows the OCR text is searchable in the
        // output.
        assertEquals(1, PdfInspector.searchText(out, "friday", false, 10).totalMatches);
        Models.DocumentInspection ins = PdfInspector.inspect(out);
        assertEquals("H1:Permission slip|P:Return by Friday", order(ins));
        assertEquals(0, ins.untaggedTotalCount);
    }

    @Test
    void ocrKeepsTaggedPagesUnlessRebuildAll() throws Exception {
        File sample = dir.resolve("sample.pdf").toFile();
        SamplePdfFactory.createFlawedSampleSyllabus(sample);
        List<OcrPdfTagBuilder.OcrPageInput> pages = List.of(ocrPage("Scanned line", "0.1"));
        File kept = dir.resolve("kept.pdf").toFile();
        OcrPdfTagBuilder.OcrTagResult r = OcrPdfTagBuilder.applyOcrAndBuildTags(sample, kept, pages, "en-US", null, "ua1", false);
        assertEquals(0, r.elementsCreated);
        assertEquals(List.of("Page 1 is already tagged and was kept."), r.warnings);
        assertEquals(7, PdfInspector.inspect(kept).readingOrder.size());
        File rebuilt = dir.resolve("rebuilt.pdf").toFile();
        OcrPdfTagBuilder.applyOcrAndBuildTags(sample, rebuilt, pages, "en-US", null, "ua1", true);
        assertEquals("P:Scanned line", order(PdfInspector.inspect(rebuilt)));
    }
}
