package com.weldabex.engine.remediator;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class VectorAutoTagger {
    private VectorAutoTagger() {}

    public static OcrPdfTagBuilder.OcrTagResult autoTagDocument(File in, File out, String language, String title, String flavour,
                                                                String layoutMode, List<OcrPdfTagBuilder.OcrPageInput> ocrPages) throws IOException {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
