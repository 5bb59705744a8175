package com.weldabex.engine.remediator;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class OcrPdfTagBuilder {
    private OcrPdfTagBuilder() {}

    public static class OcrPageInput {
    }

    public static class OcrTagResult {
        public int elementsCreated;
    }

    public static OcrTagResult applyOcrAndBuildTags(File in, File out, List<OcrPageInput> pages, String language,
                                                    String title, String flavour, boolean rebuildAll) throws IOException {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
