package com.weldabex.engine.remediator;

import com.weldabex.engine.model.Models;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class ProofWatermarkExporter {
    private ProofWatermarkExporter() {}

    public static class ManualConfirmationApplyResult {
        public int totalApplied;
        public String summaryDetail;
    }

    public static Object preflightWatermarkedProof(File in, File scratchDir, Models.AutoFixOptions opts, String flavour,
                                                   String layoutMode, List<OcrPdfTagBuilder.OcrPageInput> ocrPages) throws IOException {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public static Object exportWatermarkedProof(File in, File out, File scratchDir, Models.AutoFixOptions opts, String flavour,
                                                String layoutMode, List<OcrPdfTagBuilder.OcrPageInput> ocrPages,
                                                Models.ProofManualConfirmations manual) throws IOException {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public static boolean needsHumanTableConfirmation(Models.TableInfo t) {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public static ManualConfirmationApplyResult applyManualConfirmationsToPdf(File in, File out, Models.ProofManualConfirmations manual,
                                                                              Models.AutoFixOptions opts, String flavour) throws IOException {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
