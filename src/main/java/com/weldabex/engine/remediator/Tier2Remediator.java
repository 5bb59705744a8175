/*
 * Each public file-to-file operation loads a tagged PDF with PDFBox, edits its logical structure
 * tree or its content streams, and saves the result to a separate output file. Structure nodes are
 * addressed by dot-separated child indices counted only over structure-element kids, so "0.2" is
 * the third element child of the first top-level element, and "root" names the StructTreeRoot.
 * Operations that move, absorb or detach elements keep the ParentTree, the IDTree and table
 * /Headers consistent through shared helpers, and several end with a pass that rebuilds the IDTree
 * and drops header references that no longer name a TH in the same table. Artifact conversions
 * rewrite BDC operators to /Artifact BMC in page and form streams, and they throw before saving if
 * any required MCID was left unconverted.
 */
package com.weldabex.engine.remediator;

import com.weldabex.engine.inspector.PdfInspector;
import com.weldabex.engine.model.Models;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDNumberTreeNode;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkedContentReference;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureElement;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureNode;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureTreeRoot;
import org.apache.pdfbox.pdmodel.documentinterchange.markedcontent.PDPropertyList;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.viewerpreferences.PDViewerPreferences;

/**
 * Tier 2: Structure-Aware Remediator.
 * Edits reading order, tag semantics, tables, figures, form fields and metadata of a tagged PDF.
 */
public final class Tier2Remediator {

    /**
     * Resolves a structure element from a dot-delimited child-index path.
     */
    public static PDStructureElement findNodeByPath(PDStructureTreeRoot root, String nodePath) {
        // Returns null instead of throwing for every kind of bad input. Each segment indexes the
        // element-only children of the current node, so marked-content kids never shift indices:
        // for kids [MCID 0, P, Table], the path "1" selects the Table. A blank path yields null,
        // not the root; callers that want the root go through findParentNode.
        if (root == null || nodePath == null || nodePath.isBlank()) return null;
        // String.split drops trailing empty strings, so "1." resolves like "1", while a leading or
        // doubled dot (".1", "1..2") produces an empty segment that fails parsing and gives null.
        String[] parts = nodePath.trim().split("\\.");
        PDStructureNode current = root;
        for (String part : parts) {
            int targetIdx;
            try {
                targetIdx = Integer.parseInt(part);
            } catch (NumberFormatException e) {
                // A non-numeric segment ends the lookup with null rather than an exception, so
                // callers see "not found" for malformed ids.
                return null;
            }
            List<PDStructureElement> childElems = getChildElements(current);
            // Negative segments such as "-1" parse as integers and are rejected here together with
            // indices past the last element child.
            if (targetIdx < 0 || targetIdx >= childElems.size()) {
                return null;
            }
            current = childElems.get(targetIdx);
        }
        // Only reached with the root still current when the path split into no segments, for
        // example ".", and that case is turned into null.
        return (current instanceof PDStructureElement) ? (PDStructureElement) current : null;
    }

    /**
     * A null, blank or "root" id selects the tree root itself; any other id is treated as a
     * child-index path, so the top-level children of the root have ids "0", "1" and so on.
     */
    public static PDStructureNode findParentNode(PDStructureTreeRoot root, String parentId) {
        if (root == null) return null;
        if (parentId == null || parentId.isBlank() || "root".equals(parentId)) {
            return root;
        }
        return findNodeByPath(root, parentId);
    }

    /**
     * Keeps only PDStructureElement kids and skips MCIDs, marked-content references and object
     * references; this filtered list defines the index space that every path and reorder id is
     * counted in.
     */
    private static List<PDStructureElement> getChildElements(PDStructureNode node) {
        List<PDStructureElement> out = new ArrayList<>();
        List<Object> kids = node.getKids();
        if (kids != null) {
            for (Object kid : kids) {
                if (kid instanceof PDStructureElement) {
                    out.add((PDStructureElement) kid);
                }
            }
        }
        return out;
    }

    /**
     * Rewrites the parent node's /K array to match requested reading order preserving any
     * marked-content references at unspecified indices.
     */
    public static int reorderChildren(File inputPdf, File outputPdf, String parentId, List<String> orderedChildIds) throws IOException {
        // An empty request returns 0 before the input is loaded, so no output file is written.
        if (orderedChildIds == null || orderedChildIds.isEmpty()) {
            return 0;
        }

        int moved = 0;
        try (PDDocument doc = Loader.loadPDF(inputPdf)) {
            PDStructureTreeRoot root = doc.getDocumentCatalog().getStructureTreeRoot();
            if (root == null) {
                throw new IOException("Document has no StructTreeRoot.");
            }

            PDStructureNode parent = findParentNode(root, parentId);
            if (parent == null) {
                throw new IOException("Parent structure node not found: " + parentId);
            }

            List<PDStructureElement> existingElems = getChildElements(parent);
            // With zero or one element child there is nothing to permute; the method returns
            // before saving, so the output file is not written in this case either.
            if (existingElems.size() <= 1) {
                return 0; // Nothing to reorder.
            }

            // Child ids are rebuilt with the same convention as findNodeByPath, so child i of
            // "2.1" is "2.1.i" and child i of the root is plain "i"; the caller must pass ids in
            // exactly this form.
            String prefix = ("root".equals(parentId) || parentId == null || parentId.isBlank())
                    ? "" : (parentId + ".");
            Map<String, PDStructureElement> idToElem = new LinkedHashMap<>();
            for (int i = 0; i < existingElems.size(); i++) {
                idToElem.put(prefix + i, existingElems.get(i));
            }

            List<PDStructureElement> requestedOrder = new ArrayList<>();
            // An identity set keeps each element once even if its id is repeated in the request;
            // ids that match no child are dropped without error.
            Set<PDStructureElement> requestedSet = Collections.newSetFromMap(new IdentityHashMap<>());
            for (String cid : orderedChildIds) {
                PDStructureElement se = idToElem.get(cid);
                if (se != null && requestedSet.add(se)) {
                    requestedOrder.add(se);
                }
            }

            // Requested elements fill, in requested order, the slots those same elements occupied;
            // unrequested elements keep their positions. Example with root children [A,B,C,D] and
            // request ["3","1"]: requestedOrder is [D,B], B's slot 1 gets D and D's slot 3 gets B,
            // giving [A,D,C,B].
            List<PDStructureElement> newOrder = new ArrayList<>(existingElems.size());
            int reqCursor = 0;
            for (PDStructureElement existing : existingElems) {
                if (!requestedSet.contains(existing) || reqCursor >= requestedOrder.size()) {
                    newOrder.add(existing);
                } else {
                    newOrder.add(requestedOrder.get(reqCursor++));
                }
            }

            // The permuted elements are written back into /K while leaving every non-element kid
            // at its original array position.
            COSDictionary parentDict = parent.getCOSObject();
            COSBase kBase = parentDict.getDictionaryObject(COSName.K);
            COSArray newK = new COSArray();

            if (kBase instanceof COSArray) {
                COSArray oldK = (COSArray) kBase;
                int elemCursor = 0;
                for (int i = 0; i < oldK.size(); i++) {
                    COSBase rawItem = oldK.get(i);
                    // Indirect references are resolved only to classify the item; the raw item is
                    // what gets copied back, so references stay references.
                    COSBase resolved = rawItem instanceof COSObject ? ((COSObject) rawItem).getObject() : rawItem;
                    boolean isStructElem = (resolved instanceof COSDictionary)
                            && (COSName.STRUCT_ELEM.equals(((COSDictionary) resolved).getCOSName(COSName.TYPE))
                                || ((COSDictionary) resolved).containsKey(COSName.S));
                    // Each slot that held a structure element, recognised by /Type StructElem or
                    // an /S entry, receives the next element of the new order; MCID integers, MCR
                    // and OBJR dictionaries are copied unchanged.
                    if (isStructElem && elemCursor < newOrder.size()) {
                        newK.add(newOrder.get(elemCursor++).getCOSObject());
                    } else {
                        newK.add(rawItem); // Preserve MCID nums or OBJR items exactly.
                    }
                }
                // Appends any elements left over once the raw array has no more element slots, so
                // none is lost when the raw classification counts fewer elements than
                // getChildElements did.
                while (elemCursor < newOrder.size()) {
                    newK.add(newOrder.get(elemCursor++).getCOSObject());
                }
            } else {
                // Direct single struct element child or empty
                for (PDStructureElement se : newOrder) {
                    newK.add(se.getCOSObject());
                }
            }

            // The parent stays the same, so the children's /P entries remain valid and only the /K
            // array is replaced.
            parentDict.setItem(COSName.K, newK);
            // The return value is the total number of element children written, not the number
            // that changed position: swapping two of four children returns 4.
            moved = newOrder.size();
            // Creates missing parent directories of the output file before saving; the same step
            // precedes every save in this class.
            if (outputPdf.getParentFile() != null) outputPdf.getParentFile().mkdirs();
            doc.save(outputPdf);
        }
        return moved;
    }

    /**
     * Batch update of table cell attributes: tag (TH↔TD), scope, row/column span, element ID, or headers.
     */
    public static int updateTableCells(File inputPdf, File outputPdf, List<Models.TableCellUpdate> updates) throws IOException {
        // An empty batch returns 0 without loading or writing anything.
        if (updates == null || updates.isEmpty()) {
            return 0;
        }

        int applied = 0;
        try (PDDocument doc = Loader.loadPDF(inputPdf)) {
            PDStructureTreeRoot root = doc.getDocumentCatalog().getStructureTreeRoot();
            if (root == null) {
                throw new IOException("Document has no StructTreeRoot.");
            }

            // The role map is read once and used for every tag comparison below, so custom tags
            // mapped to TH, TD or Table are recognised like the standard ones.
            Map<String, String> roleMap = PdfInspector.readRoleMap(root);

            // All cell paths are resolved against the tree before any mutation; null updates,
            // blank ids and unresolvable paths are skipped silently, so only resolved updates are
            // applied or counted.
            List<ResolvedTableCellUpdate> resolvedUpdates = new ArrayList<>();
            for (Models.TableCellUpdate u : updates) {
                if (u == null || u.cellId == null || u.cellId.isBlank()) continue;
                PDStructureElement cell = findNodeByPath(root, u.cellId.trim());
                if (cell == null) continue;
                resolvedUpdates.add(new ResolvedTableCellUpdate(cell, u));
            }

            // PHASE 1: Mutate tag/scope/spans/id on all changed cells
            for (ResolvedTableCellUpdate item : resolvedUpdates) {
                PDStructureElement cell = item.elem;
                Models.TableCellUpdate u = item.update;

                // The cell's tag is captured before it is rewritten, so a cell being demoted can
                // still be recognised as a former TH.
                String mappedTag = PdfInspector.resolveMappedTag(cell.getStructureType(), roleMap);
                boolean wasTh = "TH".equals(mappedTag);

                // Any requested tag other than TH, compared case-insensitively and including null,
                // turns the cell into TD.
                String targetTag = "TH".equalsIgnoreCase(u.tag) ? "TH" : "TD";
                // The standard tag is written directly (not a custom role-mapped name), with the
                // namespace handling shared with the retag operations.
                applyStructureTypeWithPdf2Namespace(doc, root, cell, targetTag);

                if ("TH".equals(targetTag)) {
                    // The literal scope "NONE" removes the attribute; any other value, including
                    // null, is normalised, so a TH update that leaves scope null still writes
                    // /Scope /Column.
                    if (u.scope != null && "NONE".equalsIgnoreCase(u.scope.trim())) {
                        removeTableAttributeKey(cell, COSName.getPDFName("Scope"));
                    } else {
                        String scope = normalizeScope(u.scope);
                        setTableScopeAttribute(cell, scope);
                    }
                } else {
                    // Switching to TD clears the header-only Scope attribute.
                    removeTableAttributeKey(cell, COSName.getPDFName("Scope"));
                    // Demoting a TH with no explicit elementId drops its /ID; the final sync then
                    // removes that ID from the IDTree and prunes /Headers entries that pointed to
                    // it.
                    if (wasTh && (u.elementId == null || u.elementId.isBlank())) {
                        // Remove the /ID when demoting to TD if user didn't explicitly set it.
                        cell.getCOSObject().removeItem(COSName.ID);
                    }
                }

                // Apply generic spans if present
                if (u.rowSpan != null) {
                    // Spans are only touched when the request carries a value; a value of 1 or
                    // less removes the key because a single-cell span needs no attribute.
                    setTableSpanAttribute(cell, COSName.getPDFName("RowSpan"), u.rowSpan);
                }
                if (u.colSpan != null) {
                    setTableSpanAttribute(cell, COSName.getPDFName("ColSpan"), u.colSpan);
                }

                // Apply elementId if explicitly specified (blank removes it; set only on TH targets)
                if (u.elementId != null) {
                    String trimmedId = u.elementId.trim();
                    if (trimmedId.isEmpty()) {
                        cell.getCOSObject().removeItem(COSName.ID);
                    } else if ("TH".equals(targetTag)) {
                        cell.setElementIdentifier(trimmedId);
                    }
                }
                // Counts every resolved update, even one whose values already matched the
                // document.
                applied++;
            }

            // PHASE 2: Build reachable ID -> COSDictionary map
            Map<PdfInspector.ByteKey, COSDictionary> usedIds = collectReachableElementByteKeyMap(root);

            // PHASE 3: Synchronize /Headers
            for (ResolvedTableCellUpdate item : resolvedUpdates) {
                // The ID map used here was built after phase 1, so it reflects IDs just set or
                // removed; it is shared by all iterations and grows as header IDs are allocated,
                // so two cells naming the same TH end up referencing one ID.
                PDStructureElement cell = item.elem;
                Models.TableCellUpdate u = item.update;

                // Both lists null leaves /Headers as it is; an empty, non-null list falls through
                // and ends up removing the attribute.
                if (u.headerCellIds == null && u.headers == null) {
                    continue; // Header relationships untouched
                }

                // Null when the cell has no Table ancestor; every candidate is then skipped below
                // and the cell's /Headers is removed.
                COSDictionary cellTableDict = findEnclosingTableDict(cell.getCOSObject(), roleMap);
                // Preserves request order while dropping duplicate header keys.
                LinkedHashSet<PdfInspector.ByteKey> resolvedHeaderKeys = new LinkedHashSet<>();

                // When both lists are present, headerCellIds wins and the legacy string list is
                // ignored.
                if (u.headerCellIds != null) {
                    for (String rawThCellId : u.headerCellIds) {
                        if (rawThCellId == null || rawThCellId.isBlank()) continue;
                        String thCellId = rawThCellId.trim();

                        PDStructureElement thElem = findNodeByPath(root, thCellId);
                        // Unresolvable paths and the cell referencing itself are skipped.
                        if (thElem == null || thElem.getCOSObject() == cell.getCOSObject()) continue;
                        // The enclosing tables are compared by identity, so a header is accepted
                        // only from the very same Table element as the cell, nearest-table wise.
                        if (cellTableDict == null || findEnclosingTableDict(thElem.getCOSObject(), roleMap) != cellTableDict) {
                            continue; // Prevent dangling cross-table references
                        }

                        String thMapped = PdfInspector.resolveMappedTag(thElem.getStructureType(), roleMap);
                        // The candidate must already be TH after phase 1, so a cell promoted in
                        // the same batch can serve as a header for another cell.
                        if (!"TH".equals(thMapped)) continue;

                        // May assign a fresh /ID to the TH when it has none or shares its ID with
                        // another element; the returned key is what gets written into /Headers.
                        PdfInspector.ByteKey thKey = ensureUniqueHeaderElementByteKey(thElem, thCellId, usedIds);
                        resolvedHeaderKeys.add(thKey);
                    }
                } else {
                    // Legacy string-headers fallback path
                    for (String rawHdrId : u.headers) {
                        if (rawHdrId == null || rawHdrId.isEmpty()) continue;
                        // Legacy entries are raw ID strings matched against reachable element IDs,
                        // first as the bytes COSString produces for the string and then as plain
                        // UTF-8 bytes, so an ID stored in either form is found; the form that
                        // matched is the one written back.
                        PdfInspector.ByteKey candidateKey = new PdfInspector.ByteKey(new COSString(rawHdrId).getBytes());
                        COSDictionary targetDict = usedIds.get(candidateKey);
                        if (targetDict == null) {
                            PdfInspector.ByteKey utf8Key = new PdfInspector.ByteKey(rawHdrId.getBytes(StandardCharsets.UTF_8));
                            targetDict = usedIds.get(utf8Key);
                            if (targetDict != null) {
                                candidateKey = utf8Key;
                            }
                        }

                        // The same self, same-table and TH checks as above apply, but no ID is
                        // allocated since the target was found through its existing ID.
                        if (targetDict == null || targetDict == cell.getCOSObject()) continue;
                        if (cellTableDict == null || findEnclosingTableDict(targetDict, roleMap) != cellTableDict) {
                            continue; // Prevent dangling cross-table reference
                        }

                        // A target without /S is resolved from an empty tag, which does not map to
                        // TH, so it is skipped.
                        String targetS = targetDict.getNameAsString(COSName.S);
                        String targetMapped = PdfInspector.resolveMappedTag(targetS != null ? targetS : "", roleMap);
                        if ("TH".equals(targetMapped)) {
                            resolvedHeaderKeys.add(candidateKey);
                        }
                    }
                }
                // An empty resolved set removes /Headers; otherwise the list replaces any previous
                // one in request order.
                setTableHeadersByteKeysAttribute(cell, new ArrayList<>(resolvedHeaderKeys));
            }

            // PHASE 4: Final cleanup & IDTree re-write
            pruneDanglingTableHeadersAndSyncIdTree(root, roleMap);

            // Encrypted input is written out unencrypted: this PDFBox flag makes save drop the
            // security handler. The same step appears before every save that follows.
            if (doc.isEncrypted()) {
                doc.setAllSecurityToBeRemoved(true);
            }

            if (outputPdf.getParentFile() != null) outputPdf.getParentFile().mkdirs();
            doc.save(outputPdf);
        }
        return applied;
    }

    /**
     * Pairs a resolved element with its request so phases 1 and 3 walk the same list without
     * resolving paths a second time.
     */
    private static final class ResolvedTableCellUpdate {
        final PDStructureElement elem;
        final Models.TableCellUpdate update;

        ResolvedTableCellUpdate(PDStructureElement elem, Models.TableCellUpdate update) {
            this.elem = elem;
            this.update = update;
        }
    }

    /**
     * Maps "row" and "both" case-insensitively after trimming, for example " ROW " to "Row"; null,
     * "column", "col" and any unrecognised value all become "Column".
     */
    private static String normalizeScope(String scope) {
        if (scope == null) return "Column";
        switch (scope.trim().toLowerCase(Locale.ROOT)) {
            case "row": return "Row";
            case "both": return "Both";
            case "column":
            case "col":
            default: return "Column";
        }
    }

    /**
     * /A may be a single attribute dictionary, an array of them, or absent. A dictionary owned by
     * Table is reused; a dictionary with another owner is moved into a new array followed by a
     * fresh Table dictionary; an array is searched for its first Table owner and extended if none
     * exists; an absent /A gets a new Table dictionary.
     */
    private static COSDictionary getOrCreateTableAttrDict(PDStructureElement cell) {
        COSDictionary dict = cell.getCOSObject();
        COSBase aBase = dict.getDictionaryObject(COSName.A);
        COSDictionary tableAttr = null;

        if (aBase instanceof COSDictionary) {
            COSDictionary d = (COSDictionary) aBase;
            // Owner matching uses the /O name's string form, so only the exact owner "Table"
            // qualifies.
            if ("Table".equals(d.getNameAsString(COSName.O))) {
                tableAttr = d;
            } else {
                COSArray arr = new COSArray();
                arr.add(d);
                tableAttr = new COSDictionary();
                tableAttr.setName(COSName.O, "Table");
                arr.add(tableAttr);
                dict.setItem(COSName.A, arr);
            }
        } else if (aBase instanceof COSArray) {
            COSArray arr = (COSArray) aBase;
            for (int i = 0; i < arr.size(); i++) {
                COSBase item = arr.getObject(i);
                if (item instanceof COSDictionary && "Table".equals(((COSDictionary) item).getNameAsString(COSName.O))) {
                    tableAttr = (COSDictionary) item;
                    break;
                }
            }
            // No Table-owned entry existed in the array, so a new one is appended after the
            // existing attribute dictionaries.
            if (tableAttr == null) {
                tableAttr = new COSDictionary();
                tableAttr.setName(COSName.O, "Table");
                arr.add(tableAttr);
            }
        } else {
            tableAttr = new COSDictionary();
            tableAttr.setName(COSName.O, "Table");
            dict.setItem(COSName.A, tableAttr);
        }
        // The returned dictionary is the live object stored under /A, so callers' setName and
        // setInt calls write straight into the element.
        return tableAttr;
    }

    /**
     * Scope is written as a PDF name such as /Row, /Column or /Both on the cell's Table attribute
     * dictionary.
     */
    private static void setTableScopeAttribute(PDStructureElement cell, String scope) {
        COSDictionary tableAttr = getOrCreateTableAttrDict(cell);
        tableAttr.setName(COSName.getPDFName("Scope"), scope);
    }

    /**
     * Values above 1 are written; 1, 0 and negative values remove the key. Example: rowSpan 3
     * writes /RowSpan 3, rowSpan 1 removes /RowSpan.
     */
    private static void setTableSpanAttribute(PDStructureElement cell, COSName spanKey, int spanVal) {
        if (spanVal > 1) {
            COSDictionary tableAttr = getOrCreateTableAttrDict(cell);
            tableAttr.setInt(spanKey, spanVal);
        } else {
            removeTableAttributeKey(cell, spanKey);
        }
    }

    /**
     * Writes each header ID as a byte string built from the stored key bytes, so IDs round-trip
     * exactly whatever their encoding; null and empty keys are skipped, and a list that ends up
     * empty removes /Headers instead of writing an empty array.
     */
    private static void setTableHeadersByteKeysAttribute(PDStructureElement cell, List<PdfInspector.ByteKey> headerKeys) {
        COSName headersKey = COSName.getPDFName("Headers");
        if (headerKeys == null || headerKeys.isEmpty()) {
            removeTableAttributeKey(cell, headersKey);
            return;
        }

        COSArray arr = new COSArray();
        for (PdfInspector.ByteKey hk : headerKeys) {
            if (hk != null && !hk.isEmpty()) {
                arr.add(new COSString(hk.bytes));
            }
        }

        if (arr.size() == 0) {
            removeTableAttributeKey(cell, headersKey);
            return;
        }

        COSDictionary tableAttr = getOrCreateTableAttrDict(cell);
        tableAttr.setItem(headersKey, arr);
    }

    /**
     * Starts from the element's /P, not the element itself, so a Table never reports itself as its
     * own enclosing table, and returns the nearest ancestor whose tag resolves to Table. The
     * identity set stops the walk on a cyclic /P chain; reaching a dictionary without /P, such as
     * the tree root, gives null.
     */
    private static COSDictionary findEnclosingTableDict(COSDictionary elemDict, Map<String, String> roleMap) {
        COSDictionary cur = elemDict != null ? elemDict.getCOSDictionary(COSName.P) : null;
        Set<COSDictionary> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        while (cur != null && seen.add(cur)) {
            String rawS = cur.getNameAsString(COSName.S);
            if (rawS != null && "Table".equals(PdfInspector.resolveMappedTag(rawS, roleMap))) {
                return cur;
            }
            cur = cur.getCOSDictionary(COSName.P);
        }
        return null;
    }

    /**
     * Only elements reachable from the root's kids are collected, so detached elements and entries
     * present only in the old IDTree are not counted as taken.
     */
    private static Map<PdfInspector.ByteKey, COSDictionary> collectReachableElementByteKeyMap(PDStructureTreeRoot root) {
        Map<PdfInspector.ByteKey, COSDictionary> out = new LinkedHashMap<>();
        if (root == null) return out;
        Set<COSDictionary> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        collectReachableElementByteKeysWalk(root.getKids(), seen, out);
        return out;
    }

    /**
     * Depth-first, pre-order walk; an element dictionary reached twice through shared references
     * is processed once, and when two elements carry the same ID the first one met in this order
     * keeps it.
     */
    private static void collectReachableElementByteKeysWalk(
            List<Object> kids,
            Set<COSDictionary> seen,
            Map<PdfInspector.ByteKey, COSDictionary> out) {
        if (kids == null) return;
        for (Object kid : kids) {
            if (!(kid instanceof PDStructureElement)) continue;
            PDStructureElement elem = (PDStructureElement) kid;
            COSDictionary dict = elem.getCOSObject();
            if (!seen.add(dict)) continue;
            PdfInspector.ByteKey key = PdfInspector.extractElementIdBytes(elem);
            if (!key.isEmpty()) {
                // Preserve the first occurrence to handle duplication deterministically
                out.putIfAbsent(key, dict);
            }
            collectReachableElementByteKeysWalk(elem.getKids(), seen, out);
        }
    }

    private static PdfInspector.ByteKey ensureUniqueHeaderElementByteKey(
            PDStructureElement thElem,
            String thCellId,
            Map<PdfInspector.ByteKey, COSDictionary> usedIds) {
        COSDictionary thDict = thElem.getCOSObject();
        PdfInspector.ByteKey existing = PdfInspector.extractElementIdBytes(thElem);
        
        // Return existing key if unique or already owned by this dict
        if (!existing.isEmpty()) {
            COSDictionary owner = usedIds.get(existing);
            if (owner == null || owner == thDict) {
                usedIds.put(existing, thDict);
                thDict.setItem(COSName.ID, new COSString(existing.bytes));
                return existing;
            }
        }

        // Allocate collision-free stable slug fallback
        String base = "lekt-th-" + thCellId.replaceAll("[^0-9A-Za-z_-]", "-");
        // Characters outside letters, digits, underscore and hyphen were replaced, so the slug
        // encodes as plain ASCII below.
        String candidate = base;
        PdfInspector.ByteKey candKey = new PdfInspector.ByteKey(candidate.getBytes(StandardCharsets.US_ASCII));
        int suffix = 2;
        // A key already owned by this same TH is accepted, so repeating the call for one TH
        // returns the same slug.
        while (usedIds.containsKey(candKey) && usedIds.get(candKey) != thDict) {
            candidate = base + "-" + suffix++;
            candKey = new PdfInspector.ByteKey(candidate.getBytes(StandardCharsets.US_ASCII));
        }
        thDict.setItem(COSName.ID, new COSString(candKey.bytes));
        // Registering the new key makes later cells in the batch see it as taken or reuse it for
        // the same TH.
        usedIds.put(candKey, thDict);
        return candKey;
    }

    /**
     * An element paired with the dictionary of its nearest enclosing Table as seen during the
     * walk, or null outside any table.
     */
    private static final class ScopedElemRef {
        final PDStructureElement elem;
        final COSDictionary enclosingTableDict;

        ScopedElemRef(PDStructureElement elem, COSDictionary enclosingTableDict) {
            this.elem = elem;
            this.enclosingTableDict = enclosingTableDict;
        }
    }

    /**
     * Synchronizes IDTree mapping and prunes dangling/cross-table header references.
     */
    public static void pruneDanglingTableHeadersAndSyncIdTree(
            PDStructureTreeRoot root,
            Map<String, String> roleMap) {
        // A null role map is read from the root here, so callers that do not keep one can pass
        // null.
        if (root == null) return;
        Map<String, String> effRoleMap = roleMap != null ? roleMap : PdfInspector.readRoleMap(root);

        // Collects every reachable element once, in pre-order, together with its enclosing table.
        List<ScopedElemRef> reachable = new ArrayList<>();
        Set<COSDictionary> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        collectScopedElemListWalk(root.getKids(), effRoleMap, null, seen, reachable);

        // The TreeMap keeps IDs in the natural ordering of ByteKey, which is the order they are
        // written into the flat /Names array at the end.
        TreeMap<PdfInspector.ByteKey, COSDictionary> idTreeEntries = new TreeMap<>();
        Map<COSDictionary, Set<PdfInspector.ByteKey>> validThKeysByTable = new IdentityHashMap<>();
        // An existing IDTree forces the sync even when no element has an ID, so a stale tree is
        // removed at the end.
        boolean sawAnyIdOrHeaders = root.getCOSObject().containsKey(COSName.ID_TREE);

        for (ScopedElemRef ref : reachable) {
            PDStructureElement elem = ref.elem;
            COSDictionary dict = elem.getCOSObject();

            PdfInspector.ByteKey key = PdfInspector.extractElementIdBytes(elem);
            if (!key.isEmpty()) {
                sawAnyIdOrHeaders = true;
                // A second element with an already taken ID is renamed by appending "-2", "-3" and
                // so on. Example: two elements with ID "h1" keep "h1" on the first and get "h1-2"
                // on the second, or "h1-3" if "h1-2" is also used; its /ID is rewritten to match.
                if (idTreeEntries.containsKey(key) && idTreeEntries.get(key) != dict) {
                    // Deduplicate IDTree name key (extreme edge case path)
                    int n = 2;
                    PdfInspector.ByteKey dedup = appendAsciiSuffix(key, "-" + n);
                    while (idTreeEntries.containsKey(dedup)) {
                        n++;
                        dedup = appendAsciiSuffix(key, "-" + n);
                    }
                    key = dedup;
                    dict.setItem(COSName.ID, new COSString(key.bytes));
                }
                idTreeEntries.put(key, dict);

                String mapped = PdfInspector.resolveMappedTag(elem.getStructureType(), effRoleMap);
                // Only TH elements that have an ID and lie inside a table contribute valid header
                // keys for that table.
                if ("TH".equals(mapped) && ref.enclosingTableDict != null) {
                    validThKeysByTable.computeIfAbsent(ref.enclosingTableDict, k -> new HashSet<>()).add(key);
                }
            }
            // An element with /Headers but no ID still triggers the sync, so its dangling
            // references get pruned.
            if (!PdfInspector.extractTableHeaderByteKeys(elem).isEmpty()) {
                sawAnyIdOrHeaders = true;
            }
        }

        // Without IDs, headers or an IDTree nothing is written, not even an empty IDTree.
        if (!sawAnyIdOrHeaders) {
            return; // No IDs, headers or existing IDTree to synchronize
        }

        // Second pass: keeps a header key only if it names a TH with an ID in the cell's own table
        // and is not the cell's own ID. Example: a cell in table T with Headers [a,b,c], where a
        // is a TH of T, b a TH of another table and c the cell's own ID, ends with [a].
        for (ScopedElemRef ref : reachable) {
            PDStructureElement elem = ref.elem;
            List<PdfInspector.ByteKey> curHeaders = PdfInspector.extractTableHeaderByteKeys(elem);
            if (curHeaders.isEmpty()) continue;

            // Cells outside any table get an empty set, so all of their /Headers entries are
            // pruned.
            Set<PdfInspector.ByteKey> tableThKeys = ref.enclosingTableDict != null
                    ? validThKeysByTable.getOrDefault(ref.enclosingTableDict, Collections.emptySet())
                    : Collections.emptySet();

            PdfInspector.ByteKey ownKey = PdfInspector.extractElementIdBytes(elem);
            List<PdfInspector.ByteKey> validKept = new ArrayList<>(curHeaders.size());
            
            for (PdfInspector.ByteKey hk : curHeaders) {
                // Prune references outside of current table structure or self-references
                if (!tableThKeys.contains(hk) || hk.equals(ownKey)) {
                    continue;
                }
                validKept.add(hk);
            }

            // The attribute is rewritten only when something was dropped, so untouched cells keep
            // their original arrays.
            if (validKept.size() != curHeaders.size()) {
                setTableHeadersByteKeysAttribute(elem, validKept);
            }
        }

        // Re-write structural IDTree schema index
        if (idTreeEntries.isEmpty()) {
            // No ID survived, so any previous IDTree is removed from the root.
            root.getCOSObject().removeItem(COSName.ID_TREE);
        } else {
            // The IDTree is rebuilt as a single flat node with a /Names array of alternating ID
            // string and element dictionary, replacing any previous /Kids or /Limits layout.
            COSDictionary idTreeRoot = new COSDictionary();
            COSArray names = new COSArray();
            for (Map.Entry<PdfInspector.ByteKey, COSDictionary> entry : idTreeEntries.entrySet()) {
                names.add(new COSString(entry.getKey().bytes));
                names.add(entry.getValue());
            }
            idTreeRoot.setItem(COSName.NAMES, names);
            root.getCOSObject().setItem(COSName.ID_TREE, idTreeRoot);
        }
    }

    /**
     * Appends the ASCII suffix to the raw key bytes without decoding them; example: key bytes of
     * "h1" plus "-2" give "h1-2".
     */
    private static PdfInspector.ByteKey appendAsciiSuffix(PdfInspector.ByteKey base, String suffix) {
        byte[] sBytes = suffix.getBytes(StandardCharsets.US_ASCII);
        byte[] merged = Arrays.copyOf(base.bytes, base.bytes.length + sBytes.length);
        System.arraycopy(sBytes, 0, merged, base.bytes.length, sBytes.length);
        return new PdfInspector.ByteKey(merged);
    }

    /**
     * Records each element with the table it sits in and recurses with the new table when the
     * element itself is a Table.
     */
    private static void collectScopedElemListWalk(
            List<Object> kids,
            Map<String, String> roleMap,
            COSDictionary currentTableDict,
            Set<COSDictionary> seen,
            List<ScopedElemRef> out) {
        if (kids == null) return;
        for (Object kid : kids) {
            if (!(kid instanceof PDStructureElement)) continue;
            PDStructureElement elem = (PDStructureElement) kid;
            COSDictionary dict = elem.getCOSObject();
            if (!seen.add(dict)) continue;

            String mapped = PdfInspector.resolveMappedTag(elem.getStructureType(), roleMap);
            // A Table element is recorded with its outer table (null for a top-level table) while
            // its descendants get the Table itself, so cells of nested tables belong to the
            // innermost table.
            COSDictionary nextTable = "Table".equals(mapped) ? dict : currentTableDict;

            out.add(new ScopedElemRef(elem, currentTableDict));
            collectScopedElemListWalk(elem.getKids(), roleMap, nextTable, seen, out);
        }
    }

    /**
     * Removes the key from every attribute dictionary in /A, whatever its owner, then drops
     * Table-owned dictionaries left holding only /O.
     */
    private static void removeTableAttributeKey(PDStructureElement cell, COSName key) {
        COSDictionary dict = cell.getCOSObject();
        COSBase aBase = dict.getDictionaryObject(COSName.A);
        // With a single dictionary, /A disappears only when that dictionary is Table-owned and has
        // nothing left besides /O.
        if (aBase instanceof COSDictionary) {
            COSDictionary d = (COSDictionary) aBase;
            d.removeItem(key);
            if ("Table".equals(d.getNameAsString(COSName.O)) && d.size() <= 1) {
                dict.removeItem(COSName.A);
            }
        } else if (aBase instanceof COSArray) {
            // In the array case, an array left with one entry collapses to that entry and an empty
            // array removes /A; /A is rewritten only when a dictionary was dropped, since key
            // removal already happened in place.
            COSArray arr = (COSArray) aBase;
            COSArray kept = new COSArray();
            boolean pruned = false;
            for (int i = 0; i < arr.size(); i++) {
                COSBase raw = arr.get(i);
                COSBase resolved = raw instanceof COSObject ? ((COSObject) raw).getObject() : raw;
                if (resolved instanceof COSDictionary) {
                    COSDictionary innerDict = (COSDictionary) resolved;
                    innerDict.removeItem(key);
                    if ("Table".equals(innerDict.getNameAsString(COSName.O)) && innerDict.size() <= 1) {
                        pruned = true;
                        continue; // Omit pruned dictionary
                    }
                }
                kept.add(raw);
            }
            if (pruned) {
                if (kept.size() == 0) {
                    dict.removeItem(COSName.A);
                } else if (kept.size() == 1) {
                    dict.setItem(COSName.A, kept.get(0));
                } else {
                    dict.setItem(COSName.A, kept);
                }
            }
        }
    }

    /**
     * Removes whole Table-owned attribute dictionaries while keeping attributes of every other
     * owner, with the same collapse rules for the remaining array.
     */
    private static void stripAllTableAttributes(PDStructureElement elem) {
        COSDictionary dict = elem.getCOSObject();
        COSBase aBase = dict.getDictionaryObject(COSName.A);
        if (aBase instanceof COSDictionary) {
            COSDictionary d = (COSDictionary) aBase;
            if ("Table".equals(d.getNameAsString(COSName.O))) {
                dict.removeItem(COSName.A);
            }
        } else if (aBase instanceof COSArray) {
            COSArray arr = (COSArray) aBase;
            COSArray kept = new COSArray();
            boolean changed = false;
            for (int i = 0; i < arr.size(); i++) {
                COSBase raw = arr.get(i);
                COSBase resolved = raw instanceof COSObject ? ((COSObject) raw).getObject() : raw;
                if (resolved instanceof COSDictionary && "Table".equals(((COSDictionary) resolved).getNameAsString(COSName.O))) {
                    changed = true;
                    continue; // Remove Table attribute dictionaries
                }
                kept.add(raw);
            }
            if (changed) {
                if (kept.size() == 0) {
                    dict.removeItem(COSName.A);
                } else if (kept.size() == 1) {
                    dict.setItem(COSName.A, kept.get(0));
                } else {
                    dict.setItem(COSName.A, kept);
                }
            }
        }
    }

    /**
     * Child tags that make a former table cell become Div instead of P during unwrapping.
     */
    private static final Set<String> BLOCK_LEVEL_TAGS = new HashSet<>(Arrays.asList(
            "Document", "Part", "Art", "Sect", "Div", "BlockQuote", "Caption",
            "H", "H1", "H2", "H3", "H4", "H5", "H6", "P", "L", "LI",
            "Table", "Figure", "Form"
    ));

    /**
     * Unlike most operations a blank id throws rather than returning 0; a path that does not
     * resolve throws IOException, so nothing is saved.
     */
    public static int unwrapLayoutTable(File inputPdf, File outputPdf, String tableId) throws IOException {
        if (tableId == null || tableId.isBlank()) {
            throw new IllegalArgumentException("tableId is required");
        }
        int converted = 0;
        try (PDDocument doc = Loader.loadPDF(inputPdf)) {
            PDStructureTreeRoot root = doc.getDocumentCatalog().getStructureTreeRoot();
            if (root == null) {
                throw new IOException("Document has no StructTreeRoot.");
            }

            PDStructureElement tableElem = findNodeByPath(root, tableId);
            if (tableElem == null) {
                throw new IOException("Table structure node not found: " + tableId);
            }

            Map<String, String> roleMap = PdfInspector.readRoleMap(root);
            // The returned count includes the unwrapped Table itself plus every converted row,
            // group and cell.
            converted = unwrapTableNodeRecursive(tableElem, roleMap, true);

            // Re-sync attribute and IDTree schema after a layout unwrap
            pruneDanglingTableHeadersAndSyncIdTree(root, roleMap);

            if (doc.isEncrypted()) {
                doc.setAllSecurityToBeRemoved(true);
            }

            if (outputPdf.getParentFile() != null) outputPdf.getParentFile().mkdirs();
            doc.save(outputPdf);
        }
        return converted;
    }

    /**
     * The target becomes Div whatever its tag; THead, TBody, TFoot and TR below it become Div and
     * are descended; TH and TD become P or Div and their content is left alone; a nested Table and
     * any other tag stop the descent. Example: Table > TR > [TD, TD] returns 4.
     */
    private static int unwrapTableNodeRecursive(PDStructureElement elem, Map<String, String> roleMap, boolean isTargetRoot) {
        String mapped = PdfInspector.resolveMappedTag(elem.getStructureType(), roleMap);
        // A nested data table and everything under it are left untouched.
        if (!isTargetRoot && "Table".equals(mapped)) {
            return 0; // Nested data tables remain immutable
        }

        int count = 0;
        // The target root is handled in this branch even when its own tag is TH or TD.
        if (isTargetRoot || "THead".equals(mapped) || "TBody".equals(mapped) || "TFoot".equals(mapped) || "TR".equals(mapped)) {
            elem.setStructureType("Div");
            stripAllTableAttributes(elem);
            count++;
            List<Object> kids = elem.getKids();
            if (kids != null) {
                for (Object kid : kids) {
                    if (kid instanceof PDStructureElement) {
                        count += unwrapTableNodeRecursive((PDStructureElement) kid, roleMap, false);
                    }
                }
            }
        } else if ("TH".equals(mapped) || "TD".equals(mapped)) {
            boolean hasBlockChild = false;
            List<Object> kids = elem.getKids();
            if (kids != null) {
                for (Object kid : kids) {
                    if (kid instanceof PDStructureElement) {
                        String childMapped = PdfInspector.resolveMappedTag(((PDStructureElement) kid).getStructureType(), roleMap);
                        if (BLOCK_LEVEL_TAGS.contains(childMapped)) {
                            hasBlockChild = true;
                            break;
                        }
                    }
                }
            }
            // A cell holding block content such as a list or a nested paragraph becomes Div so
            // that content is not placed inside a P; otherwise the cell becomes P.
            elem.setStructureType(hasBlockChild ? "Div" : "P");
            stripAllTableAttributes(elem);
            // Former cells lose /ID; the later sync drops those IDs from the IDTree and prunes
            // /Headers that referenced them.
            elem.getCOSObject().removeItem(COSName.ID);
            count++;
        }

        return count;
    }

    /**
     * Pairs a resolved figure element with its request for the artifact and alt-text passes.
     */
    private static final class ResolvedFigureUpdate {
        final PDStructureElement elem;
        final Models.FigureUpdate update;

        ResolvedFigureUpdate(PDStructureElement elem, Models.FigureUpdate update) {
            this.elem = elem;
            this.update = update;
        }
    }


    /**
     * Batch update of figure descriptions: sets alt-text or converts to Artifact (decorative elements).
     */
    public static int updateFigures(File inputPdf, File outputPdf, List<Models.FigureUpdate> updates) throws IOException {
        // An empty batch returns 0 without writing a file.
        if (updates == null || updates.isEmpty()) {
            return 0;
        }

        int applied = 0;
        try (PDDocument doc = Loader.loadPDF(inputPdf)) {
            PDStructureTreeRoot root = doc.getDocumentCatalog().getStructureTreeRoot();
            if (root == null) {
                throw new IOException("Document has no StructTreeRoot.");
            }

            List<ResolvedFigureUpdate> resolved = new ArrayList<>();
            for (Models.FigureUpdate u : updates) {
                // A null or unresolvable figureId yields null from findNodeByPath and the update
                // is skipped.
                PDStructureElement fig = findNodeByPath(root, u.figureId);
                if (fig == null) continue;
                resolved.add(new ResolvedFigureUpdate(fig, u));
            }

            // Collect target figure MCIDs for conversion to Artifact (decorative path)
            McidTargetCollection targets = new McidTargetCollection();
            List<ResolvedFigureUpdate> artifactItems = new ArrayList<>();
            // Alt-text edits are applied and counted at once; artifact requests only gather MCIDs
            // here so that all content-stream rewrites happen in one pass.
            for (ResolvedFigureUpdate item : resolved) {
                if (item.update.markAsArtifact) {
                    // The inherited page comes from /Pg on the element or its nearest ancestor,
                    // which is needed to place bare integer MCIDs on a page.
                    collectElementMcids(item.elem, resolveInheritedPage(doc, item.elem), targets);
                    artifactItems.add(item);
                } else {
                    // A blank or missing alt text removes /Alt by passing null; other text is
                    // stored trimmed.
                    String alt = item.update.altText != null ? item.update.altText.trim() : "";
                    item.elem.setAlternateDescription(alt.isEmpty() ? null : alt);
                    applied++;
                }
            }

            // Structure is only touched when at least one figure is being turned into an artifact.
            if (!artifactItems.isEmpty()) {
                // Convert marked-content sequences to /Artifact in content streams
                ArtifactRewriteResult rewriteRes = applyArtifactRewrites(doc, targets);
                // Tracks the detached figure dictionaries so ParentTree clearing only nulls slots
                // that belong to these figures or their descendants.
                Set<COSDictionary> removedFigDicts = Collections.newSetFromMap(new IdentityHashMap<>());

                for (ResolvedFigureUpdate item : artifactItems) {
                    // Per-element validation (fail closed before removing structure dict)
                    McidTargetCollection itemTargets = new McidTargetCollection();
                    // Each figure's own MCIDs are collected again so a failure can be checked per
                    // figure against the combined rewrite result.
                    collectElementMcids(item.elem, resolveInheritedPage(doc, item.elem), itemTargets);
                    // Throwing here abandons the in-memory document before saving, so no output is
                    // written even if earlier figures in the loop were already detached.
                    if (!rewriteRes.coversAll(itemTargets)) {
                        throw new IOException("Failed to rewrite Figure marked-content MCIDs to /Artifact in target content streams; aborted to prevent PDF/UA regression.");
                    }

                    // Detach the figure from its parent structure node
                    PDStructureNode parent = item.elem.getParent();
                    // A figure without a parent is still counted and recorded as removed.
                    if (parent != null) {
                        parent.removeKid(item.elem);
                    }
                    removedFigDicts.add(item.elem.getCOSObject());
                    // Counts figures turned into artifacts; added to the alt-text count this gives
                    // the returned total.
                    applied++;
                }

                // Clean up corresponding entries in /ParentTree mapping table
                clearConvertedMcidsFromParentTree(root, targets, rewriteRes, removedFigDicts);

                // Rebuild IDTree / Table Headers dangling attribute indices
                pruneDanglingTableHeadersAndSyncIdTree(root, null);
            }

            if (doc.isEncrypted()) {
                doc.setAllSecurityToBeRemoved(true);
            }

            if (outputPdf.getParentFile() != null) outputPdf.getParentFile().mkdirs();
            doc.save(outputPdf);
        }
        return applied;
    }

    /**
     * Marks a single structure node as Artifact.
     */
    public static int markNodeAsArtifact(File inputPdf, File outputPdf, String nodeId) throws IOException {
        // A null or blank id returns 0 without writing; otherwise the single id goes through the
        // batch path.
        if (nodeId == null || nodeId.isBlank()) {
            return 0;
        }
        return markNodesAsArtifact(inputPdf, outputPdf, Collections.singletonList(nodeId));
    }

    /**
     * Batch artifacts a list of tree structure leaves, validating target coverage to prevent regressions.
     */
    public static int markNodesAsArtifact(File inputPdf, File outputPdf, List<String> nodeIds) throws IOException {
        // An empty list returns 0 without writing a file.
        if (nodeIds == null || nodeIds.isEmpty()) {
            return 0;
        }

        int convertedMcids = 0;
        try (PDDocument doc = Loader.loadPDF(inputPdf)) {
            PDStructureTreeRoot root = doc.getDocumentCatalog().getStructureTreeRoot();
            if (root == null) {
                throw new IOException("Document has no StructTreeRoot.");
            }

            // Duplicate or repeated paths resolve to one element through the identity set;
            // unresolvable ids are skipped, and only a batch where none resolves throws.
            Set<COSDictionary> resolvedDicts = Collections.newSetFromMap(new IdentityHashMap<>());
            List<PDStructureElement> resolvedTargets = new ArrayList<>();
            for (String nid : nodeIds) {
                if (nid == null || nid.isBlank()) continue;
                PDStructureElement target = findNodeByPath(root, nid);
                if (target != null && resolvedDicts.add(target.getCOSObject())) {
                    resolvedTargets.add(target);
                }
            }

            // Throwing here means no output file is produced when nothing matched.
            if (resolvedTargets.isEmpty()) {
                throw new IOException("No matching structure nodes found to mark as Artifact.");
            }

            // Gather all page contents & XObject calls containing target MCIDs
            McidTargetCollection targets = new McidTargetCollection();
            // MCIDs of every descendant are gathered too, so the whole subtree of each target
            // becomes artifact content.
            for (PDStructureElement target : resolvedTargets) {
                collectElementMcids(target, resolveInheritedPage(doc, target), targets);
            }

            // Parse content streams converting matching BDC blocks to /Artifact
            ArtifactRewriteResult rewriteRes = applyArtifactRewrites(doc, targets);
            // The result counts distinct (page or form stream, MCID) pairs that were rewritten,
            // not structure nodes.
            convertedMcids = rewriteRes.totalConvertedCount();

            // Strict verification before committing structural changes
            List<String> missingDetails = rewriteRes.describeMissing(doc, targets);
            // Each missing pair is described as "p.3 MCID=12" or "p.3 FormXObject(/Stm) MCID=12";
            // any gap aborts before the tree is edited.
            if (!missingDetails.isEmpty()) {
                throw new IOException("Unable to rewrite marked-content sequence(s) to /Artifact ("
                        + String.join(", ", missingDetails) + "); aborted without modifying StructTreeRoot to prevent PDF/UA regression.");
            }

            // Disassociate the tagged structure element from the StructTreeRoot hierarchy
            for (PDStructureElement target : resolvedTargets) {
                // Targets are detached only after every required MCID was verified as rewritten.
                PDStructureNode parent = target.getParent();
                if (parent != null) {
                    parent.removeKid(target);
                }
            }

            // Sanitize ParentTree references pointing to deleted structure items
            clearConvertedMcidsFromParentTree(root, targets, rewriteRes, resolvedDicts);

            // Sync table indices
            pruneDanglingTableHeadersAndSyncIdTree(root, null);

            if (doc.isEncrypted()) {
                doc.setAllSecurityToBeRemoved(true);
            }

            if (outputPdf.getParentFile() != null) outputPdf.getParentFile().mkdirs();
            doc.save(outputPdf);
        }
        return convertedMcids;
    }

    /**
     * Separate counts for tooltip writes and widget tagging, with applied holding their sum.
     */
    public static final class FormFieldUpdateOutcome {
        public final int tooltipApplied;
        public final int taggedApplied;
        public final int applied;

        public FormFieldUpdateOutcome(int tooltipApplied, int taggedApplied) {
            this.tooltipApplied = tooltipApplied;
            this.taggedApplied = taggedApplied;
            this.applied = tooltipApplied + taggedApplied;
        }
    }

    /**
     * Applies form-field property edits.
     * @return combined count of tooltips written and widgets tagged
     */
    public static int updateFormFields(File inputPdf, File outputPdf, List<Models.FormFieldUpdate> updates) throws IOException {
        // Returns only the combined count of the detailed variant.
        return updateFormFieldsDetailed(inputPdf, outputPdf, updates).applied;
    }

    /**
     * Applies form-field property edits with detailed structural updates summary.
     * @return outcome with separate counts of tooltip writes and widget tagging
     */
    public static FormFieldUpdateOutcome updateFormFieldsDetailed(File inputPdf, File outputPdf, List<Models.FormFieldUpdate> updates) throws IOException {
        // An empty batch returns a zero outcome without writing a file.
        if (updates == null || updates.isEmpty()) {
            return new FormFieldUpdateOutcome(0, 0);
        }

        int tooltipApplied = 0;
        int taggedApplied = 0;

        try (PDDocument doc = Loader.loadPDF(inputPdf)) {
            // The structure tree may be absent; that only matters when widgets must be tagged.
            PDStructureTreeRoot root = doc.getDocumentCatalog().getStructureTreeRoot();

            // Identity sets to de-duplicate processing of shared field dictionaries
            Set<COSDictionary> widgetsToTag = Collections.newSetFromMap(new IdentityHashMap<>());
            // Keyed by the identity of the field dictionary that owns the tooltip, so several
            // widgets of one field merge into a single write.
            Map<COSDictionary, List<String>> tooltipWritesByOwner = new IdentityHashMap<>();
            Map<COSDictionary, Boolean> explicitClearByOwner = new IdentityHashMap<>();

            // Resolve coordinates and collect requests
            for (Models.FormFieldUpdate u : updates) {
                // Pages are 1-based and annotation indices 0-based into the page's annotation
                // list; out-of-range coordinates and non-widget annotations are skipped silently.
                if (u.page < 1 || u.page > doc.getNumberOfPages()) continue;
                PDPage page = doc.getPage(u.page - 1);
                List<PDAnnotation> annots = page.getAnnotations();
                if (annots == null || u.annotIndex < 0 || u.annotIndex >= annots.size()) continue;

                PDAnnotation annot = annots.get(u.annotIndex);
                if (!(annot instanceof PDAnnotationWidget)) continue;

                PDAnnotationWidget widget = (PDAnnotationWidget) annot;
                COSDictionary wDict = widget.getCOSObject();

                // Resolve the field dictionary owner to synchronize property updates across group trees
                COSDictionary owner = PdfInspector.resolveWidgetTooltipOwner(wDict);

                // A null updateTooltip counts as yes when a tooltip is given, while an explicit
                // FALSE suppresses the write; an unresolvable owner skips the tooltip but the
                // widget can still be tagged.
                boolean shouldApplyTooltip = !Boolean.FALSE.equals(u.updateTooltip) && u.tooltip != null;
                if (shouldApplyTooltip && owner != null) {
                    String trimmed = u.tooltip.trim();
                    tooltipWritesByOwner.computeIfAbsent(owner, k -> new ArrayList<>()).add(trimmed);
                    // Only an empty tooltip together with updateTooltip TRUE counts as a
                    // deliberate clear of that owner.
                    if (trimmed.isEmpty() && Boolean.TRUE.equals(u.updateTooltip)) {
                        explicitClearByOwner.put(owner, true);
                    }
                }

                // Widgets are collected by identity so a widget listed twice is tagged once.
                if (u.ensureFormTag) {
                    widgetsToTag.add(wDict);
                }
            }

            // Apply tooltip resolution logic (non-empty beats empty, single empty input allowed for user-clear)
            for (Map.Entry<COSDictionary, List<String>> entry : tooltipWritesByOwner.entrySet()) {
                // The last non-empty candidate wins; an all-empty list clears the tooltip only
                // when a clear was explicit or there was a single candidate. Example: ["", "Name",
                // ""] writes "Name"; ["", ""] without an explicit clear writes nothing; [""]
                // clears.
                COSDictionary owner = entry.getKey();
                List<String> candidates = entry.getValue();

                String chosenNonEmpty = null;
                for (String c : candidates) {
                    if (!c.isEmpty()) {
                        chosenNonEmpty = c;
                    }
                }

                if (chosenNonEmpty != null) {
                    // The last non-empty value among the owner's widgets wins
                    Tier1AutoFixer.setFieldOwnerTooltip(owner, chosenNonEmpty);
                    // Counts owners written, not widgets, so three widgets of one field add 1.
                    tooltipApplied++;
                } else if (Boolean.TRUE.equals(explicitClearByOwner.get(owner)) || candidates.size() == 1) {
                    Tier1AutoFixer.setFieldOwnerTooltip(owner, "");
                    tooltipApplied++;
                }
            }

            // Enforce PDF/UA compliance: ensure structure widgets are mapped inside <Form> elements
            if (!widgetsToTag.isEmpty()) {
                // Without a structure tree the tagging request is dropped; it throws only when no
                // tooltip was applied either, otherwise the tooltip edits are saved and
                // taggedApplied stays 0.
                if (root == null) {
                    // Without a structure tree, only tooltip updates can be applied.
                    if (tooltipApplied == 0) {
                        throw new IOException("Document has no /StructTreeRoot; run 'Offline OCR & Auto-Tag' first before nesting form widgets into <Form> tags.");
                    }
                } else {
                    // The first entry of the returned counts is reported as the number of widgets
                    // tagged.
                    int[] fixCounts = Tier1AutoFixer.fixFormWidgets(doc, root, widgetsToTag, false);
                    taggedApplied = fixCounts[0];
                }
            }

            if (doc.isEncrypted()) {
                doc.setAllSecurityToBeRemoved(true);
            }

            if (outputPdf.getParentFile() != null) outputPdf.getParentFile().mkdirs();
            doc.save(outputPdf);
        }
        return new FormFieldUpdateOutcome(tooltipApplied, taggedApplied);
    }

    /**
     * MCIDs to turn into artifacts, keyed by identity. pageMcids holds MCIDs that live in a page's
     * own content, with pagesByDict mapping each page dictionary back to its PDPage; streamMcids
     * holds MCIDs addressed through an MCR /Stm entry, which belong to that form stream's own
     * numbering.
     */
    private static final class McidTargetCollection {
        final Map<COSDictionary, PDPage> pagesByDict = new IdentityHashMap<>();
        final Map<COSDictionary, Set<Integer>> pageMcids = new IdentityHashMap<>();
        final Map<COSStream, Set<Integer>> streamMcids = new IdentityHashMap<>();
        /**
         * The first page seen for each form stream; it supplies fallback resources and the page
         * number in error messages.
         */
        final Map<COSStream, PDPage> streamPageHint = new IdentityHashMap<>();
    }

    /**
     * Mirrors McidTargetCollection with the MCIDs actually rewritten per page and per form stream.
     */
    private static final class ArtifactRewriteResult {
        final Map<COSDictionary, Set<Integer>> convertedPageMcids = new IdentityHashMap<>();
        final Map<COSStream, Set<Integer>> convertedStreamMcids = new IdentityHashMap<>();

        /**
         * Sums set sizes, so an MCID counts once per page or stream it was converted in.
         */
        int totalConvertedCount() {
            int sum = 0;
            for (Set<Integer> s : convertedPageMcids.values()) sum += s.size();
            for (Set<Integer> s : convertedStreamMcids.values()) sum += s.size();
            return sum;
        }

        /**
         * Every required MCID must appear in the converted set under the same page or stream key;
         * a key with no result counts as an empty set.
         */
        boolean coversAll(McidTargetCollection required) {
            for (Map.Entry<COSDictionary, Set<Integer>> e : required.pageMcids.entrySet()) {
                Set<Integer> got = convertedPageMcids.getOrDefault(e.getKey(), Collections.emptySet());
                for (Integer mcid : e.getValue()) {
                    if (!got.contains(mcid)) return false;
                }
            }
            for (Map.Entry<COSStream, Set<Integer>> e : required.streamMcids.entrySet()) {
                Set<Integer> got = convertedStreamMcids.getOrDefault(e.getKey(), Collections.emptySet());
                for (Integer mcid : e.getValue()) {
                    if (!got.contains(mcid)) return false;
                }
            }
            return true;
        }

        /**
         * Page numbers are 1-based; a page dictionary not found in the page tree, or a stream
         * without a page hint, is reported as page 0.
         */
        List<String> describeMissing(PDDocument doc, McidTargetCollection required) {
            Map<COSDictionary, Integer> pageNumByDict = new IdentityHashMap<>();
            for (int p = 0; p < doc.getNumberOfPages(); p++) {
                pageNumByDict.put(doc.getPage(p).getCOSObject(), p + 1);
            }
            List<String> missing = new ArrayList<>();
            for (Map.Entry<COSDictionary, Set<Integer>> e : required.pageMcids.entrySet()) {
                Set<Integer> got = convertedPageMcids.getOrDefault(e.getKey(), Collections.emptySet());
                for (Integer mcid : e.getValue()) {
                    if (!got.contains(mcid)) {
                        int pageNum = pageNumByDict.getOrDefault(e.getKey(), 0);
                        missing.add("p." + pageNum + " MCID=" + mcid);
                    }
                }
            }
            for (Map.Entry<COSStream, Set<Integer>> e : required.streamMcids.entrySet()) {
                Set<Integer> got = convertedStreamMcids.getOrDefault(e.getKey(), Collections.emptySet());
                PDPage hintPage = required.streamPageHint.get(e.getKey());
                int pageNum = hintPage != null ? pageNumByDict.getOrDefault(hintPage.getCOSObject(), 0) : 0;
                for (Integer mcid : e.getValue()) {
                    if (!got.contains(mcid)) {
                        missing.add("p." + pageNum + " FormXObject(/Stm) MCID=" + mcid);
                    }
                }
            }
            return missing;
        }
    }

    /**
     * Page contents are rewritten first using the page's resources, then each referenced form
     * stream using its hint page's resources as a fallback.
     */
    private static ArtifactRewriteResult applyArtifactRewrites(PDDocument doc, McidTargetCollection targets) throws IOException {
        ArtifactRewriteResult res = new ArtifactRewriteResult();
        for (Map.Entry<COSDictionary, Set<Integer>> entry : targets.pageMcids.entrySet()) {
            PDPage page = targets.pagesByDict.get(entry.getKey());
            Set<Integer> converted = convertMcidsToArtifactsInPageStream(doc, page, entry.getValue());
            res.convertedPageMcids.put(entry.getKey(), converted);
        }
        for (Map.Entry<COSStream, Set<Integer>> entry : targets.streamMcids.entrySet()) {
            COSStream stm = entry.getKey();
            PDPage hintPage = targets.streamPageHint.get(stm);
            PDResources fallbackRes = hintPage != null ? hintPage.getResources() : null;
            Set<Integer> converted = convertMcidsInSingleFormStream(stm, fallbackRes, entry.getValue());
            res.convertedStreamMcids.put(stm, converted);
        }
        return res;
    }

    /**
     * Only MCIDs that were actually converted are cleared, each in the ParentTree array keyed by
     * the StructParents of the stream that holds it.
     */
    private static void clearConvertedMcidsFromParentTree(PDStructureTreeRoot root, McidTargetCollection targets, ArtifactRewriteResult rewriteRes, Set<COSDictionary> removedElems) {
        if (root == null) return;
        PDNumberTreeNode parentTree = root.getParentTree();
        if (parentTree == null) return;

        // The ParentTree is flattened into one map; the values are the live arrays inside the
        // tree, so writing to them edits the document.
        Map<Integer, COSBase> ptMap = new HashMap<>();
        collectParentTreeEntries(parentTree, ptMap);

        for (Map.Entry<COSDictionary, Set<Integer>> entry : rewriteRes.convertedPageMcids.entrySet()) {
            PDPage page = targets.pagesByDict.get(entry.getKey());
            if (page == null) continue;
            // A page without a usable StructParents key is ignored by the callee, which returns on
            // negative keys.
            clearParentTreeSlotMcids(ptMap, page.getStructParents(), entry.getValue(), removedElems);
        }

        for (Map.Entry<COSStream, Set<Integer>> entry : rewriteRes.convertedStreamMcids.entrySet()) {
            COSStream stm = entry.getKey();
            if (stm == null) continue;
            // A form stream with its own StructParents uses that entry; otherwise its MCIDs are
            // taken as numbered in the hint page's namespace.
            int sp = stm.getInt(COSName.STRUCT_PARENTS, -1);
            if (sp >= 0) {
                clearParentTreeSlotMcids(ptMap, sp, entry.getValue(), removedElems);
            } else {
                PDPage hintPage = targets.streamPageHint.get(stm);
                if (hintPage != null) {
                    clearParentTreeSlotMcids(ptMap, hintPage.getStructParents(), entry.getValue(), removedElems);
                }
            }
        }
    }

    /**
     * The ParentTree value for a content stream is an array indexed by MCID. A slot is set to null
     * only when it points to a removed element or a descendant of one, so a slot already pointing
     * elsewhere is kept. Example: page with StructParents 7 and converted MCID 4: entry 7, index
     * 4, holding the figure's dictionary becomes null.
     */
    private static void clearParentTreeSlotMcids(Map<Integer, COSBase> ptMap, int structParentsKey, Set<Integer> converted, Set<COSDictionary> removedElems) {
        if (structParentsKey < 0 || converted == null || converted.isEmpty()) return;
        COSBase val = ptMap.get(structParentsKey);
        if (val instanceof COSObject) {
            val = ((COSObject) val).getObject();
        }
        // Scalar entries, as used for annotations, are not arrays and are left alone.
        if (!(val instanceof COSArray)) return;

        COSArray arr = (COSArray) val;
        for (Integer mcid : converted) {
            // MCIDs outside the array are skipped instead of growing it.
            if (mcid < 0 || mcid >= arr.size()) continue;
            COSBase item = arr.getObject(mcid);
            if (item instanceof COSDictionary) {
                // Walk up the /P parent chain to determine if it belongs to a removed element
                if (isElementOrDescendantOf((COSDictionary) item, removedElems)) {
                    arr.set(mcid, COSNull.NULL);
                }
            }
        }
    }

    /**
     * Walks up through /P from the element itself; the removed element's dictionary still matches
     * on arrival and its descendants reach it through their own /P chains. The identity set stops
     * on cycles.
     */
    private static boolean isElementOrDescendantOf(COSDictionary elem, Set<COSDictionary> removedRoots) {
        Set<COSDictionary> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        COSDictionary cur = elem;
        while (cur != null && seen.add(cur)) {
            if (removedRoots.contains(cur)) return true;
            cur = cur.getCOSDictionary(COSName.P);
        }
        return false;
    }

    /**
     * Flattens /Nums pairs from this node and, recursively, its /Kids into one map; keys that are
     * not numbers are skipped, and a key appearing again later overwrites the earlier value.
     */
    private static void collectParentTreeEntries(PDNumberTreeNode node, Map<Integer, COSBase> out) {
        if (node == null) return;
        COSDictionary dict = node.getCOSObject();
        COSArray nums = dict.getCOSArray(COSName.NUMS);
        if (nums != null) {
            // Walks key/value pairs two at a time; a trailing unpaired key is ignored by the loop
            // bound.
            for (int i = 0; i + 1 < nums.size(); i += 2) {
                COSBase keyBase = nums.getObject(i);
                COSBase valBase = nums.get(i + 1);
                if (keyBase instanceof COSNumber) {
                    out.put(((COSNumber) keyBase).intValue(), valBase);
                }
            }
        }
        COSArray kids = dict.getCOSArray(COSName.KIDS);
        if (kids != null) {
            for (int i = 0; i < kids.size(); i++) {
                COSBase kidObj = kids.getObject(i);
                if (kidObj instanceof COSDictionary) {
                    collectParentTreeEntries(new PDNumberTreeNode((COSDictionary) kidObj, COSBase.class), out);
                }
            }
        }
    }

    /**
     * Uses the element's own page as the inherited page.
     */
    private static void collectElementMcids(PDStructureElement elem, McidTargetCollection out) {
        collectElementMcids(elem, elem.getPage(), out);
    }

    /**
     * An own /Pg overrides the inherited page. Bare integer kids need a page and are skipped
     * without one; an MCR with /Stm goes to the stream map because its MCID is numbered inside
     * that form; other MCRs go to their own or the inherited page; child elements recurse with
     * this element's page; other kid types are not collected.
     */
    private static void collectElementMcids(PDStructureElement elem, PDPage inheritedPage, McidTargetCollection out) {
        PDPage ownPage = elem.getPage() != null ? elem.getPage() : inheritedPage;
        List<Object> kids = elem.getKids();
        if (kids == null) return;

        for (Object kid : kids) {
            if (kid instanceof Integer && ownPage != null) {
                COSDictionary pd = ownPage.getCOSObject();
                out.pagesByDict.putIfAbsent(pd, ownPage);
                out.pageMcids.computeIfAbsent(pd, k -> new HashSet<>()).add((Integer) kid);
            } else if (kid instanceof PDMarkedContentReference) {
                PDMarkedContentReference mcr = (PDMarkedContentReference) kid;
                PDPage p = mcr.getPage() != null ? mcr.getPage() : ownPage;
                int mcid = mcr.getMCID();
                // Negative MCIDs cannot appear in content and are skipped.
                if (mcid < 0) continue;

                // The stream must resolve to a COSStream; any other value falls back to the page
                // path.
                COSBase stmBase = mcr.getCOSObject().getDictionaryObject(COSName.getPDFName("Stm"));
                if (stmBase instanceof COSStream) {
                    COSStream stm = (COSStream) stmBase;
                    out.streamMcids.computeIfAbsent(stm, k -> new HashSet<>()).add(mcid);
                    if (p != null) out.streamPageHint.putIfAbsent(stm, p);
                } else if (p != null) {
                    COSDictionary pd = p.getCOSObject();
                    out.pagesByDict.putIfAbsent(pd, p);
                    out.pageMcids.computeIfAbsent(pd, k -> new HashSet<>()).add(mcid);
                }
            } else if (kid instanceof PDStructureElement) {
                // Nested elements inherit this element's page, so a bare MCID deep in a subtree
                // still finds its page.
                collectElementMcids((PDStructureElement) kid, ownPage, out);
            }
        }
    }

    /**
     * An inline property dictionary yields its /MCID directly; a property name is looked up in the
     * primary resources and then in the fallback; anything else, or a missing MCID, gives -1.
     */
    private static int resolveBdcMcid(Object propToken, PDResources primaryResources, PDResources fallbackResources) {
        if (propToken instanceof COSDictionary) {
            return ((COSDictionary) propToken).getInt(COSName.MCID, -1);
        }
        if (propToken instanceof COSName) {
            COSName propName = (COSName) propToken;
            int mcid = lookupPropertyMcid(primaryResources, propName);
            if (mcid >= 0) return mcid;
            // The fallback is skipped when it is the same object as the primary, avoiding a second
            // identical lookup.
            if (fallbackResources != null && fallbackResources != primaryResources) {
                return lookupPropertyMcid(fallbackResources, propName);
            }
        }
        return -1;
    }

    /**
     * Tries the PDFBox property-list lookup first and swallows any exception from it, then reads
     * /Properties straight from the resource dictionary, so a property that PDFBox cannot wrap is
     * still found.
     */
    private static int lookupPropertyMcid(PDResources resources, COSName propName) {
        if (resources == null || propName == null) return -1;
        try {
            PDPropertyList pl = resources.getProperties(propName);
            if (pl != null && pl.getCOSObject() != null) {
                int mcid = pl.getCOSObject().getInt(COSName.MCID, -1);
                if (mcid >= 0) return mcid;
            }
        } catch (Exception ignored) {}

        COSDictionary resDict = resources.getCOSObject();
        if (resDict != null) {
            COSDictionary propsDict = resDict.getCOSDictionary(COSName.PROPERTIES);
            if (propsDict != null) {
                COSBase entry = propsDict.getDictionaryObject(propName);
                if (entry instanceof COSDictionary) {
                    return ((COSDictionary) entry).getInt(COSName.MCID, -1);
                }
            }
        }
        return -1;
    }

    /**
     * Finds the triple tag, properties, BDC and, when the properties carry a requested MCID,
     * replaces it with /Artifact BMC; the matching EMC is left as it is, so nesting stays
     * balanced. Example: "/P <</MCID 5>> BDC ... EMC" with 5 requested becomes "/Artifact BMC ...
     * EMC".
     */
    private static Set<Integer> convertMcidsInSingleFormStream(COSStream stm, PDResources pageResources, Set<Integer> mcids) throws IOException {
        Set<Integer> converted = new HashSet<>();
        if (stm == null || mcids == null || mcids.isEmpty()) return converted;

        // The stream is wrapped as a form XObject so its own /Resources can resolve named property
        // lists.
        PDFormXObject form = new PDFormXObject(stm);
        PDResources formRes = form.getResources();

        PDFStreamParser parser = new PDFStreamParser(form);
        List<Object> tokens = parser.parse();
        List<Object> rewritten = new ArrayList<>(tokens.size());
        boolean changed = false;

        int i = 0;
        while (i < tokens.size()) {
            // A BDC whose tag is not a name or whose properties are neither a dictionary nor a
            // name is copied unchanged.
            if (i + 2 < tokens.size() && tokens.get(i) instanceof COSName
                    && (tokens.get(i + 1) instanceof COSDictionary || tokens.get(i + 1) instanceof COSName)
                    && tokens.get(i + 2) instanceof Operator
                    && "BDC".equals(((Operator) tokens.get(i + 2)).getName())) {

                // Form resources are tried first, then the page's, for forms that rely on the
                // page's property lists.
                int mcid = resolveBdcMcid(tokens.get(i + 1), formRes, pageResources);
                if (mcid >= 0 && mcids.contains(mcid)) {
                    rewritten.add(COSName.ARTIFACT);
                    rewritten.add(Operator.getOperator("BMC"));
                    converted.add(mcid);
                    changed = true;
                    i += 3;
                    continue;
                }
            }
            rewritten.add(tokens.get(i));
            i++;
        }

        // The stream is rewritten in place with Flate compression only when a BDC was converted,
        // so untouched forms keep their bytes.
        if (changed) {
            try (OutputStream os = stm.createOutputStream(COSName.FLATE_DECODE)) {
                ContentStreamWriter writer = new ContentStreamWriter(os);
                writer.writeTokens(rewritten);
            }
        }
        return converted;
    }

    /**
     * Parses the page's contents as one token list, rewrites matching BDCs as in the form variant,
     * and stores the result as a single new Flate stream that replaces /Contents. MCIDs not found
     * there are then searched in form XObjects that share the page's MCID numbering.
     */
    private static Set<Integer> convertMcidsToArtifactsInPageStream(PDDocument doc, PDPage page, Set<Integer> mcids) throws IOException {
        Set<Integer> converted = new HashSet<>();
        if (page == null || mcids == null || mcids.isEmpty()) return converted;

        // Page content has no fallback resources; named properties resolve against the page alone.
        PDResources pageResources = page.getResources();
        PDFStreamParser parser = new PDFStreamParser(page);
        List<Object> tokens = parser.parse();
        List<Object> rewritten = new ArrayList<>(tokens.size());
        boolean changed = false;

        int i = 0;
        while (i < tokens.size()) {
            if (i + 2 < tokens.size() && tokens.get(i) instanceof COSName
                    && (tokens.get(i + 1) instanceof COSDictionary || tokens.get(i + 1) instanceof COSName)
                    && tokens.get(i + 2) instanceof Operator
                    && "BDC".equals(((Operator) tokens.get(i + 2)).getName())) {

                int mcid = resolveBdcMcid(tokens.get(i + 1), pageResources, null);
                if (mcid >= 0 && mcids.contains(mcid)) {
                    rewritten.add(COSName.ARTIFACT);
                    rewritten.add(Operator.getOperator("BMC"));
                    converted.add(mcid);
                    changed = true;
                    i += 3;
                    continue;
                }
            }
            rewritten.add(tokens.get(i));
            i++;
        }

        if (changed) {
            // A new stream is created only when something changed, so a page with no match keeps
            // its original contents.
            PDStream newStream = new PDStream(doc);
            try (OutputStream os = newStream.createOutputStream(COSName.FLATE_DECODE)) {
                ContentStreamWriter writer = new ContentStreamWriter(os);
                writer.writeTokens(rewritten);
            }
            page.setContents(newStream);
        }

        // Runs only when some requested MCID was not in the page's own content.
        if (!converted.containsAll(mcids)) {
            convertMcidsInSharedNamespaceFormXObjects(pageResources, pageResources, mcids, converted, new HashSet<>());
        }
        return converted;
    }

    /**
     * Searches every form XObject listed in the resources, recursing into nested form resources
     * until all requested MCIDs are converted; the converted set is updated in place so the caller
     * sees the additions.
     */
    private static void convertMcidsInSharedNamespaceFormXObjects(PDResources resources, PDResources pageResources, Set<Integer> mcids, Set<Integer> converted, Set<COSBase> visited) throws IOException {
        if (resources == null) return;
        for (COSName name : resources.getXObjectNames()) {
            try {
                PDXObject xo = resources.getXObject(name);
                if (!(xo instanceof PDFormXObject)) continue;

                PDFormXObject form = (PDFormXObject) xo;
                COSStream stm = form.getCOSObject();
                // The visited set stops repeated and cyclic form references.
                if (!visited.add(stm)) continue;
                // A form with its own StructParents numbers its MCIDs separately from the page, so
                // its MCIDs cannot be the page's and it is skipped.
                if (stm.getInt(COSName.STRUCT_PARENTS, -1) >= 0) continue;

                // Only still-missing MCIDs are passed down, so one MCID is not converted twice in
                // different forms.
                Set<Integer> remaining = new HashSet<>(mcids);
                remaining.removeAll(converted);
                if (!remaining.isEmpty()) {
                    Set<Integer> touched = convertMcidsInSingleFormStream(stm, pageResources, remaining);
                    converted.addAll(touched);
                }

                // Recursion continues only while something is still missing; any exception for a
                // single XObject is swallowed so the search goes on with the next name.
                if (!converted.containsAll(mcids)) {
                    convertMcidsInSharedNamespaceFormXObjects(form.getResources(), pageResources, mcids, converted, visited);
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Updates document catalog language, viewer display settings, Docinfo title, and XMP metadata.
     */
    public static void updateMetadata(File inputPdf, File outputPdf, String title, String language, Boolean displayDocTitle, String targetPart) throws IOException {
        // Each argument is optional and skipped when null or blank; the document is saved even if
        // nothing was changed.
        try (PDDocument doc = Loader.loadPDF(inputPdf)) {
            PDDocumentCatalog catalog = doc.getDocumentCatalog();

            // Update root /Lang
            if (language != null && !language.isBlank()) {
                // Trims and turns underscores into hyphens, for example "en_US" becomes "en-US".
                String cleanLang = language.trim().replace('_', '-');
                catalog.setLanguage(cleanLang);
            }

            // Update /ViewerPreferences/DisplayDocTitle
            if (displayDocTitle != null) {
                // Reuses the existing viewer-preferences dictionary when present so its other
                // entries survive, and sets it back on the catalog in both cases.
                PDViewerPreferences vp = catalog.getViewerPreferences();
                COSDictionary vpDict = (vp != null) ? vp.getCOSObject() : new COSDictionary();
                vp = new PDViewerPreferences(vpDict);
                vp.setDisplayDocTitle(displayDocTitle.booleanValue());
                catalog.setViewerPreferences(vp);
            }

            // Update /Title & XMP Metadata
            if (title != null && !title.isBlank()) {
                // The trimmed title goes to both the Info dictionary and the XMP metadata; a blank
                // title leaves both untouched.
                String cleanTitle = title.trim();

                PDDocumentInformation info = doc.getDocumentInformation();
                if (info == null) {
                    info = new PDDocumentInformation();
                    doc.setDocumentInformation(info);
                }
                info.setTitle(cleanTitle);

                // Any value other than "2" selects part "1".
                String part = "2".equals(targetPart) ? "2" : "1";
                XmpMetadataUpdater.upsertMetadata(doc, cleanTitle, true, part, true, false);
            }

            if (doc.isEncrypted()) {
                doc.setAllSecurityToBeRemoved(true);
            }

            if (outputPdf.getParentFile() != null) outputPdf.getParentFile().mkdirs();
            doc.save(outputPdf);
        }
    }

    /**
     * Target tags accepted by the retag operations; the check is exact and case-sensitive on the
     * trimmed input.
     */
    private static final Set<String> ALLOWED_RETAG_ROLES = new LinkedHashSet<>(Arrays.asList(
            "P", "H1", "H2", "H3", "H4", "H5", "H6", "Caption", "BlockQuote", "Note", "FENote",
            "Div", "Sect", "Art", "Part"
    ));

    /**
     * Elements whose resolved tag is in this set cannot be retagged directly; the operations
     * reject them before any change.
     */
    private static final Set<String> NON_DIRECT_RETAG_COMPOUND_TAGS = new HashSet<>(Arrays.asList(
            "Table", "TR", "TH", "TD", "THead", "TBody", "TFoot",
            "L", "LI", "Lbl", "LBody", "TOC", "TOCI", "Figure", "Form"
    ));

    /**
     * Tags that mergeReadingOrderBlocks accepts as text blocks; mixed members of this set may be
     * merged together.
     */
    private static final Set<String> MERGEABLE_TEXT_BLOCK_TAGS = new HashSet<>(Arrays.asList(
            "P", "H", "H1", "H2", "H3", "H4", "H5", "H6", "Caption", "BlockQuote", "Note", "FENote"
    ));

    /**
     * Container tags that unwrapContainerNode may dissolve.
     */
    private static final Set<String> UNWRAPPABLE_GROUPING_TAGS = new HashSet<>(Arrays.asList(
            "Div", "Sect", "Part", "Art", "NonStruct", "Aside", "Index"
    ));

    /**
     * Tags that trigger flattening of directly nested paragraphs or headings.
     */
    private static final Set<String> PARAGRAPH_OR_HEADING_TAGS = new HashSet<>(Arrays.asList(
            "P", "H", "H1", "H2", "H3", "H4", "H5", "H6"
    ));

    /**
     * Parent tags that must not receive bare marked content when a child container is unwrapped;
     * leaf runs are wrapped in new P elements instead.
     */
    private static final Set<String> NO_DIRECT_CONTENT_CONTAINER_TAGS = new HashSet<>(Arrays.asList(
            "Document", "Part", "Art", "Sect", "Index"
    ));

    /**
     * Tags assigned the PDF 2.0 standard namespace; every other tag gets the PDF 1.7 namespace.
     * For example Caption maps to pdf2/ssn while BlockQuote maps to pdf/ssn.
     */
    private static final Set<String> PDF_2_0_SSN_TAGS = new HashSet<>(Arrays.asList(
            "Document", "DocumentFragment", "Part", "Sect", "Div", "Aside", "H",
            "H1", "H2", "H3", "H4", "H5", "H6", "Title", "P", "L", "LI", "Lbl", "LBody",
            "Table", "TR", "TH", "TD", "THead", "TBody", "TFoot", "Caption",
            "Span", "Em", "Strong", "Sub", "FENote", "Link", "Annot", "Form",
            "Ruby", "RB", "RT", "RP", "Warichu", "WT", "WP", "Figure", "Formula", "Artifact"
    ));

    private static final COSName COS_NS_KEY = COSName.getPDFName("NS");
    private static final COSName COS_NAMESPACES_KEY = COSName.getPDFName("Namespaces");

    /**
     * Result of a merge: how many blocks were combined, the surviving node's path and the resolved
     * tag of the merged block.
     */
    public static final class MergeOutcome {
        public final int mergedCount;
        public final String survivingNodeId;
        public final String mergedTag;

        public MergeOutcome(int mergedCount, String survivingNodeId, String mergedTag) {
            this.mergedCount = mergedCount;
            this.survivingNodeId = survivingNodeId;
            this.mergedTag = mergedTag;
        }
    }

    /**
     * Arguments are validated before the file is loaded. Returns the element's previous raw tag,
     * or "Unknown" when it had none.
     */
    public static String changeNodeTag(File inputPdf, File outputPdf, String nodeId, String newTag) throws IOException {
        if (nodeId == null || nodeId.isBlank()) {
            throw new IllegalArgumentException("nodeId is required");
        }
        String cleanTag = newTag == null ? "" : newTag.trim();
        if (!ALLOWED_RETAG_ROLES.contains(cleanTag)) {
            throw new IllegalArgumentException("Unsupported semantic tag role: " + cleanTag);
        }

        String previousTag;
        try (PDDocument doc = Loader.loadPDF(inputPdf)) {
            PDStructureTreeRoot root = doc.getDocumentCatalog().getStructureTreeRoot();
            if (root == null) {
                throw new IOException("Document has no StructTreeRoot.");
            }

            PDStructureElement elem = findNodeByPath(root, nodeId);
            if (elem == null) {
                throw new IOException("Structure node not found: " + nodeId);
            }

            Map<String, String> roleMap = PdfInspector.readRoleMap(root);
            previousTag = elem.getStructureType() != null ? elem.getStructureType() : "Unknown";
            String mapped = PdfInspector.resolveMappedTag(previousTag, roleMap);

            // The check uses the resolved tag, so a custom role mapped to Table or LI is refused
            // as well.
            if (NON_DIRECT_RETAG_COMPOUND_TAGS.contains(mapped)) {
                throw new IllegalArgumentException("Cannot directly retag compound <" + mapped + "> to <" + cleanTag + ">; unwrap or edit it in its dedicated panel.");
            }

            // The applied tag may differ from the requested one (Note becomes FENote in PDF 2.0
            // mode), and flattening uses the applied tag.
            String appliedTag = applyStructureTypeWithPdf2Namespace(doc, root, elem, cleanTag);
            // When the new tag is P or a heading, direct child paragraphs and headings are
            // dissolved into the element.
            flattenDirectNestedParagraphsIfNeeded(root, elem, appliedTag, roleMap);
            pruneDanglingTableHeadersAndSyncIdTree(root, roleMap);

            if (doc.isEncrypted()) {
                doc.setAllSecurityToBeRemoved(true);
            }

            if (outputPdf.getParentFile() != null) outputPdf.getParentFile().mkdirs();
            doc.save(outputPdf);
        }
        return previousTag;
    }

    /**
     * Unlike the other batch operations, an unresolvable id aborts the whole batch, and all checks
     * run before any element is changed, so a compound tag in the list leaves the document
     * unedited.
     */
    public static int batchChangeNodeTags(File inputPdf, File outputPdf, List<String> nodeIds, String newTag) throws IOException {
        if (nodeIds == null || nodeIds.isEmpty()) {
            throw new IllegalArgumentException("At least one nodeId is required");
        }
        String cleanTag = newTag == null ? "" : newTag.trim();
        if (!ALLOWED_RETAG_ROLES.contains(cleanTag)) {
            throw new IllegalArgumentException("Unsupported semantic tag role: " + cleanTag);
        }

        int updated = 0;
        try (PDDocument doc = Loader.loadPDF(inputPdf)) {
            PDStructureTreeRoot root = doc.getDocumentCatalog().getStructureTreeRoot();
            if (root == null) {
                throw new IOException("Document has no StructTreeRoot.");
            }

            Map<String, String> roleMap = PdfInspector.readRoleMap(root);
            Set<COSDictionary> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            List<PDStructureElement> resolved = new ArrayList<>();

            for (String nid : nodeIds) {
                if (nid == null || nid.isBlank()) continue;
                PDStructureElement elem = findNodeByPath(root, nid);
                if (elem == null) {
                    throw new IOException("Structure node not found: " + nid);
                }
                // The identity set keeps each element once even if listed under several ids.
                if (seen.add(elem.getCOSObject())) {
                    String raw = elem.getStructureType() != null ? elem.getStructureType() : "Unknown";
                    String mapped = PdfInspector.resolveMappedTag(raw, roleMap);
                    if (NON_DIRECT_RETAG_COMPOUND_TAGS.contains(mapped)) {
                        throw new IllegalArgumentException("Cannot batch-retag compound <" + mapped + "> (" + nid + ") to <" + cleanTag + ">.");
                    }
                    resolved.add(elem);
                }
            }

            // Reached when every id was null or blank.
            if (resolved.isEmpty()) {
                throw new IOException("No valid structure nodes resolved for batch retag.");
            }

            // Elements are retagged in list order; the return value is the number of distinct
            // elements.
            for (PDStructureElement elem : resolved) {
                String appliedTag = applyStructureTypeWithPdf2Namespace(doc, root, elem, cleanTag);
                flattenDirectNestedParagraphsIfNeeded(root, elem, appliedTag, roleMap);
                updated++;
            }

            pruneDanglingTableHeadersAndSyncIdTree(root, roleMap);

            if (doc.isEncrypted()) {
                doc.setAllSecurityToBeRemoved(true);
            }

            if (outputPdf.getParentFile() != null) outputPdf.getParentFile().mkdirs();
            doc.save(outputPdf);
        }
        return updated;
    }

    /**
     * Ids are split at their last dot into a parent path and a child index: "3.1.4" gives parent
     * "3.1" and index 4, "2" gives parent "root" and index 2. All must share one parent and the
     * indices must be consecutive.
     */
    public static MergeOutcome mergeReadingOrderBlocks(File inputPdf, File outputPdf, List<String> nodeIds) throws IOException {
        if (nodeIds == null || nodeIds.size() < 2) {
            throw new IllegalArgumentException("Select at least 2 adjacent blocks to merge.");
        }

        String sharedParentId = null;
        // Sorted by child index, so the merge order follows reading order, not request order; the
        // same index given twice keeps one entry.
        TreeMap<Integer, String> orderedByChildIdx = new TreeMap<>();

        // 1. Parse sibling indices and verify under one parent container
        for (String rawId : nodeIds) {
            // Null and blank ids are skipped, so ["1", null] fails the distinct-count check below.
            if (rawId == null || rawId.isBlank()) continue;
            String trimmed = rawId.trim();
            int dot = trimmed.lastIndexOf('.');
            String pId = dot >= 0 ? trimmed.substring(0, dot) : "root";
            String idxPart = dot >= 0 ? trimmed.substring(dot + 1) : trimmed;

            int childIdx;
            try {
                childIdx = Integer.parseInt(idxPart);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid nodeId format: " + trimmed);
            }

            if (sharedParentId == null) {
                sharedParentId = pId;
            } else if (!sharedParentId.equals(pId)) {
                throw new IllegalArgumentException("All blocks to merge must belong to the same section container.");
            }
            orderedByChildIdx.put(childIdx, trimmed);
        }

        if (orderedByChildIdx.size() < 2) {
            throw new IllegalArgumentException("Select at least 2 distinct blocks to merge.");
        }

        List<Integer> indices = new ArrayList<>(orderedByChildIdx.keySet());
        for (int i = 1; i < indices.size(); i++) {
            // The right side is an int, so the Integer on the left is unboxed and compared by
            // value; [2,3,4] passes and [2,4] is rejected.
            if (indices.get(i) != indices.get(i - 1) + 1) {
                throw new IllegalArgumentException("Selected blocks are not adjacent in reading order. Move them next to each other first, then merge.");
            }
        }

        // The lowest index survives, and its path stays valid because no sibling before it is
        // removed.
        String survivingId = orderedByChildIdx.get(indices.get(0));
        String mergedMappedTag;

        try (PDDocument doc = Loader.loadPDF(inputPdf)) {
            PDStructureTreeRoot root = doc.getDocumentCatalog().getStructureTreeRoot();
            if (root == null) {
                throw new IOException("Document has no StructTreeRoot.");
            }

            PDStructureNode parent = findParentNode(root, sharedParentId);
            if (parent == null) {
                throw new IOException("Parent container not found: " + sharedParentId);
            }

            // Indices count element children only, the same space findNodeByPath uses.
            List<PDStructureElement> siblings = getChildElements(parent);
            List<PDStructureElement> targets = new ArrayList<>(indices.size());
            for (int idx : indices) {
                if (idx < 0 || idx >= siblings.size()) {
                    throw new IOException("Block index out of range under " + sharedParentId + ": " + idx);
                }
                targets.add(siblings.get(idx));
            }

            Map<String, String> roleMap = PdfInspector.readRoleMap(root);
            List<String> mappedTags = new ArrayList<>(targets.size());
            for (PDStructureElement t : targets) {
                String raw = t.getStructureType() != null ? t.getStructureType() : "Unknown";
                mappedTags.add(PdfInspector.resolveMappedTag(raw, roleMap));
            }

            // Either every block is a list or every block is a text block; text tags may mix, and
            // the result takes the first block's tag, so [H2, P] yields an H2.
            boolean allLists = mappedTags.stream().allMatch(tag -> "L".equals(tag));
            boolean allTextBlocks = mappedTags.stream().allMatch(MERGEABLE_TEXT_BLOCK_TAGS::contains);
            if (!allLists && !allTextBlocks) {
                throw new IllegalArgumentException("Only consecutive <L> lists or consecutive text blocks (<P>, <H1>–<H6>, <Caption>, <BlockQuote>, <Note>) can be merged.");
            }

            // Record leaf count before mutation for conservation auditing
            int beforeLeafCount = 0;
            // Leaf references (MCIDs, MCRs, OBJRs) are counted before mutation for the
            // conservation check below.
            for (PDStructureElement t : targets) {
                beforeLeafCount += countSubtreeLeafRefs(t.getCOSObject(), Collections.newSetFromMap(new IdentityHashMap<>()));
            }

            PDStructureElement survivor = targets.get(0);
            mergedMappedTag = mappedTags.get(0);

            // Pinning the survivor's effective page as its own /Pg keeps its bare MCIDs on that
            // page once content from other pages is added.
            COSDictionary survivorPageDict = resolveEffectivePageDict(survivor);
            if (survivorPageDict != null && !survivor.getCOSObject().containsKey(COSName.PG)) {
                survivor.getCOSObject().setItem(COSName.PG, survivorPageDict);
            }

            // The combined /K holds the survivor's kids followed by each donor's kids in index
            // order; leaves from a different page are pinned to their page and nested elements are
            // re-parented to the survivor.
            COSArray combinedK = new COSArray();
            // Append survivor items under its owner page contexts
            appendElementKidsWithPageContext(combinedK, survivor, survivorPageDict, survivor);

            // Donor dictionaries are collected so they can be removed from the parent and their
            // ParentTree slots redirected to the survivor.
            Set<COSDictionary> absorbedDicts = Collections.newSetFromMap(new IdentityHashMap<>());
            for (int i = 1; i < targets.size(); i++) {
                PDStructureElement donor = targets.get(i);
                appendElementKidsWithPageContext(combinedK, donor, survivorPageDict, survivor);
                absorbedDicts.add(donor.getCOSObject());
            }

            // The survivor's previous /K is replaced, not extended, since its own kids were
            // already copied first.
            survivor.getCOSObject().setItem(COSName.K, combinedK);

            // Detach absorbed donor elements from parent's K array
            removeStructElementsFromParentK(parent.getCOSObject(), absorbedDicts);
            // Redirect ParentTree mappings transparently
            redirectParentTreePointers(root, absorbedDicts, survivor.getCOSObject());

            // Merging text blocks can bring nested paragraphs under the survivor; for lists the
            // tag is L and nothing is flattened.
            flattenDirectNestedParagraphsIfNeeded(root, survivor, mergedMappedTag, roleMap);
            pruneDanglingTableHeadersAndSyncIdTree(root, roleMap);

            // Validate conservation of marked-content leaf references before save
            int afterLeafCount = countSubtreeLeafRefs(survivor.getCOSObject(), Collections.newSetFromMap(new IdentityHashMap<>()));
            // The survivor must hold exactly as many leaf references as all blocks did before.
            // Example: a P with 3 MCIDs merged with a P with 2 must end with 5; otherwise the
            // method throws and nothing is saved.
            if (afterLeafCount != beforeLeafCount) {
                throw new IOException("Conservation check failed during block merge (before=" + beforeLeafCount + ", after=" + afterLeafCount + "); aborted.");
            }

            if (doc.isEncrypted()) {
                doc.setAllSecurityToBeRemoved(true);
            }

            if (outputPdf.getParentFile() != null) outputPdf.getParentFile().mkdirs();
            doc.save(outputPdf);
        }
        // The count is the number of blocks combined, survivor included.
        return new MergeOutcome(indices.size(), survivingId, mergedMappedTag);
    }

    /**
     * The root is refused before loading, and "root" is compared after trimming.
     */
    public static int unwrapContainerNode(File inputPdf, File outputPdf, String containerId) throws IOException {
        if (containerId == null || containerId.isBlank() || "root".equals(containerId.trim())) {
            throw new IllegalArgumentException("Cannot unwrap StructTreeRoot.");
        }

        int promotedCount = 0;
        try (PDDocument doc = Loader.loadPDF(inputPdf)) {
            PDStructureTreeRoot root = doc.getDocumentCatalog().getStructureTreeRoot();
            if (root == null) {
                throw new IOException("Document has no StructTreeRoot.");
            }

            PDStructureElement container = findNodeByPath(root, containerId.trim());
            if (container == null) {
                throw new IOException("Container structure node not found: " + containerId);
            }

            Map<String, String> roleMap = PdfInspector.readRoleMap(root);
            String rawTag = container.getStructureType() != null ? container.getStructureType() : "Unknown";
            String mapped = PdfInspector.resolveMappedTag(rawTag, roleMap);

            // A container whose parent is the tree root is refused, since a top-level element must
            // remain; the tag check runs only after the parent checks.
            PDStructureNode parent = container.getParent();
            if (parent == null) {
                throw new IOException("Container has no parent node: " + containerId);
            }
            if (parent instanceof PDStructureTreeRoot) {
                throw new IllegalArgumentException("Top-level root container (<" + mapped + ">) directly under StructTreeRoot is required by PDF/UA and cannot be unwrapped.");
            }
            if (!(parent instanceof PDStructureElement)) {
                throw new IllegalArgumentException("Top-level root container (<" + mapped + ">) directly under StructTreeRoot is required by PDF/UA and cannot be unwrapped.");
            }

            // Only pure grouping containers are unwrapped; anything else throws with the resolved
            // tag in the message.
            if (!UNWRAPPABLE_GROUPING_TAGS.contains(mapped)) {
                throw new IllegalArgumentException("Only grouping containers (<Div>, <Sect>, <Part>, <Art>, <NonStruct>, <Aside>, <Index>) can be unwrapped (got <" + mapped + ">).");
            }

            PDStructureElement parentElem = (PDStructureElement) parent;
            String parentRawTag = parentElem.getStructureType() != null ? parentElem.getStructureType() : "Unknown";
            String parentMapped = PdfInspector.resolveMappedTag(parentRawTag, roleMap);
            // True when the parent is Document, Part, Art, Sect or Index, which selects the branch
            // that wraps bare leaves in new P elements.
            boolean parentForbidsBareContent = NO_DIRECT_CONTENT_CONTAINER_TAGS.contains(parentMapped);

            // Conservation is measured on the whole parent subtree before and after the splice.
            int beforeParentLeaves = countSubtreeLeafRefs(parent.getCOSObject(), Collections.newSetFromMap(new IdentityHashMap<>()));
            COSDictionary parentEffectivePage = resolveEffectivePageDict(parentElem);
            COSDictionary containerEffectivePage = resolveEffectivePageDict(container);

            // A copy of the container's kids with raw references kept, so indirect items are
            // written back unchanged.
            COSArray rawContainerKids = extractRawKidsArray(container.getCOSObject());
            COSArray replacementItems = new COSArray();

            Set<COSDictionary> absorbedContainerSet = Collections.newSetFromMap(new IdentityHashMap<>());
            absorbedContainerSet.add(container.getCOSObject());

            // The parent may hold content directly: all kids are lifted with page context, the
            // container is replaced in place, and ParentTree slots that pointed to the container
            // now point to the parent.
            if (!parentForbidsBareContent) {
                // Lift entire child kids directly into parent K array
                appendElementKidsWithPageContext(replacementItems, container, parentEffectivePage, parentElem);
                // Counts every lifted kid, MCIDs included.
                promotedCount = replacementItems.size();
                spliceParentK(parent.getCOSObject(), container.getCOSObject(), replacementItems);
                redirectParentTreePointers(root, absorbedContainerSet, parentElem.getCOSObject());
            } else {
                // Parent may not hold bare content: lift structure elements, wrap runs of leaf content in <P>
                COSArray currentRun = null;
                // Consecutive leaf kids are grouped into one new P. Example: container kids [MCID
                // 0, MCID 1, Sect, MCID 2] become [P(0,1), Sect, P(2)] in the parent and
                // promotedCount is 3.
                PDStructureElement currentRunP = null;

                for (int i = 0; i < rawContainerKids.size(); i++) {
                    COSBase rawItem = rawContainerKids.get(i);
                    COSBase resolved = rawItem instanceof COSObject ? ((COSObject) rawItem).getObject() : rawItem;

                    if (isStructElemDict(resolved)) {
                        // An element child closes the current run, so leaves before and after it
                        // land in different P elements.
                        if (currentRunP != null) {
                            currentRunP.getCOSObject().setItem(COSName.K, currentRun);
                            currentRun = null;
                            currentRunP = null;
                        }
                        // Lift child structure elements directly
                        COSDictionary childDict = (COSDictionary) resolved;
                        // Lifted elements are re-parented to the container's parent and pinned to
                        // the container's page when that differs from the parent's and no /Pg
                        // exists yet.
                        childDict.setItem(COSName.P, parentElem.getCOSObject());
                        if (containerEffectivePage != null && containerEffectivePage != parentEffectivePage && !childDict.containsKey(COSName.PG)) {
                            childDict.setItem(COSName.PG, containerEffectivePage);
                        }
                        replacementItems.add(rawItem);
                        promotedCount++;
                    } else {
                        // Wrap orphaned items or plain leaves in <P>
                        if (currentRunP == null) {
                            // The new P is created under the parent, pinned to the container's
                            // page so its bare MCIDs keep pointing at the same page, and given the
                            // namespace logic of the retag path.
                            currentRunP = new PDStructureElement("P", parentElem);
                            if (containerEffectivePage != null) {
                                currentRunP.getCOSObject().setItem(COSName.PG, containerEffectivePage);
                            }
                            applyStructureTypeWithPdf2Namespace(doc, root, currentRunP, "P");
                            currentRun = new COSArray();
                            replacementItems.add(currentRunP.getCOSObject());
                            promotedCount++;
                        }
                        // The run's owning page is the pinned container page, or the page
                        // inherited through the parent when the container had none.
                        COSDictionary runOwnerPage = resolveEffectivePageDict(currentRunP);
                        // Leaves are copied as they are unless the run's page differs from the
                        // container's, in which case bare MCIDs become MCR dictionaries pinned to
                        // their page.
                        COSBase adaptedItem = adaptLeafKidForTargetPage(rawItem, resolved, containerEffectivePage, runOwnerPage);
                        // After adding the leaf, its own ParentTree slot is re-pointed from the
                        // container to the new P.
                        currentRun.add(adaptedItem);
                        // Re-point ParentTree to single leaf mapping
                        redirectSingleLeafParentTreePointer(doc, root, adaptedItem, container.getCOSObject(), currentRunP.getCOSObject(), runOwnerPage);
                    }
                }

                // The last open run receives its /K here, since no element followed it to close
                // it.
                if (currentRunP != null) {
                    currentRunP.getCOSObject().setItem(COSName.K, currentRun);
                }
                // The container's position in the parent's /K is replaced by the lifted elements
                // and new paragraphs.
                spliceParentK(parent.getCOSObject(), container.getCOSObject(), replacementItems);
            }

            // A mismatch throws before saving, so no output is written.
            int afterParentLeaves = countSubtreeLeafRefs(parent.getCOSObject(), Collections.newSetFromMap(new IdentityHashMap<>()));
            if (afterParentLeaves != beforeParentLeaves) {
                throw new IOException("Conservation check failed during container unwrap (before=" + beforeParentLeaves + ", after=" + afterParentLeaves + "); aborted.");
            }

            pruneDanglingTableHeadersAndSyncIdTree(root, roleMap);

            if (doc.isEncrypted()) {
                doc.setAllSecurityToBeRemoved(true);
            }

            if (outputPdf.getParentFile() != null) outputPdf.getParentFile().mkdirs();
            doc.save(outputPdf);
        }
        return promotedCount;
    }

    /**
     * PDF 2.0 mode applies when the header version is at least 2.0 or the root already declares
     * /Namespaces.
     */
    private static boolean isPdf2OrNamespacesActive(PDDocument doc, PDStructureTreeRoot root) {
        if (doc != null && doc.getVersion() >= 2.0f) {
            return true;
        }
        if (root != null && root.getCOSObject().containsKey(COS_NAMESPACES_KEY)) {
            return true;
        }
        return false;
    }

    /**
     * Creates /Namespaces on the root when missing, returns the entry whose /NS string equals the
     * URI, or appends a new Namespace dictionary for it.
     */
    private static COSDictionary findOrCreateNamespaceDict(PDStructureTreeRoot root, String uri) {
        COSArray nsArray = root.getCOSObject().getCOSArray(COS_NAMESPACES_KEY);
        if (nsArray == null) {
            nsArray = new COSArray();
            root.getCOSObject().setItem(COS_NAMESPACES_KEY, nsArray);
        }
        // Retrieve if existing
        for (int i = 0; i < nsArray.size(); i++) {
            COSBase item = nsArray.getObject(i);
            if (item instanceof COSDictionary) {
                COSDictionary d = (COSDictionary) item;
                if (uri.equals(d.getString(COS_NS_KEY))) {
                    return d;
                }
            }
        }
        // Create if not found
        COSDictionary created = new COSDictionary();
        // New entries are typed Namespace and carry the URI as a string.
        created.setItem(COSName.TYPE, COSName.getPDFName("Namespace"));
        created.setString(COS_NS_KEY, uri);
        nsArray.add(created);
        return created;
    }

    /**
     * In PDF 2.0 mode Note is written as FENote; other tags are written as requested. Returns the
     * tag actually written.
     */
    private static String applyStructureTypeWithPdf2Namespace(
            PDDocument doc,
            PDStructureTreeRoot root,
            PDStructureElement elem,
            String requestedTag) {
        // Decides both the Note mapping and, below, nothing else: namespace assignment has its own
        // condition.
        boolean pdf2 = isPdf2OrNamespacesActive(doc, root);
        // Map standard Note to FENote for PDF 2.0 footnote/endnote semantics
        String effectiveTag = (pdf2 && "Note".equals(requestedTag)) ? "FENote" : requestedTag;

        // Apply structure tag
        elem.setStructureType(effectiveTag);

        // Synchronize namespace assignments
        if (root != null && (root.getCOSObject().containsKey(COS_NAMESPACES_KEY) || elem.getCOSObject().containsKey(COS_NS_KEY))) {
            // A namespace is assigned only when the root already has /Namespaces or the element
            // already has /NS, so a PDF 2.0 file without namespaces gets FENote but no /NS; the
            // URI depends on whether the written tag belongs to the PDF 2.0 set.
            String targetUri = PDF_2_0_SSN_TAGS.contains(effectiveTag)
                    ? "http://iso.org/pdf2/ssn"
                    : "http://iso.org/pdf/ssn";
            COSDictionary nsDict = findOrCreateNamespaceDict(root, targetUri);
            elem.getCOSObject().setItem(COS_NS_KEY, nsDict);
        }

        // Callers use the returned tag for follow-up checks such as paragraph flattening.
        return effectiveTag;
    }

    /**
     * Only for a P or heading target, each direct child that is itself a P or heading is replaced
     * inline by its own kids; deeper levels are not examined. Example: P[MCID 0, P[MCID 1, MCID
     * 2], Span] becomes P[0, 1, 2, Span].
     */
    private static void flattenDirectNestedParagraphsIfNeeded(
            PDStructureTreeRoot root,
            PDStructureElement targetElem,
            String targetMappedTag,
            Map<String, String> roleMap) {
        // Other target tags may hold paragraphs legitimately, so nothing is done for them.
        if (!PARAGRAPH_OR_HEADING_TAGS.contains(targetMappedTag)) return;

        COSArray rawKids = extractRawKidsArray(targetElem.getCOSObject());
        boolean hasNestedP = false;
        for (int i = 0; i < rawKids.size(); i++) {
            COSBase resolved = rawKids.getObject(i);
            if (isStructElemDict(resolved)) {
                String childS = ((COSDictionary) resolved).getNameAsString(COSName.S);
                String childMapped = PdfInspector.resolveMappedTag(childS != null ? childS : "Unknown", roleMap);
                if (PARAGRAPH_OR_HEADING_TAGS.contains(childMapped)) {
                    hasNestedP = true;
                    break;
                }
            }
        }
        // The scan avoids rewriting /K when no direct child needs flattening.
        if (!hasNestedP) return;

        // Absorbed leaves are adapted to the target's effective page, and grandchild elements are
        // re-parented to the target.
        COSDictionary targetPageDict = resolveEffectivePageDict(targetElem);
        COSArray flattened = new COSArray();
        Set<COSDictionary> absorbedInnerPs = Collections.newSetFromMap(new IdentityHashMap<>());

        // The second pass keeps raw references for items that stay, so indirect kids remain
        // indirect.
        for (int i = 0; i < rawKids.size(); i++) {
            COSBase rawItem = rawKids.get(i);
            COSBase resolved = rawItem instanceof COSObject ? ((COSObject) rawItem).getObject() : rawItem;
            if (isStructElemDict(resolved)) {
                COSDictionary childDict = (COSDictionary) resolved;
                String childS = childDict.getNameAsString(COSName.S);
                String childMapped = PdfInspector.resolveMappedTag(childS != null ? childS : "Unknown", roleMap);
                if (PARAGRAPH_OR_HEADING_TAGS.contains(childMapped)) {
                    PDStructureElement childElem = new PDStructureElement(childDict);
                    appendElementKidsWithPageContext(flattened, childElem, targetPageDict, targetElem);
                    absorbedInnerPs.add(childDict);
                    continue;
                }
            }
            flattened.add(rawItem);
        }
        // /K is always written as an array here, even when it held a single item before.
        targetElem.getCOSObject().setItem(COSName.K, flattened);
        // ParentTree slots that pointed to absorbed children now point to the target, matching
        // where their leaves moved.
        redirectParentTreePointers(root, absorbedInnerPs, targetElem.getCOSObject());
    }

    /**
     * Prefers the element's own page; otherwise finds the nearest ancestor /Pg and matches it by
     * identity in the page tree, wrapping the dictionary in a new PDPage when it is not found
     * there, so collection still keys on the same dictionary.
     */
    private static PDPage resolveInheritedPage(PDDocument doc, PDStructureElement elem) {
        if (elem == null) return null;
        if (elem.getPage() != null) return elem.getPage();
        COSDictionary pgDict = resolveEffectivePageDict(elem);
        if (pgDict != null && doc != null) {
            for (PDPage p : doc.getPages()) {
                if (p.getCOSObject() == pgDict) return p;
            }
            return new PDPage(pgDict);
        }
        return null;
    }

    /**
     * Returns the first /Pg found on the element or up its /P chain; the walk ends at a missing or
     * non-dictionary /P or on a cycle, giving null, as at the tree root.
     */
    private static COSDictionary resolveEffectivePageDict(PDStructureElement elem) {
        if (elem == null) return null;
        COSDictionary cur = elem.getCOSObject();
        Set<COSDictionary> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        while (cur != null && visited.add(cur)) {
            COSDictionary pg = cur.getCOSDictionary(COSName.PG);
            if (pg != null) return pg;
            COSBase pBase = cur.getDictionaryObject(COSName.P);
            if (pBase instanceof COSDictionary) {
                cur = (COSDictionary) pBase;
            } else {
                cur = null;
            }
        }
        return null;
    }

    /**
     * Keeps a leaf meaningful after it moves under an owner with another effective page. Example:
     * a bare MCID 3 from page A placed under an owner on page B becomes <</Type /MCR /Pg A /MCID
     * 3>>; on the same page the integer is kept. MCR and OBJR dictionaries are edited in place,
     * never copied.
     */
    private static COSBase adaptLeafKidForTargetPage(
            COSBase rawItem,
            COSBase resolved,
            COSDictionary donorPageDict,
            COSDictionary targetOwnerPageDict) {
        // A donor without a known page never triggers pinning.
        boolean pageDiffers = donorPageDict != null && donorPageDict != targetOwnerPageDict;

        // Only a bare integer can be replaced by a new object; dictionaries are returned as the
        // same raw item.
        if (resolved instanceof COSInteger) {
            int mcid = ((COSInteger) resolved).intValue();
            if (pageDiffers) {
                // Promote bare MCID integer to an MCR dictionary pinned to the donor page
                COSDictionary mcr = new COSDictionary();
                mcr.setItem(COSName.TYPE, COSName.MCR);
                mcr.setItem(COSName.PG, donorPageDict);
                mcr.setInt(COSName.MCID, mcid);
                return mcr;
            }
            return rawItem;
        } else if (resolved instanceof COSDictionary) {
            COSDictionary d = (COSDictionary) resolved;
            COSName type = d.getCOSName(COSName.TYPE);
            // An OBJR without /Pg takes the donor page, or failing that the referenced object's
            // /P, and it is pinned only when that page differs from the owner's.
            if (COSName.OBJR.equals(type)) {
                if (!d.containsKey(COSName.PG)) {
                    COSDictionary effObjPage = donorPageDict;
                    if (effObjPage == null) {
                        COSDictionary objDict = d.getCOSDictionary(COSName.OBJ);
                        if (objDict != null) {
                            effObjPage = objDict.getCOSDictionary(COSName.P);
                        }
                    }
                    if (effObjPage != null && effObjPage != targetOwnerPageDict) {
                        d.setItem(COSName.PG, effObjPage);
                    }
                }
                return rawItem;
            } else if (COSName.MCR.equals(type) || d.containsKey(COSName.MCID)) {
                // Pin the donor page on the MCR when the owner page differs
                if (pageDiffers && !d.containsKey(COSName.PG)) {
                    // An MCR that already carries /Pg keeps it, since that entry already fixes its
                    // page.
                    d.setItem(COSName.PG, donorPageDict);
                }
                return rawItem;
            }
        }
        return rawItem;
    }

    /**
     * Finds the ParentTree slot for one moved leaf and points it at the new owner, but only when
     * it still points at the old one. An OBJR uses its object's StructParent key; an MCID uses the
     * StructParents array of its /Stm, its /Pg or the default page, at index MCID.
     */
    private static void redirectSingleLeafParentTreePointer(
            PDDocument doc,
            PDStructureTreeRoot root,
            COSBase adaptedItem,
            COSDictionary fromDict,
            COSDictionary toDict,
            COSDictionary defaultPageDict) {
        // Nothing to redirect without a ParentTree.
        if (root == null || root.getParentTree() == null) return;
        COSBase resolved = adaptedItem instanceof COSObject ? ((COSObject) adaptedItem).getObject() : adaptedItem;
        Integer mcid = null;
        COSDictionary ownerStreamOrPage = defaultPageDict;

        if (resolved instanceof COSInteger) {
            mcid = ((COSInteger) resolved).intValue();
        } else if (resolved instanceof COSDictionary) {
            COSDictionary d = (COSDictionary) resolved;
            // The object-reference case ends here whether or not a key was found.
            if (COSName.OBJR.equals(d.getCOSName(COSName.TYPE))) {
                COSDictionary obj = d.getCOSDictionary(COSName.OBJ);
                if (obj != null) {
                    int sp = obj.getInt(COSName.STRUCT_PARENT, -1);
                    if (sp >= 0) {
                        replaceParentTreeScalarKey(root.getParentTree().getCOSObject(), sp, fromDict, toDict, Collections.newSetFromMap(new IdentityHashMap<>()));
                    }
                }
                return;
            }
            // The MCR's own /Stm or /Pg overrides the default page, because its MCID is numbered
            // in that stream or page.
            if (d.containsKey(COSName.MCID)) {
                mcid = d.getInt(COSName.MCID, -1);
                COSDictionary stm = d.getCOSDictionary(COSName.getPDFName("Stm"));
                if (stm != null) {
                    ownerStreamOrPage = stm;
                } else if (d.getCOSDictionary(COSName.PG) != null) {
                    ownerStreamOrPage = d.getCOSDictionary(COSName.PG);
                }
            }
        }

        // Leaves with no MCID, a negative one or no owner are left alone, as are owners without
        // StructParents.
        if (mcid == null || mcid < 0 || ownerStreamOrPage == null) return;
        int sp = ownerStreamOrPage.getInt(COSName.STRUCT_PARENTS, -1);
        if (sp >= 0) {
            replaceParentTreeArraySlot(root.getParentTree().getCOSObject(), sp, mcid, fromDict, toDict, Collections.newSetFromMap(new IdentityHashMap<>()));
        }
    }

    /**
     * Searches /Nums of each node and its /Kids for the key, then swaps the array slot at the MCID
     * only when it holds fromDict by identity; the first matching key ends the search, and the
     * visited set stops cycles.
     */
    private static void replaceParentTreeArraySlot(COSDictionary treeNodeDict, int targetKey, int mcid, COSDictionary fromDict, COSDictionary toDict, Set<COSDictionary> visited) {
        if (treeNodeDict == null || !visited.add(treeNodeDict)) return;
        COSArray nums = treeNodeDict.getCOSArray(COSName.NUMS);
        if (nums != null) {
            for (int i = 0; i + 1 < nums.size(); i += 2) {
                COSBase k = nums.getObject(i);
                if (k instanceof COSInteger && ((COSInteger) k).intValue() == targetKey) {
                    COSBase val = nums.getObject(i + 1);
                    if (val instanceof COSArray) {
                        COSArray arr = (COSArray) val;
                        // An out-of-range MCID or a slot pointing elsewhere leaves the array
                        // unchanged.
                        if (mcid >= 0 && mcid < arr.size() && arr.getObject(mcid) == fromDict) {
                            arr.set(mcid, toDict);
                        }
                    }
                    // Returns at the first node holding the key even when the value was not an
                    // array.
                    return;
                }
            }
        }
        COSArray kids = treeNodeDict.getCOSArray(COSName.KIDS);
        if (kids != null) {
            for (int i = 0; i < kids.size(); i++) {
                COSBase kid = kids.getObject(i);
                if (kid instanceof COSDictionary) {
                    replaceParentTreeArraySlot((COSDictionary) kid, targetKey, mcid, fromDict, toDict, visited);
                }
            }
        }
    }

    /**
     * Same search as the array variant, for ParentTree values that point directly at one element,
     * as used for annotations.
     */
    private static void replaceParentTreeScalarKey(COSDictionary treeNodeDict, int targetKey, COSDictionary fromDict, COSDictionary toDict, Set<COSDictionary> visited) {
        if (treeNodeDict == null || !visited.add(treeNodeDict)) return;
        COSArray nums = treeNodeDict.getCOSArray(COSName.NUMS);
        if (nums != null) {
            for (int i = 0; i + 1 < nums.size(); i += 2) {
                COSBase k = nums.getObject(i);
                if (k instanceof COSInteger && ((COSInteger) k).intValue() == targetKey) {
                    if (nums.getObject(i + 1) == fromDict) {
                        nums.set(i + 1, toDict);
                    }
                    return;
                }
            }
        }
        COSArray kids = treeNodeDict.getCOSArray(COSName.KIDS);
        if (kids != null) {
            for (int i = 0; i < kids.size(); i++) {
                COSBase kid = kids.getObject(i);
                if (kid instanceof COSDictionary) {
                    replaceParentTreeScalarKey((COSDictionary) kid, targetKey, fromDict, toDict, visited);
                }
            }
        }
    }

    /**
     * MCR and OBJR dictionaries are never elements; any other dictionary counts when typed
     * StructElem or carrying /S, so an untyped dictionary with /S qualifies.
     */
    private static boolean isStructElemDict(COSBase base) {
        if (!(base instanceof COSDictionary)) return false;
        COSDictionary d = (COSDictionary) base;
        COSName type = d.getCOSName(COSName.TYPE);
        if (COSName.MCR.equals(type) || COSName.OBJR.equals(type)) {
            return false;
        }
        return COSName.STRUCT_ELEM.equals(type) || d.containsKey(COSName.S);
    }

    /**
     * Returns a new array copy of /K so callers can rebuild /K freely: array items are copied raw,
     * a single kid is wrapped raw (an indirect reference stays a reference), and an absent /K
     * gives an empty array.
     */
    private static COSArray extractRawKidsArray(COSDictionary dict) {
        COSArray out = new COSArray();
        COSBase kBase = dict.getDictionaryObject(COSName.K);
        if (kBase == null) return out;
        if (kBase instanceof COSArray) {
            COSArray arr = (COSArray) kBase;
            for (int i = 0; i < arr.size(); i++) {
                out.add(arr.get(i));
            }
        } else {
            out.add(dict.getItem(COSName.K));
        }
        return out;
    }

    /**
     * Copies the donor's kids into destK: leaves pass through adaptLeafKidForTargetPage, element
     * children are re-parented to the target owner and pinned to the donor page when it differs
     * and they have no /Pg, and anything else is copied as is.
     */
    private static void appendElementKidsWithPageContext(
            COSArray destK,
            PDStructureElement donor,
            COSDictionary targetOwnerPageDict,
            PDStructureElement targetOwnerElem) {
        COSDictionary donorPageDict = resolveEffectivePageDict(donor);
        boolean pageDiffers = donorPageDict != null && donorPageDict != targetOwnerPageDict;

        COSArray rawKids = extractRawKidsArray(donor.getCOSObject());
        for (int i = 0; i < rawKids.size(); i++) {
            COSBase rawItem = rawKids.get(i);
            COSBase resolved = rawItem instanceof COSObject ? ((COSObject) rawItem).getObject() : rawItem;

            // Integers and non-element dictionaries are leaves here; a dictionary without /Type
            // and /S therefore counts as a leaf.
            if (resolved instanceof COSInteger || (resolved instanceof COSDictionary && !isStructElemDict(resolved))) {
                // MCID integer or leaf marked-content dictionary
                COSBase adaptedItem = adaptLeafKidForTargetPage(rawItem, resolved, donorPageDict, targetOwnerPageDict);
                destK.add(adaptedItem);
            } else if (resolved instanceof COSDictionary) {
                // Child elements are re-parented in place, so their /P points at the new owner
                // even before the caller rewrites /K.
                COSDictionary d = (COSDictionary) resolved;
                // Re-parent element dictionaries under survivor element
                d.setItem(COSName.P, targetOwnerElem.getCOSObject());
                // Pinning keeps a moved child's bare MCIDs resolving on the donor page.
                if (pageDiffers && !d.containsKey(COSName.PG)) {
                    d.setItem(COSName.PG, donorPageDict);
                }
                destK.add(rawItem);
            } else {
                destK.add(rawItem);
            }
        }
    }

    /**
     * Drops kids whose resolved dictionary is in the set, compared by identity, and always writes
     * /K back as an array.
     */
    private static void removeStructElementsFromParentK(COSDictionary parentDict, Set<COSDictionary> removeDicts) {
        COSArray oldKids = extractRawKidsArray(parentDict);
        COSArray newKids = new COSArray();
        for (int i = 0; i < oldKids.size(); i++) {
            COSBase raw = oldKids.get(i);
            COSBase resolved = raw instanceof COSObject ? ((COSObject) raw).getObject() : raw;
            if (resolved instanceof COSDictionary && removeDicts.contains(resolved)) {
                continue; // Remove absorbed elements
            }
            newKids.add(raw);
        }
        // The order of the remaining kids is preserved.
        parentDict.setItem(COSName.K, newKids);
    }

    /**
     * Replaces the target dictionary's position in the parent's /K with the replacement items,
     * keeping the order of every other kid.
     */
    private static void spliceParentK(COSDictionary parentDict, COSDictionary targetDict, COSArray replacement) {
        COSArray oldKids = extractRawKidsArray(parentDict);
        COSArray newKids = new COSArray();
        for (int i = 0; i < oldKids.size(); i++) {
            COSBase raw = oldKids.get(i);
            COSBase resolved = raw instanceof COSObject ? ((COSObject) raw).getObject() : raw;
            if (resolved == targetDict) {
                // Splice contained elements inline
                for (int j = 0; j < replacement.size(); j++) {
                    newKids.add(replacement.get(j));
                }
            } else {
                newKids.add(raw);
            }
        }
        parentDict.setItem(COSName.K, newKids);
    }

    /**
     * Does nothing without a ParentTree or without dictionaries to redirect.
     */
    private static void redirectParentTreePointers(PDStructureTreeRoot root, Set<COSDictionary> fromDicts, COSDictionary toDict) {
        if (root == null || fromDicts.isEmpty() || toDict == null) return;
        PDNumberTreeNode parentTree = root.getParentTree();
        if (parentTree == null) return;
        redirectParentTreeNodeRecursive(parentTree.getCOSObject(), fromDicts, toDict, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    /**
     * Rewrites every ParentTree reference to any of the old dictionaries, both MCID array slots
     * and single-element values, across all /Nums and /Kids; the visited set stops cyclic trees.
     */
    private static void redirectParentTreeNodeRecursive(COSDictionary treeNodeDict, Set<COSDictionary> fromDicts, COSDictionary toDict, Set<COSDictionary> visited) {
        if (treeNodeDict == null || !visited.add(treeNodeDict)) return;
        COSArray nums = treeNodeDict.getCOSArray(COSName.NUMS);
        if (nums != null) {
            for (int i = 0; i + 1 < nums.size(); i += 2) {
                COSBase val = nums.getObject(i + 1);
                if (val instanceof COSArray) {
                    COSArray arr = (COSArray) val;
                    for (int j = 0; j < arr.size(); j++) {
                        COSBase item = arr.getObject(j);
                        if (item instanceof COSDictionary && fromDicts.contains(item)) {
                            arr.set(j, toDict);
                        }
                    }
                } else if (val instanceof COSDictionary && fromDicts.contains(val)) {
                    // Single-element values are replaced when they point to one of the old
                    // dictionaries.
                    nums.set(i + 1, toDict);
                }
            }
        }
        COSArray kids = treeNodeDict.getCOSArray(COSName.KIDS);
        if (kids != null) {
            for (int i = 0; i < kids.size(); i++) {
                COSBase kid = kids.getObject(i);
                if (kid instanceof COSDictionary) {
                    redirectParentTreeNodeRecursive((COSDictionary) kid, fromDicts, toDict, visited);
                }
            }
        }
    }

    /**
     * Counts leaf references in the subtree: bare MCIDs, MCR and OBJR dictionaries and any
     * dictionary with /MCID each count 1, and element children are counted recursively. Example:
     * P[MCID 0, Span[MCID 1, OBJR]] gives 3. The visited set makes a shared element count once.
     */
    private static int countSubtreeLeafRefs(COSDictionary nodeDict, Set<COSDictionary> visited) {
        if (nodeDict == null || !visited.add(nodeDict)) return 0;
        COSArray kids = extractRawKidsArray(nodeDict);
        int count = 0;
        for (int i = 0; i < kids.size(); i++) {
            COSBase resolved = kids.getObject(i);
            if (resolved instanceof COSInteger) {
                count++;
            } else if (resolved instanceof COSDictionary) {
                COSDictionary d = (COSDictionary) resolved;
                COSName type = d.getCOSName(COSName.TYPE);
                // The leaf test comes before the element test, so a dictionary with /MCID is a
                // leaf even if it also has /S.
                if (COSName.MCR.equals(type) || COSName.OBJR.equals(type) || d.containsKey(COSName.MCID)) {
                    count++;
                } else if (isStructElemDict(d)) {
                    count += countSubtreeLeafRefs(d, visited);
                }
            }
        }
        return count;
    }

    /**
     * Text-showing operators wrapped individually when they are not part of a fully wrapped text
     * object.
     */
    private static final Set<String> TEXT_SHOWING_OPS = new HashSet<>(Arrays.asList("Tj", "TJ", "'", "\""));
    /**
     * Path construction operators that start a path run.
     */
    private static final Set<String> PATH_CONSTRUCT_OPS = new HashSet<>(Arrays.asList("m", "l", "c", "v", "y", "h", "re"));
    /**
     * Painting operators that end a path run.
     */
    private static final Set<String> PATH_PAINT_OPS = new HashSet<>(Arrays.asList("S", "s", "f", "F", "f*", "B", "B*", "b", "b*"));

    /**
     * Requires a structure tree. A null or non-positive targetPage processes every page, otherwise
     * only that 1-based page. The result adds wraps made in page content and wraps made inside
     * form XObjects.
     */
    public static int markUntaggedContentAsArtifacts(File inputPdf, File outputPdf, Integer targetPage) throws IOException {
        int totalWrapped = 0;
        try (PDDocument doc = Loader.loadPDF(inputPdf)) {
            PDStructureTreeRoot root = doc.getDocumentCatalog().getStructureTreeRoot();
            if (root == null) {
                throw new IOException("Document has no StructTreeRoot. Run Vector Auto-Tag or Offline OCR & Auto-Tag instead of marking the entire document as Artifact.");
            }

            // Shared across pages, so a tagged form drawn on several pages is rewritten once.
            Set<COSStream> visitedForms = Collections.newSetFromMap(new IdentityHashMap<>());
            for (int p = 0; p < doc.getNumberOfPages(); p++) {
                int pageNum = p + 1;
                // A page number past the end simply matches no page and nothing is wrapped.
                if (targetPage != null && targetPage > 0 && pageNum != targetPage) continue;

                PDPage page = doc.getPage(p);
                PDFStreamParser parser = new PDFStreamParser(page);
                List<Object> tokens = parser.parse();
                if (tokens.isEmpty()) continue;

                // At page level the page's resources serve both as local resources and as the
                // fallback for named properties.
                UntaggedWrapOutcome pageOut = wrapUntaggedTokensInStream(doc, tokens, page.getResources(), page.getResources(), visitedForms);
                // The page gets a new single stream only when its own content changed.
                if (pageOut.wrappedCount > 0) {
                    PDStream newStream = new PDStream(doc);
                    try (OutputStream os = newStream.createOutputStream(COSName.FLATE_DECODE)) {
                        ContentStreamWriter writer = new ContentStreamWriter(os);
                        writer.writeTokens(pageOut.tokens);
                    }
                    page.setContents(newStream);
                    totalWrapped += pageOut.wrappedCount;
                }
                // Forms are rewritten in place, so their counts are added even when the page
                // stream itself stays the same.
                totalWrapped += pageOut.nestedWrappedCount;
            }

            if (doc.isEncrypted()) {
                doc.setAllSecurityToBeRemoved(true);
            }

            if (outputPdf.getParentFile() != null) outputPdf.getParentFile().mkdirs();
            doc.save(outputPdf);
        }
        return totalWrapped;
    }

    /**
     * The rewritten tokens plus counts of wraps in this stream and in nested forms.
     */
    private static final class UntaggedWrapOutcome {
        final List<Object> tokens;
        final int wrappedCount;
        final int nestedWrappedCount;

        UntaggedWrapOutcome(List<Object> tokens, int wrappedCount, int nestedWrappedCount) {
            this.tokens = tokens;
            this.wrappedCount = wrappedCount;
            this.nestedWrappedCount = nestedWrappedCount;
        }
    }

    /**
     * Groups operands with the operator that follows them. Example: [1 0 0 1 0 0 cm BT] gives
     * [[1,0,0,1,0,0,cm],[BT]]. Operands left at the end without an operator form a last
     * instruction without one, which callers copy through.
     */
    private static List<List<Object>> parseInstructions(List<Object> tokens) {
        List<List<Object>> instructions = new ArrayList<>();
        List<Object> currentOperands = new ArrayList<>();
        for (Object tok : tokens) {
            if (tok instanceof Operator) {
                List<Object> inst = new ArrayList<>(currentOperands.size() + 1);
                inst.addAll(currentOperands);
                inst.add(tok);
                instructions.add(inst);
                currentOperands.clear();
            } else {
                currentOperands.add(tok);
            }
        }
        if (!currentOperands.isEmpty()) {
            List<Object> trailing = new ArrayList<>(currentOperands);
            instructions.add(trailing);
        }
        return instructions;
    }

    /**
     * True when the form has its own StructParents, contains a BDC that resolves an MCID, or draws
     * a nested form that does.
     */
    private static boolean formContainsStructureMcids(PDFormXObject form, PDResources pageResources, Set<COSStream> seen) {
        if (form == null) return false;
        COSStream stm = form.getCOSObject();
        // The StructParents check runs before the seen check, so such a form answers true however
        // often it is reached.
        if (stm.getInt(COSName.STRUCT_PARENTS, -1) >= 0) return true;
        // A form already examined on this path answers false, which also stops cycles.
        if (!seen.add(stm)) return false;

        try {
            PDResources localRes = form.getResources();
            PDFStreamParser parser = new PDFStreamParser(form);
            List<Object> tokens = parser.parse();
            for (int i = 0; i + 2 < tokens.size(); i++) {
                if (tokens.get(i) instanceof COSName
                        && (tokens.get(i + 1) instanceof COSDictionary || tokens.get(i + 1) instanceof COSName)
                        && tokens.get(i + 2) instanceof Operator
                        && "BDC".equals(((Operator) tokens.get(i + 2)).getName())) {
                    // Named properties resolve in the form's resources first and then the page's.
                    if (resolveBdcMcid(tokens.get(i + 1), localRes, pageResources) >= 0) {
                        return true;
                    }
                }
            }
            // Any parse or lookup failure is swallowed and the form is treated as containing no
            // MCIDs.
            if (localRes != null) {
                for (COSName name : localRes.getXObjectNames()) {
                    PDXObject xo = localRes.getXObject(name);
                    if (xo instanceof PDFormXObject) {
                        if (formContainsStructureMcids((PDFormXObject) xo, pageResources, seen)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Walks the stream instruction by instruction and wraps content that is not inside an Artifact
     * sequence or an MCID-bearing BDC in /Artifact BMC ... EMC: whole text objects when possible,
     * otherwise single text operators, path runs up to their paint, shadings, inline images and
     * XObject draws.
     */
    private static UntaggedWrapOutcome wrapUntaggedTokensInStream(
            PDDocument doc,
            List<Object> tokens,
            PDResources localResources,
            PDResources pageResources,
            Set<COSStream> visitedForms) throws IOException {
        List<List<Object>> instructions = parseInstructions(tokens);
        List<Object> rewritten = new ArrayList<>(tokens.size() + 32);
        // One entry per open marked-content sequence, true when that sequence is an Artifact or
        // carries an MCID.
        Deque<Boolean> qualifiesAsTaggedOrArtifact = new ArrayDeque<>();
        // Tracks whether the walk is between BT and ET, which selects per-operator text wrapping
        // over path wrapping.
        boolean inTextObject = false;

        int wrapped = 0;
        int nestedWrapped = 0;

        int i = 0;
        while (i < instructions.size()) {
            List<Object> inst = instructions.get(i);
            Object last = inst.get(inst.size() - 1);
            // A trailing instruction without an operator is copied unchanged.
            if (!(last instanceof Operator)) {
                rewritten.addAll(inst);
                i++;
                continue;
            }
            String op = ((Operator) last).getName();

            // Track marked-content scope nesting
            if ("BMC".equals(op)) {
                // A BMC protects its content only when its tag is Artifact; other BMC tags do not.
                boolean isArt = !inst.isEmpty() && inst.get(0) instanceof COSName
                        && "Artifact".equals(((COSName) inst.get(0)).getName());
                qualifiesAsTaggedOrArtifact.push(isArt);
                rewritten.addAll(inst);
                i++;
                continue;
            }
            if ("BDC".equals(op)) {
                boolean isArt = !inst.isEmpty() && inst.get(0) instanceof COSName
                        && "Artifact".equals(((COSName) inst.get(0)).getName());
                // A BDC protects when it is an Artifact or its properties resolve an MCID, so a
                // BDC carrying only other properties does not.
                boolean hasMcid = inst.size() >= 3 && resolveBdcMcid(inst.get(1), localResources, pageResources) >= 0;
                qualifiesAsTaggedOrArtifact.push(isArt || hasMcid);
                rewritten.addAll(inst);
                i++;
                continue;
            }
            if ("EMC".equals(op)) {
                // An EMC without an open sequence is copied without touching the stack.
                if (!qualifiesAsTaggedOrArtifact.isEmpty()) {
                    qualifiesAsTaggedOrArtifact.pop();
                }
                rewritten.addAll(inst);
                i++;
                continue;
            }

            // Content is protected when any enclosing sequence qualifies, not just the innermost
            // one.
            boolean isProtected = qualifiesAsTaggedOrArtifact.contains(true);
            // Scans ahead to the matching ET; the whole text object is wrapped only when it
            // contains no marked-content operators and at least one text-showing operator.
            // Example: "BT /F1 12 Tf (x) Tj ET" becomes "/Artifact BMC BT /F1 12 Tf (x) Tj ET
            // EMC". A BT without an ET is not wrapped as a block.
            if ("BT".equals(op)) {
                if (!isProtected) {
                    int etIdx = -1;
                    boolean anyMarkedInsideBt = false;
                    boolean anyTextOpInsideBt = false;
                    for (int j = i + 1; j < instructions.size(); j++) {
                        List<Object> sub = instructions.get(j);
                        Object subLast = sub.get(sub.size() - 1);
                        if (subLast instanceof Operator) {
                            String subOp = ((Operator) subLast).getName();
                            if ("BMC".equals(subOp) || "BDC".equals(subOp) || "EMC".equals(subOp)) anyMarkedInsideBt = true;
                            if (TEXT_SHOWING_OPS.contains(subOp)) anyTextOpInsideBt = true;
                            if ("ET".equals(subOp)) {
                                etIdx = j;
                                break;
                            }
                        }
                    }
                    // Wrap completely contiguous text blocks in scope Artifact blocks 
                    if (etIdx > i && !anyMarkedInsideBt && anyTextOpInsideBt) {
                        // The inner instructions are copied in order between the new BMC and EMC,
                        // and the walk resumes after ET.
                        rewritten.add(COSName.ARTIFACT);
                        rewritten.add(Operator.getOperator("BMC"));
                        for (int k = i; k <= etIdx; k++) {
                            rewritten.addAll(instructions.get(k));
                        }
                        rewritten.add(Operator.getOperator("EMC"));
                        wrapped++;
                        i = etIdx + 1;
                        continue;
                    }
                }
                // A text object that was not wrapped whole is walked operator by operator.
                inTextObject = true;
                rewritten.addAll(inst);
                i++;
                continue;
            }
            if ("ET".equals(op)) {
                inTextObject = false;
                rewritten.addAll(inst);
                i++;
                continue;
            }

            // Everything below only applies outside protected sequences; protected content is
            // copied unchanged.
            if (!isProtected) {
                // Inside a partly marked text object, each unprotected text operator is wrapped
                // alone, so the new sequence stays inside BT and ET.
                if (inTextObject && TEXT_SHOWING_OPS.contains(op)) {
                    rewritten.add(COSName.ARTIFACT);
                    rewritten.add(Operator.getOperator("BMC"));
                    rewritten.addAll(inst);
                    rewritten.add(Operator.getOperator("EMC"));
                    wrapped++;
                    i++;
                    continue;
                }
                // A path run starts at a construction or paint operator and ends at the first
                // paint operator; graphics state, text, marked-content, XObject, inline-image,
                // trailing-operand and clip-only "n" instructions end it early. Example: "0 0 m 10
                // 0 l S" becomes "/Artifact BMC 0 0 m 10 0 l S EMC", while "0 0 10 10 re W n"
                // stays unchanged.
                if (!inTextObject && (PATH_CONSTRUCT_OPS.contains(op) || PATH_PAINT_OPS.contains(op))) {
                    int j = i;
                    boolean sawPaint = false;
                    while (j < instructions.size()) {
                        List<Object> nextInst = instructions.get(j);
                        Object nextLast = nextInst.get(nextInst.size() - 1);
                        if (!(nextLast instanceof Operator)) break;
                        String nextOp = ((Operator) nextLast).getName();

                        if ("q".equals(nextOp) || "Q".equals(nextOp) || "BT".equals(nextOp) || "ET".equals(nextOp)
                                || "BMC".equals(nextOp) || "BDC".equals(nextOp) || "EMC".equals(nextOp)
                                || "Do".equals(nextOp) || "BI".equals(nextOp) || "n".equals(nextOp)) {
                            break;
                        }
                        // The paint operator is included in the run before the scan stops.
                        if (PATH_PAINT_OPS.contains(nextOp)) {
                            sawPaint = true;
                            j++; // consume paint op
                            break;
                        }
                        j++;
                    }
                    // A run that never reached a paint operator is left for the default copy
                    // below, one instruction at a time.
                    if (sawPaint) {
                        rewritten.add(COSName.ARTIFACT);
                        rewritten.add(Operator.getOperator("BMC"));
                        for (int k = i; k < j; k++) {
                            rewritten.addAll(instructions.get(k));
                        }
                        rewritten.add(Operator.getOperator("EMC"));
                        wrapped++;
                        i = j;
                        continue;
                    }
                }

                // Shadings and inline images outside text objects are wrapped one instruction
                // each.
                if (!inTextObject && ("sh".equals(op) || "BI".equals(op))) {
                    rewritten.add(COSName.ARTIFACT);
                    rewritten.add(Operator.getOperator("BMC"));
                    rewritten.addAll(inst);
                    rewritten.add(Operator.getOperator("EMC"));
                    wrapped++;
                    i++;
                    continue;
                }

                // The XObject is looked up in the local resources only; a lookup failure leaves it
                // null, and it is then wrapped like any non-form XObject.
                if (!inTextObject && "Do".equals(op) && !inst.isEmpty() && inst.get(0) instanceof COSName) {
                    COSName xName = (COSName) inst.get(0);
                    PDXObject xo = null;
                    try {
                        if (localResources != null) {
                            xo = localResources.getXObject(xName);
                        }
                    } catch (Exception ignored) {}

                    if (xo instanceof PDFormXObject) {
                        PDFormXObject form = (PDFormXObject) xo;
                        // A fresh seen set per check, so earlier checks do not hide forms from
                        // this one.
                        if (formContainsStructureMcids(form, pageResources, Collections.newSetFromMap(new IdentityHashMap<>()))) {
                            // Form XObject holds tagged content: recurse into it and wrap only its untagged parts
                            COSStream fStm = form.getCOSObject();
                            // A tagged form is descended into once per run; its Do stays unwrapped
                            // because its content keeps its own tags.
                            if (visitedForms.add(fStm)) {
                                PDFStreamParser fp = new PDFStreamParser(form);
                                List<Object> fTokens = fp.parse();
                                UntaggedWrapOutcome subOut = wrapUntaggedTokensInStream(doc, fTokens, form.getResources(), pageResources, visitedForms);
                                // The form stream is rewritten in place only when its own level
                                // wrapped something; deeper wraps were already written by the
                                // nested call.
                                if (subOut.wrappedCount > 0) {
                                    try (OutputStream os = fStm.createOutputStream(COSName.FLATE_DECODE)) {
                                        ContentStreamWriter writer = new ContentStreamWriter(os);
                                        writer.writeTokens(subOut.tokens);
                                    }
                                    nestedWrapped += subOut.wrappedCount;
                                }
                                nestedWrapped += subOut.nestedWrappedCount;
                            }
                            // The Do of a tagged form is copied without a wrapper.
                            rewritten.addAll(inst);
                            i++;
                            continue;
                        } else {
                            // Untagged Form XObject -> wrap Do operation in decorative Artifact scope
                            rewritten.add(COSName.ARTIFACT);
                            rewritten.add(Operator.getOperator("BMC"));
                            rewritten.addAll(inst);
                            rewritten.add(Operator.getOperator("EMC"));
                            wrapped++;
                            i++;
                            continue;
                        }
                    } else {
                        // Image XObjects and names that resolved to nothing are wrapped as
                        // artifacts.
                        rewritten.add(COSName.ARTIFACT);
                        rewritten.add(Operator.getOperator("BMC"));
                        rewritten.addAll(inst);
                        rewritten.add(Operator.getOperator("EMC"));
                        wrapped++;
                        i++;
                        continue;
                    }
                }
            }

            // Operators that draw nothing, such as state, colour and positioning operators, are
            // copied unchanged.
            rewritten.addAll(inst);
            i++;
        }
        return new UntaggedWrapOutcome(rewritten, wrapped, nestedWrapped);
    }

}
