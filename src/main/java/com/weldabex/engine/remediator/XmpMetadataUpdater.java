package com.weldabex.engine.remediator;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;

public final class XmpMetadataUpdater {
    private XmpMetadataUpdater() {}

    public static void upsertMetadata(PDDocument doc, String title, boolean a, String part, boolean b, boolean c) throws IOException {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
