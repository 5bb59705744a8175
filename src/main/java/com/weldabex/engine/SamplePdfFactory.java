/*
 * Writes a one-page course syllabus that carries the accessibility faults the engine finds and
 * fixes: no title, no /Lang, no DisplayDocTitle, no PDF/UA identifier; a tagged heading and
 * paragraphs; a data table whose TH cells have no /Scope; a Figure without Alt; a link
 * annotation; a text field without a tooltip (/TU) and outside any Form element; and a footer
 * and a rule left untagged.
 */
package com.weldabex.engine;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkInfo;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDObjectReference;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureElement;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureNode;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureTreeRoot;
import org.apache.pdfbox.pdmodel.documentinterchange.markedcontent.PDPropertyList;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

/**
 * Builds a one-page tagged PDF in one pass with PDFBox. Each tagged piece is drawn inside a
 * marked-content sequence whose MCID is the current size of a shared array, and its owning
 * structure element is then appended to that array, so index n names the parent of MCID n.
 * element() links new elements into the tree; begin() and text() draw and record ownership. After
 * drawing, the array and the link element become ParentTree entries 0 and 1, matching the page's
 * /StructParents and the annotation's /StructParent.
 */
public final class SamplePdfFactory {

    private SamplePdfFactory() {}

    /**
     * Missing parent directories of out are created first. Any IOException from drawing, image
     * encoding or saving reaches the caller, and the document is closed either way.
     */
    public static void createFlawedSampleSyllabus(File out) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.LETTER);
            doc.addPage(page);
            PDType1Font helv = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            PDType1Font bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);

            // A structure tree root and /MarkInfo /Marked true make the file present as tagged, so
            // the faults sit inside the tree rather than in its absence.
            PDStructureTreeRoot root = new PDStructureTreeRoot();
            doc.getDocumentCatalog().setStructureTreeRoot(root);
            PDMarkInfo markInfo = new PDMarkInfo();
            markInfo.setMarked(true);
            doc.getDocumentCatalog().setMarkInfo(markInfo);
            PDStructureElement document = element(root, "Document", page);
            // The page's ParentTree array. begin() hands out its size as the next MCID and then
            // appends the owner, so drawing order fixes the MCIDs: heading 0, paragraphs 1 and 2.
            COSArray mcidParents = new COSArray();
            PDStructureElement link;

            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                text(cs, element(document, "H1", page), mcidParents, bold, 20, 72, 720, "Introduction to Biology - Syllabus");
                text(cs, element(document, "P", page), mcidParents, helv, 11, 72, 690, "Instructor: Dr. A. Rivera, Room 204, Office hours Tuesday 2-4 pm.");
                text(cs, element(document, "P", page), mcidParents, helv, 11, 72, 672, "This course covers cells, genetics and ecosystems.");

                PDStructureElement table = element(document, "Table", page);
                String[][] cells = {{"Week", "Topic"}, {"1", "Cells"}, {"2", "Genetics"}};
                // Header-row cells become TH in bold and other rows TD. Cell (r, c) starts at x =
                // 72 + 120c, y = 640 - 18r, so row 2, column 1 sits at (192, 604). These six cells
                // take MCIDs 3 to 8.
                for (int r = 0; r < cells.length; r++) {
                    PDStructureElement row = element(table, "TR", page);
                    for (int c = 0; c < cells[r].length; c++) {
                        PDStructureElement cell = element(row, r == 0 ? "TH" : "TD", page);
                        text(cs, cell, mcidParents, r == 0 ? bold : helv, 11, 72 + c * 120, 640 - r * 18, cells[r][c]);
                    }
                }

                PDStructureElement figure = element(document, "Figure", page);
                BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < 40; x++) for (int y = 0; y < 40; y++) img.setRGB(x, y, (x + y) % 8 < 4 ? 0x2E7D32 : 0xFFFFFF);
                PDImageXObject image = LosslessFactory.createFromImage(doc, img);
                // The image gets MCID 9 under a Figure element that is given no /Alt; it is drawn
                // scaled to 80 by 80 points.
                begin(cs, figure, mcidParents);
                cs.drawImage(image, 72, 480, 80, 80);
                cs.endMarkedContent();

                PDStructureElement linkPara = element(document, "P", page);
                // Link is nested in its own P. Its text takes MCID 10, and the link annotation is
                // added to the same element further down.
                link = element(linkPara, "Link", page);
                text(cs, link, mcidParents, helv, 11, 72, 450, "Course website: https://example.org/bio101");

                text(cs, element(document, "P", page), mcidParents, helv, 11, 72, 420, "Student name:");

                // Left outside any marked content on purpose: the untagged footer and rule.
                cs.setStrokingColor(Color.GRAY);
                cs.moveTo(72, 80);
                cs.lineTo(540, 80);
                cs.stroke();
                cs.beginText();
                cs.setFont(helv, 9);
                cs.newLineAtOffset(72, 66);
                cs.showText("Draft syllabus - subject to change");
                cs.endText();

                PDAnnotationLink annot = new PDAnnotationLink();
                annot.setRectangle(new PDRectangle(72, 446, 230, 14));
                PDActionURI uri = new PDActionURI();
                uri.setURI("https://example.org/bio101");
                annot.setAction(uri);
                annot.setPage(page);
                // StructParent 1 must match the ParentTree key that maps to the link element
                // below.
                annot.setStructParent(1);
                page.getAnnotations().add(annot);
                // The OBJR dictionary with /Pg points from the Link element to the annotation.
                // addKid turns the element's /K into an array holding both MCID 10 and this
                // reference.
                PDObjectReference objr = new PDObjectReference();
                objr.setReferencedObject(annot);
                objr.getCOSObject().setItem(COSName.PG, page);
                addKid(link, objr.getCOSObject());

                // The default resources register Helvetica under the name Helv, which the default
                // appearance string selects. The field gets no /TU and its widget no
                // /StructParent, so it stays outside the structure tree.
                PDAcroForm form = new PDAcroForm(doc);
                doc.getDocumentCatalog().setAcroForm(form);
                PDResources dr = new PDResources();
                dr.put(COSName.HELV, helv);
                form.setDefaultResources(dr);
                form.setDefaultAppearance("/Helv 10 Tf 0 g");
                PDTextField field = new PDTextField(form);
                field.setPartialName("studentName");
                PDAnnotationWidget widget = field.getWidgets().get(0);
                widget.setRectangle(new PDRectangle(160, 414, 200, 18));
                widget.setPage(page);
                widget.setPrinted(true);
                page.getAnnotations().add(widget);
                form.getFields().add(field);
            }

            COSDictionary parentTree = new COSDictionary();
            COSArray nums = new COSArray();
            // ParentTree /Nums pairs key 0 with the MCID array and key 1 with the link element.
            // ParentTreeNextKey 2 is one past the highest key used.
            nums.add(COSInteger.get(0));
            nums.add(mcidParents);
            nums.add(COSInteger.get(1));
            nums.add(link);
            parentTree.setItem(COSName.NUMS, nums);
            root.getCOSObject().setItem(COSName.PARENT_TREE, parentTree);
            root.getCOSObject().setInt(COSName.PARENT_TREE_NEXT_KEY, 2);
            page.getCOSObject().setInt(COSName.STRUCT_PARENTS, 0);

            if (out.getAbsoluteFile().getParentFile() != null) out.getAbsoluteFile().getParentFile().mkdirs();
            doc.save(out);
        }
    }

    /**
     * Creates an element of the given type under parent, sets its /Pg and appends it to the
     * parent's kids, so kids keep creation order.
     */
    private static PDStructureElement element(PDStructureNode parent, String type, PDPage page) {
        PDStructureElement e = new PDStructureElement(type, parent);
        e.setPage(page);
        parent.appendKid(e);
        return e;
    }

    /**
     * Normalises /K to an array before adding. An absent /K becomes a new array, a single kid is
     * wrapped with it as the first entry, and an existing array is extended in place.
     */
    private static void addKid(PDStructureElement e, COSBase kid) {
        COSBase k = e.getCOSObject().getDictionaryObject(COSName.K);
        COSArray arr;
        if (k instanceof COSArray a) {
            arr = a;
        } else {
            arr = new COSArray();
            if (k != null) arr.add(k);
            e.getCOSObject().setItem(COSName.K, arr);
        }
        arr.add(kid);
    }

    /** Opens a marked-content sequence with the next MCID and records its owner element. */
    private static void begin(PDPageContentStream cs, PDStructureElement owner, COSArray mcidParents) throws IOException {
        // The MCID equals the number of owners recorded so far, so the first call on a page yields
        // 0 and ids stay dense.
        int mcid = mcidParents.size();
        COSDictionary props = new COSDictionary();
        props.setInt(COSName.MCID, mcid);
        // The marked-content tag is the element's structure type, with the MCID in an inline
        // property dictionary.
        cs.beginMarkedContent(COSName.getPDFName(owner.getStructureType()), PDPropertyList.create(props));
        addKid(owner, COSInteger.get(mcid));
        mcidParents.add(owner);
    }

    private static void text(PDPageContentStream cs, PDStructureElement owner, COSArray mcidParents,
                             PDType1Font font, float size, float x, float y, String s) throws IOException {
        begin(cs, owner, mcidParents);
        cs.beginText();
        cs.setFont(font, size);
        cs.newLineAtOffset(x, y);
        cs.showText(s);
        cs.endText();
        cs.endMarkedContent();
    }
}
