package com.weldabex.engine;

import java.io.File;
import java.io.IOException;

public final class SamplePdfFactory {
    private SamplePdfFactory() {}

    public static void createFlawedSampleSyllabus(File out) throws IOException {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
