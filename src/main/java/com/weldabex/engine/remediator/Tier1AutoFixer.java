package com.weldabex.engine.remediator;

import com.weldabex.engine.model.Models;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureTreeRoot;

public final class Tier1AutoFixer {
    private Tier1AutoFixer() {}

    public static Models.AutoFixReport autoFix(File in, File out, Models.AutoFixOptions opts, String flavour) throws IOException {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public static void setFieldOwnerTooltip(COSDictionary fieldOwner, String tooltip) {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public static int[] fixFormWidgets(PDDocument doc, PDStructureTreeRoot root, Set<COSDictionary> widgetsToTag, boolean tagAll) {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
