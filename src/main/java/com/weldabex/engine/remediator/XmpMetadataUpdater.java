/*
 * Creates or updates the catalog's XMP packet: dc:title (x-default) and the PDF/UA identifier
 * pdfuaid:part. Other properties of an existing packet are kept; a packet that cannot be parsed
 * is replaced by a new one.
 */
package com.weldabex.engine.remediator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class XmpMetadataUpdater {

    static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    static final String DC = "http://purl.org/dc/elements/1.1/";
    static final String PDFUAID = "http://www.aiim.org/pdfua/ns/id/";
    private static final String XMETA = "adobe:ns:meta/";

    private XmpMetadataUpdater() {}

    /**
     * @param writeTitle       replace dc:title with the given title
     * @param part             PDF/UA part written to pdfuaid:part
     * @param writePdfUaPart   write the PDF/UA identifier
     * @param keepExistingPart leave an identifier that the packet already has
     */
    public static void upsertMetadata(PDDocument doc, String title, boolean writeTitle, String part,
                                      boolean writePdfUaPart, boolean keepExistingPart) throws IOException {
        try {
            Document xml = readExisting(doc);
            // A missing or unparseable packet gives null, and so does a packet without rdf:RDF. In
            // each case a new x:xmpmeta/rdf:RDF skeleton is built below.
            Element rdf = xml != null ? first(xml.getDocumentElement(), RDF, "RDF") : null;
            if (rdf == null) {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setNamespaceAware(true);
                xml = f.newDocumentBuilder().newDocument();
                Element meta = xml.createElementNS(XMETA, "x:xmpmeta");
                xml.appendChild(meta);
                rdf = xml.createElementNS(RDF, "rdf:RDF");
                meta.appendChild(rdf);
            }
            // New properties go into the first rdf:Description, which is created when there is
            // none.
            Element desc = first(rdf, RDF, "Description");
            if (desc == null) {
                desc = xml.createElementNS(RDF, "rdf:Description");
                desc.setAttributeNS(RDF, "rdf:about", "");
                rdf.appendChild(desc);
            }

            if (writeTitle && title != null) {
                // Removal covers the whole rdf:RDF tree, so a title held in any Description is
                // replaced by exactly one in desc.
                removeAll(rdf, DC, "title");
                Element t = xml.createElementNS(DC, "dc:title");
                Element alt = xml.createElementNS(RDF, "rdf:Alt");
                Element li = xml.createElementNS(RDF, "rdf:li");
                // The title is written as the x-default entry of an rdf:Alt language alternative.
                li.setAttributeNS(XMLConstants.XML_NS_URI, "xml:lang", "x-default");
                li.setTextContent(title);
                alt.appendChild(li);
                t.appendChild(alt);
                desc.appendChild(t);
            }

            if (writePdfUaPart && part != null) {
                // The identifier counts as present whether it is written as a pdfuaid:part element
                // or as an attribute on any Description.
                boolean hasPart = rdf.getElementsByTagNameNS(PDFUAID, "part").getLength() > 0
                        || hasPartAttribute(rdf);
                // The existing identifier is kept only when keepExistingPart is set and one is
                // present. Otherwise both forms are removed everywhere and a single element is
                // written.
                if (!(keepExistingPart && hasPart)) {
                    removeAll(rdf, PDFUAID, "part");
                    NodeList descs = rdf.getElementsByTagNameNS(RDF, "Description");
                    for (int i = 0; i < descs.getLength(); i++) {
                        ((Element) descs.item(i)).removeAttributeNS(PDFUAID, "part");
                    }
                    Element p = xml.createElementNS(PDFUAID, "pdfuaid:part");
                    p.setTextContent(part);
                    desc.appendChild(p);
                }
            }

            // Only the root element is serialised, without an XML declaration, so the bytes can
            // sit between the xpacket processing instructions added below.
            Transformer tr = TransformerFactory.newInstance().newTransformer();
            tr.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            tr.transform(new DOMSource(xml.getDocumentElement()), new StreamResult(body));
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            packet.write("<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n".getBytes(StandardCharsets.UTF_8));
            packet.write(body.toByteArray());
            packet.write("\n<?xpacket end=\"w\"?>".getBytes(StandardCharsets.UTF_8));

            // A new metadata stream is built from the packet and set on the catalog in place of
            // any earlier one.
            PDMetadata md = new PDMetadata(doc);
            md.importXMPMetadata(packet.toByteArray());
            doc.getDocumentCatalog().setMetadata(md);
        } catch (IOException e) {
            // I/O errors pass through unchanged. Parser, transformer and DOM errors are wrapped as
            // IOException with their message.
            throw e;
        } catch (Exception e) {
            throw new IOException("Could not write XMP metadata: " + e.getMessage(), e);
        }
    }

    private static Document readExisting(PDDocument doc) {
        PDMetadata md = doc.getDocumentCatalog().getMetadata();
        if (md == null) return null;
        // Any failure, whether reading, a parse error or a DOCTYPE rejected by the feature set
        // below, makes this return null, and the caller then builds a new packet.
        try (InputStream in = md.exportXMPMetadata()) {
            byte[] bytes = in.readAllBytes();
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder b = f.newDocumentBuilder();
            return b.parse(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean hasPartAttribute(Element rdf) {
        NodeList descs = rdf.getElementsByTagNameNS(RDF, "Description");
        for (int i = 0; i < descs.getLength(); i++) {
            if (((Element) descs.item(i)).hasAttributeNS(PDFUAID, "part")) return true;
        }
        return false;
    }

    private static Element first(Element scope, String ns, String local) {
        if (scope == null) return null;
        // The scope itself is checked first because getElementsByTagNameNS searches descendants
        // only.
        if (ns.equals(scope.getNamespaceURI()) && local.equals(scope.getLocalName())) return scope;
        NodeList nl = scope.getElementsByTagNameNS(ns, local);
        return nl.getLength() > 0 ? (Element) nl.item(0) : null;
    }

    private static void removeAll(Element scope, String ns, String local) {
        NodeList nl = scope.getElementsByTagNameNS(ns, local);
        // The NodeList is live and shrinks as nodes are removed, so walking it from the end keeps
        // the unvisited indexes valid.
        for (int i = nl.getLength() - 1; i >= 0; i--) {
            nl.item(i).getParentNode().removeChild(nl.item(i));
        }
    }
}
