package com.weldabex.engine.validator;

import com.weldabex.engine.model.Models;

import java.io.File;

public final class VeraPdfValidator {
    private VeraPdfValidator() {}

    public static synchronized void ensureInitialized() {}

    public static Models.ValidationReport validateResilient(File pdf, String flavour) {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
