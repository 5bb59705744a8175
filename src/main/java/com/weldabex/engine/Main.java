/*
 * Runs the engine either as a one-shot command-line tool or as a resident JSON-RPC server that
 * reads requests from stdin and writes responses to stdout, one per line. main fixes the default
 * locale and logger settings first, then either enters runDaemon or handles a single CLI command
 * and prints its JSON result. runDaemon parses each request line, passes its method and params to
 * dispatch, and wraps the returned object or any thrown error in a response that carries the
 * request id. dispatch maps each method name to calls into the inspector, validator and remediator
 * classes, filling in defaults for missing parameters. For the editing methods, it calls a
 * LicenseGuard check before any file is touched. One shared ObjectMapper parses requests, binds
 * option objects and serialises every result.
 */
package com.weldabex.engine;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldabex.engine.inspector.PdfInspector;
import com.weldabex.engine.model.Models;
import com.weldabex.engine.remediator.OcrPdfTagBuilder;
import com.weldabex.engine.remediator.ProofWatermarkExporter;
import com.weldabex.engine.remediator.Tier1AutoFixer;
import com.weldabex.engine.remediator.Tier2Remediator;
import com.weldabex.engine.remediator.VectorAutoTagger;
import com.weldabex.engine.validator.VeraPdfValidator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Entry point for the Lekt engine.
 *
 * <p><strong>Daemon:</strong> no arguments or {@code --daemon} — reads JSON-RPC requests from
 * stdin and writes JSON-RPC responses to stdout, one JSON object per line.</p>
 *
 * <p><strong>CLI:</strong> {@code inspect <pdf>}, {@code analyze <pdf> [flavour]}, {@code autofix <in> <out> [flavour]},
 * {@code sample <out>}</p>
 */
public final class Main {
    /**
     * Shared by the CLI and the daemon. Turning off FAIL_ON_UNKNOWN_PROPERTIES means an options or
     * confirmations object with an extra key still binds: the key is ignored instead of making the
     * request fail.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static void main(String[] args) throws Exception {
        // Fixes the default locale before any work starts, so code that formats through the
        // default locale behaves the same on every host. The ping method reports this locale back
        // as "en-US".
        Locale.setDefault(Locale.US);
        // Route logging to stderr so it does not pollute the JSON written to stdout.
        System.setProperty("org.slf4j.simpleLogger.logFile",            "System.err");
        // The SLF4J simple logger reads these settings when it initialises. Setting them here,
        // before any engine class runs, makes them apply to every logger.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel",    "warn");
        // Daemon mode runs when there are no arguments or the first is --daemon. Any further
        // arguments after --daemon are ignored. Any other first argument is treated as a CLI
        // command name.
        if (args.length == 0 || "--daemon".equals(args[0])) {
            runDaemon();
            return;
        }
        // Each CLI command reads its positional arguments directly from args. Every command except
        // sample prints one pretty-printed JSON document to stdout.
        String cmd = args[0];
        switch (cmd) {
            case "inspect" -> {
                File pdf = new File(args[1]);
                System.out.println(MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(PdfInspector.inspect(pdf)));
            }
            case "analyze" -> {
                // Single-process pipeline: pdfbox inspect then vera-pdf validate.
                File pdf = new File(args[1]);
                // The flavour is the optional third argument. For example, "analyze doc.pdf"
                // validates against "ua1", and "analyze doc.pdf ua2" passes "ua2".
                String flavour = args.length >= 3 ? args[2] : "ua1";
                Models.FullAnalysisResponse res = new Models.FullAnalysisResponse();
                res.inspection = PdfInspector.inspect(pdf);
                res.validation = VeraPdfValidator.validateResilient(pdf, flavour);
                System.out.println(MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(res));
            }
            case "autofix" -> {
                // Direct-CLI use requires a license token from the `LEKT_LICENSE_KEY` environment variable.
                String cliLicense = System.getenv("LEKT_LICENSE_KEY");
                // The token check comes before either file is opened. It takes the same 1 that the
                // daemon passes to requireAuthorizedRpc.
                LicenseGuard.verifyProductionToken(cliLicense, 1);
                File in = new File(args[1]);
                File out = new File(args[2]);
                String flavour = args.length >= 4 ? args[3] : "ua1";
                // The CLI has no way to pass auto-fix options, so this command always runs with a
                // default AutoFixOptions.
                Models.AutoFixOptions opts = new Models.AutoFixOptions();
                Models.AutoFixReport rep = Tier1AutoFixer.autoFix(in, out, opts, flavour);
                System.out.println(MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(rep));
            }
            case "sample" -> {
                File out = new File(args[1]);
                SamplePdfFactory.createFlawedSampleSyllabus(out);
                System.out.println("Created sample PDF at: " + out.getAbsolutePath());
            }
            default -> {
                System.err.println("Unknown command: " + cmd);
                // Exit status 2 marks an unknown command. Every other CLI path ends by returning
                // normally from main.
                System.exit(2);
            }
        }
    }

    /**
     * Resident stdio JSON-RPC server. One JSON object per line of stdin → one
     * line of stdout. Crash in any single request is isolated by the outer
     * try/catch so the daemon stays up.
     */
    private static void runDaemon() throws IOException {
        // Validator initialisation is requested once, before the first line is read. It sits
        // outside the per-request try, so a failure here leaves runDaemon and main as an exception
        // instead of becoming an error response.
        VeraPdfValidator.ensureInitialized();
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Autoflush is on, so each println reaches the client as soon as it is written. Without
        // it, a response could sit in the buffer while the client waits for its line.
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(System.out, StandardCharsets.UTF_8), true);
        String line;
        // The loop ends when stdin reaches end of stream. Requests are handled strictly one at a
        // time, so responses come out in request order.
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            // A blank or whitespace-only line gets no response at all, not even an error.
            if (line.isEmpty()) continue;
            // id is declared outside the try so the catch can echo it. If the line is not valid
            // JSON, id is still null in the error response.
            String id = null;
            try {
                JsonNode req = MAPPER.readTree(line);
                // asText turns a numeric id such as 7 into "7", so the response id is always a
                // string or null.
                id = req.has("id") ? req.get("id").asText() : null;
                // A request without a method becomes "", which reaches dispatch's default branch
                // and comes back as an "Unknown RPC method: " error.
                String method = req.path("method").asText("");
                // path returns a missing node rather than null. dispatch can therefore chain path
                // and asText with defaults on any parameter without null checks.
                JsonNode params = req.path("params");
                Object result = dispatch(method, params);
                Map<String, Object> resp = new LinkedHashMap<>();
                resp.put("id", id);
                resp.put("ok", true);
                resp.put("result", result);
                // Serialising inside the try means a result that Jackson cannot write is also
                // reported as an error response with the same id.
                writer.println(MAPPER.writeValueAsString(resp));
            } catch (Throwable t) {
                // Because Throwable is caught rather than Exception, Errors thrown while handling
                // a request also become error responses, and the loop moves on to the next line.
                Map<String, Object> err = new LinkedHashMap<>();
                err.put("id", id);
                err.put("ok", false);
                // When the throwable has no message, its simple class name is sent instead. For
                // example, a bare NullPointerException is reported as "NullPointerException".
                err.put("error", t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
                writer.println(MAPPER.writeValueAsString(err));
            }
        }
    }

    /**
     * Returns the object that runDaemon places under "result". Any exception propagates to
     * runDaemon's catch and becomes an ok=false response. Missing parameters fall back to the
     * defaults given to asText, asInt and asBoolean. Most map-shaped results also echo the
     * absolute outputPath.
     */
    @SuppressWarnings("unchecked")
    private static Object dispatch(String method, JsonNode params) throws Exception {
        switch (method) {
            case "ping" -> {
                // Answers from constants and the current default locale, with no file access or
                // license check.
                Map<String, Object> pong = new LinkedHashMap<>();
                pong.put("engine", "lekt-engine");
                pong.put("version", "1.8.0");
                pong.put("verapdf", "1.30.4");
                pong.put("pdfbox", "3.0.8");
                pong.put("locale", Locale.getDefault().toLanguageTag());
                return pong;
            }
            case "preflightProofPdf" -> {
                // The bridge-only check runs before any input path is read. The same check guards
                // exportProofPdf and previewAutofix.
                LicenseGuard.requireBridgeOnlyRpc("preflightProofPdf", params);
                File in = new File(params.path("inputPath").asText());
                String scratchRaw = params.path("scratchDir").asText("");
                // A missing or blank scratchDir becomes null rather than new File(""), so the
                // exporter receives no directory at all.
                File scratchDir = scratchRaw.isBlank() ? null : new File(scratchRaw);
                String flavour = params.path("flavour").asText("ua1");
                String layoutMode = params.path("layoutMode").asText("auto");
                // When options is absent or JSON null, the defaults are used. Otherwise Jackson
                // binds the object and skips any keys it does not know.
                Models.AutoFixOptions opts = params.has("options") && !params.get("options").isNull()
                    ? MAPPER.treeToValue(params.get("options"), Models.AutoFixOptions.class)
                    : new Models.AutoFixOptions();
                List<OcrPdfTagBuilder.OcrPageInput> ocrPages = null;
                // ocrPages is converted only when it is a JSON array. Any other type, or no key at
                // all, leaves it null for the exporter.
                if (params.has("ocrPages") && params.get("ocrPages").isArray()) {
                    ocrPages = MAPPER.convertValue(params.get("ocrPages"),
                        new TypeReference<List<OcrPdfTagBuilder.OcrPageInput>>() {});
                }
                return ProofWatermarkExporter.preflightWatermarkedProof(
                    in, scratchDir, opts, flavour, layoutMode, ocrPages);
            }
            case "exportProofPdf" -> {
                LicenseGuard.requireBridgeOnlyRpc("exportProofPdf", params);
                File in = new File(params.path("inputPath").asText());
                File out = new File(params.path("outputPath").asText());
                String scratchRaw = params.path("scratchDir").asText("");
                File scratchDir = scratchRaw.isBlank() ? null : new File(scratchRaw);
                String flavour = params.path("flavour").asText("ua1");
                String layoutMode = params.path("layoutMode").asText("auto");
                Models.AutoFixOptions opts = params.has("options") && !params.get("options").isNull()
                    ? MAPPER.treeToValue(params.get("options"), Models.AutoFixOptions.class)
                    : new Models.AutoFixOptions();
                List<OcrPdfTagBuilder.OcrPageInput> ocrPages = null;
                if (params.has("ocrPages") && params.get("ocrPages").isArray()) {
                    ocrPages = MAPPER.convertValue(params.get("ocrPages"),
                        new TypeReference<List<OcrPdfTagBuilder.OcrPageInput>>() {});
                }
                Models.ProofManualConfirmations manualConfirmations = null;
                // manualConfirmations is bound only when it is a JSON object. Otherwise null
                // reaches exportWatermarkedProof.
                if (params.has("manualConfirmations") && params.get("manualConfirmations").isObject()) {
                    manualConfirmations = MAPPER.treeToValue(params.get("manualConfirmations"),
                        Models.ProofManualConfirmations.class);
                }
                return ProofWatermarkExporter.exportWatermarkedProof(
                    in, out, scratchDir, opts, flavour, layoutMode, ocrPages, manualConfirmations);
            }
            case "previewAutofix" -> {
                LicenseGuard.requireBridgeOnlyRpc("previewAutofix", params);
                File in = new File(params.path("inputPath").asText());
                File out = new File(params.path("outputPath").asText());
                String flavour = params.path("flavour").asText("ua1");
                Models.AutoFixOptions opts = params.has("options") && !params.get("options").isNull()
                    ? MAPPER.treeToValue(params.get("options"), Models.AutoFixOptions.class)
                    : new Models.AutoFixOptions();
                // The language is trimmed, and blank or absent becomes "en-US". For example, "
                // de-DE " becomes "de-DE". Only the vector tagger receives lang; Tier-1 gets opts
                // unchanged.
                String lang = opts.language != null && !opts.language.trim().isEmpty() ? opts.language.trim() : "en-US";

                // Inspect input BEFORE fix to determine if document is a pure-digital untagged vector
                Models.DocumentInspection beforeIns = PdfInspector.inspect(in);
                // This before-fix validation of the untouched input is the baseline that the
                // result reports as beforeValidation.
                Models.ValidationReport beforeVal = VeraPdfValidator.validateResilient(in, flavour);

                // For example, a 3-page file with no structure tree and a null or empty
                // scannedPages list takes the vector-tagging path. Any existing structure tree,
                // any scanned page, or a page count of 0 sends it straight to Tier-1.
                boolean isUntaggedPureDigital = !beforeIns.hasStructTree &&
                    (beforeIns.scannedPages == null || beforeIns.scannedPages.isEmpty()) &&
                    beforeIns.pageCount > 0;

                Models.AutoFixReport fixReport;
                String previewEngine;
                File intermediate = null;
                try {
                    if (isUntaggedPureDigital) {
                        // The temporary file is created in the output's directory. If out has no
                        // parent directory, createTempFile falls back to the default temporary
                        // directory.
                        intermediate = File.createTempFile("lekt-preview-vec-", ".pdf", out.getParentFile());
                        // Tagging runs with no title, no OCR pages and the "auto" layout mode,
                        // writing into the intermediate file.
                        OcrPdfTagBuilder.OcrTagResult vecRep = VectorAutoTagger.autoTagDocument(
                            in, intermediate, lang, null, flavour, "auto", null
                        );
                        // Tier-1 reads the tagged intermediate, so its before-counts describe that
                        // file rather than the user's input. That is why they are overwritten
                        // next.
                        fixReport = Tier1AutoFixer.autoFix(intermediate, out, opts, flavour);
                        // Report the pre-vector baseline and prepend the vector tagging action.
                        fixReport.beforeFailedRules = beforeVal.failedRules;
                        fixReport.beforeFailedChecks = beforeVal.failedChecks;
                        Models.FixAction vecAction = new Models.FixAction();
                        vecAction.code = "VECTOR_AUTOTAG";
                        vecAction.title = "Native Vector Auto-Tag (Direct Glyph Structure)";
                        // For example, zero created elements still records a count of 1, while the
                        // detail text reads "(0 block(s), 0 raster OCR)".
                        vecAction.count = Math.max(1, vecRep.elementsCreated);
                        vecAction.detail = "Wrapped existing digital glyphs into semantic PDF/UA tags (" + vecRep.elementsCreated + " block(s), 0 raster OCR)";
                        // Inserting at index 0 lists vector tagging ahead of every Tier-1 action
                        // in the report.
                        fixReport.actionsApplied.add(0, vecAction);
                        previewEngine = "Native Vector Auto-Tag + Tier-1 Safe Auto-Fix";
                    } else {
                        fixReport = Tier1AutoFixer.autoFix(in, out, opts, flavour);
                        // When the lenient validation could not parse the input, adopt the
                        // auto-fixer's higher before-counts as the baseline.
                        if (beforeVal.parserFailed && fixReport.beforeFailedChecks > beforeVal.failedChecks) {
                            // Example: the parser failed and the lenient validation recorded 0
                            // failed checks, while the auto-fixer counted 14. The baseline becomes
                            // 14, with the auto-fixer's rule list. If the parser did not fail, the
                            // original counts are kept.
                            beforeVal.failedChecks = fixReport.beforeFailedChecks;
                            beforeVal.failedRules = fixReport.beforeFailedRules;
                        }
                        previewEngine = "Tier-1 Safe Auto-Fix";
                    }
                } finally {
                    // The finally block removes the intermediate whether autoFix returned or
                    // threw, so a failed preview leaves no temporary file beside the output.
                    if (intermediate != null && intermediate.exists()) {
                        intermediate.delete();
                    }
                }

                // The returned report carries an empty outputPath even though the fixed file
                // remains at out and is validated and inspected below.
                fixReport.outputPath = "";

                // After fix validation (validate final output)
                Models.ValidationReport afterVal = VeraPdfValidator.validateResilient(out, flavour);

                // Gather after-fix inspection summary stats
                Models.DocumentInspection afterIns = PdfInspector.inspect(out);
                // Tables are counted with the proof exporter's own needsHumanTableConfirmation. A
                // preview therefore flags the same tables as the proof flow.
                int unresolvedTableCount = 0;
                if (afterIns.tables != null) {
                    for (Models.TableInfo t : afterIns.tables) {
                        if (ProofWatermarkExporter.needsHumanTableConfirmation(t)) unresolvedTableCount++;
                    }
                }
                // Null entries are skipped, and only figures whose hasAlt is false are counted.
                int missingAltFigureCount = 0;
                if (afterIns.figures != null) {
                    for (Models.FigureInfo f : afterIns.figures) {
                        if (f != null && !f.hasAlt) missingAltFigureCount++;
                    }
                }
                // Null entries are skipped, and only fields whose hasTooltip is false are counted.
                int missingTooltipFormCount = 0;
                if (afterIns.formFields != null) {
                    for (Models.FormFieldInfo ff : afterIns.formFields) {
                        if (ff != null && !ff.hasTooltip) missingTooltipFormCount++;
                    }
                }

                // A null list counts as 0 throughout. The LinkedHashMap keeps the keys in this
                // order in the JSON.
                Map<String, Object> afterSummary = new LinkedHashMap<>();
                afterSummary.put("readingOrderCount", afterIns.readingOrder != null ? afterIns.readingOrder.size() : 0);
                afterSummary.put("screenReaderItemCount", afterIns.screenReaderItems != null ? afterIns.screenReaderItems.size() : 0);
                afterSummary.put("tableCount", afterIns.tables != null ? afterIns.tables.size() : 0);
                afterSummary.put("figureCount", afterIns.figures != null ? afterIns.figures.size() : 0);
                afterSummary.put("hasStructTree", afterIns.hasStructTree);
                afterSummary.put("scannedPageCount", afterIns.scannedPages != null ? afterIns.scannedPages.size() : 0);
                afterSummary.put("unresolvedTableCount", unresolvedTableCount);
                afterSummary.put("missingAltFigureCount", missingAltFigureCount);
                afterSummary.put("missingTooltipFormCount", missingTooltipFormCount);

                // Both validations are returned, so the caller can compare before and after.
                // beforeValidation may have taken the auto-fixer's counts in the Tier-1-only path.
                Map<String, Object> res = new LinkedHashMap<>();
                res.put("previewEngine", previewEngine);
                res.put("autofix", fixReport);
                res.put("beforeValidation", beforeVal);
                res.put("afterValidation", afterVal);
                res.put("afterSummary", afterSummary);
                return res;
            }
            case "inspect" -> {
                // Read-only: no license check runs, and a missing path becomes an empty file name.
                File pdf = new File(params.path("path").asText());
                return PdfInspector.inspect(pdf);
            }
            case "analyze" -> {
                File pdf = new File(params.path("path").asText());
                String flavour = params.path("flavour").asText("ua1");
                Models.FullAnalysisResponse res = new Models.FullAnalysisResponse();
                res.inspection = PdfInspector.inspect(pdf);
                res.validation = VeraPdfValidator.validateResilient(pdf, flavour);
                return res;
            }
            case "autofix" -> {
                // The authorised-RPC check runs before any path is read. Every editing method
                // below starts the same way.
                LicenseGuard.requireAuthorizedRpc("autofix", params, 1);
                File in = new File(params.path("inputPath").asText());
                File out = new File(params.path("outputPath").asText());
                String flavour = params.path("flavour").asText("ua1");
                Models.AutoFixOptions opts = params.has("options") && !params.get("options").isNull()
                    ? MAPPER.treeToValue(params.get("options"), Models.AutoFixOptions.class)
                    : new Models.AutoFixOptions();
                return Tier1AutoFixer.autoFix(in, out, opts, flavour);
            }
            case "applyGuidedConfirmations" -> {
                LicenseGuard.requireAuthorizedRpc(
                    "applyGuidedConfirmations", params, 1);
                File in = new File(params.path("inputPath").asText());
                File out = new File(params.path("outputPath").asText());
                String flavour = params.path("flavour").asText("ua1");
                // A fresh options object carries only the language, defaulting to "en-US", and the
                // title. Every other option keeps its default rather than coming from the request.
                Models.AutoFixOptions syncOpts = new Models.AutoFixOptions();
                syncOpts.language = params.path("language").asText("en-US");
                syncOpts.title = ""; // preserve existing title / avoid rewriting
                Models.ProofManualConfirmations manual = MAPPER.treeToValue(
                    params.path("manualConfirmations"),
                    Models.ProofManualConfirmations.class);
                // The result reports how many confirmations were applied and a summary, instead of
                // returning the raw apply result.
                ProofWatermarkExporter.ManualConfirmationApplyResult mRes = ProofWatermarkExporter.applyManualConfirmationsToPdf(in, out, manual, syncOpts, flavour);
                Map<String, Object> res = new LinkedHashMap<>();
                res.put("totalApplied", mRes.totalApplied);
                res.put("summaryDetail", mRes.summaryDetail);
                res.put("outputPath", out.getAbsolutePath());
                return res;
            }
            case "reorder" -> {
                LicenseGuard.requireAuthorizedRpc("reorder", params, 1);
                File in = new File(params.path("inputPath").asText());
                File out = new File(params.path("outputPath").asText());
                // Without parentId, the children of "root" are reordered. orderedChildIds gives
                // the new child order.
                String parentId = params.path("parentId").asText("root");
                List<String> orderedIds = MAPPER.convertValue(params.path("orderedChildIds"),
                    new TypeReference<List<String>>() {});
                int moved = Tier2Remediator.reorderChildren(in, out, parentId, orderedIds);
                Map<String, Object> res = new LinkedHashMap<>();
                res.put("moved", moved);
                res.put("outputPath", out.getAbsolutePath());
                return res;
            }
            case "updateTables" -> {
                LicenseGuard.requireAuthorizedRpc("updateTables", params, 1);
                File in = new File(params.path("inputPath").asText());
                File out = new File(params.path("outputPath").asText());
                List<Models.TableCellUpdate> updates = MAPPER.convertValue(params.path("updates"),
                    new TypeReference<List<Models.TableCellUpdate>>() {});
                // The response reports the number of updated cells returned by updateTableCells.
                int updated = Tier2Remediator.updateTableCells(in, out, updates);
                Map<String, Object> res = new LinkedHashMap<>();
                res.put("updated", updated);
                res.put("outputPath", out.getAbsolutePath());
                return res;
            }
            case "updateFigures" -> {
                LicenseGuard.requireAuthorizedRpc("updateFigures", params, 1);
                File in = new File(params.path("inputPath").asText());
                File out = new File(params.path("outputPath").asText());
                List<Models.FigureUpdate> updates = MAPPER.convertValue(params.path("updates"),
                    new TypeReference<List<Models.FigureUpdate>>() {});
                // updated is the count that updateFigures returns.
                int updated = Tier2Remediator.updateFigures(in, out, updates);
                Map<String, Object> res = new LinkedHashMap<>();
                res.put("updated", updated);
                res.put("outputPath", out.getAbsolutePath());
                return res;
            }
            case "updateMetadata" -> {
                LicenseGuard.requireAuthorizedRpc("updateMetadata", params, 1);
                File in = new File(params.path("inputPath").asText());
                File out = new File(params.path("outputPath").asText());
                // title and language become null when absent or JSON null. Otherwise their text is
                // passed on.
                String title = params.has("title") && !params.get("title").isNull() ? params.get("title").asText() : null;
                String language = params.has("language") && !params.get("language").isNull() ? params.get("language").asText() : null;
                // A boxed Boolean keeps three states: true, false, or null when the key is absent
                // or null.
                Boolean displayDocTitle = params.has("displayDocTitle") && !params.get("displayDocTitle").isNull()
                    ? params.get("displayDocTitle").asBoolean() : null;
                // Optional pdfuaid:part target (defaults to "1").
                String targetPart = params.path("targetPart").asText("1");
                // Nothing is returned from the update, so the response carries only the output
                // path.
                Tier2Remediator.updateMetadata(in, out, title, language, displayDocTitle, targetPart);
                Map<String, Object> res = new LinkedHashMap<>();
                res.put("outputPath", out.getAbsolutePath());
                return res;
            }
            case "markArtifact" -> {
                LicenseGuard.requireAuthorizedRpc("markArtifact", params, 1);
                File in = new File(params.path("inputPath").asText());
                File out = new File(params.path("outputPath").asText());
                int converted;
                // A nodeIds array takes precedence. nodeId, defaulting to "", is used only when
                // nodeIds is missing or not an array.
                if (params.has("nodeIds") && params.get("nodeIds").isArray()) {
                    List<String> nodeIds = MAPPER.convertValue(params.path("nodeIds"),
                        new TypeReference<List<String>>() {});
                    converted = Tier2Remediator.markNodesAsArtifact(in, out, nodeIds);
                } else {
                    String nodeId = params.path("nodeId").asText("");
                    converted = Tier2Remediator.markNodeAsArtifact(in, out, nodeId);
                }
                Map<String, Object> res = new LinkedHashMap<>();
                res.put("convertedMcids", converted);
                res.put("outputPath", out.getAbsolutePath());
                return res;
            }
            case "unwrapTable" -> {
                LicenseGuard.requireAuthorizedRpc("unwrapTable", params, 1);
                File in = new File(params.path("inputPath").asText());
                File out = new File(params.path("outputPath").asText());
                String tableId = params.path("tableId").asText("");
                // tableId defaults to "". The count of unwrapped nodes comes back as
                // unwrappedNodes.
                int unwrapped = Tier2Remediator.unwrapLayoutTable(in, out, tableId);
                Map<String, Object> res = new LinkedHashMap<>();
                res.put("unwrappedNodes", unwrapped);
                res.put("outputPath", out.getAbsolutePath());
                return res;
            }
            case "updateFormFields" -> {
                LicenseGuard.requireAuthorizedRpc("updateFormFields", params, 1);
                File in = new File(params.path("inputPath").asText());
                File out = new File(params.path("outputPath").asText());
                List<Models.FormFieldUpdate> updates = MAPPER.convertValue(params.path("updates"),
                    new TypeReference<List<Models.FormFieldUpdate>>() {});
                // The detailed outcome splits the applied count into tooltip and tagged parts, and
                // each is reported separately.
                Tier2Remediator.FormFieldUpdateOutcome outcome =
                    Tier2Remediator.updateFormFieldsDetailed(in, out, updates);
                Map<String, Object> res = new LinkedHashMap<>();
                res.put("updated", outcome.applied);
                res.put("tooltipApplied", outcome.tooltipApplied);
                res.put("taggedApplied", outcome.taggedApplied);
                res.put("outputPath", out.getAbsolutePath());
                return res;
            }
            case "searchText" -> {
                File pdf = new File(params.path("path").asText());
                String query = params.path("query").asText("");
                // By default the search is case-insensitive and stops at 200 matches. No license
                // check runs.
                boolean caseSensitive = params.path("caseSensitive").asBoolean(false);
                int maxMatches = params.path("maxMatches").asInt(200);
                return PdfInspector.searchText(pdf, query, caseSensitive, maxMatches);
            }
            case "changeNodeTag" -> {
                LicenseGuard.requireAuthorizedRpc("changeNodeTag", params, 1);
                File in = new File(params.path("inputPath").asText());
                File out = new File(params.path("outputPath").asText());
                String newTag = params.path("newTag").asText("");
                Map<String, Object> res = new LinkedHashMap<>();
                // The response shape depends on the branch. The batch form reports an updated
                // count, and the single form reports previousTag. Both echo the trimmed tag, for
                // example " H2 " becomes "H2", while the remediator receives the untrimmed value.
                if (params.has("nodeIds") && params.get("nodeIds").isArray()) {
                    List<String> nodeIds = MAPPER.convertValue(params.path("nodeIds"),
                        new TypeReference<List<String>>() {});
                    int updated = Tier2Remediator.batchChangeNodeTags(in, out, nodeIds, newTag);
                    res.put("updated", updated);
                    res.put("newTag", newTag.trim());
                } else {
                    String nodeId = params.path("nodeId").asText("");
                    String previousTag = Tier2Remediator.changeNodeTag(in, out, nodeId, newTag);
                    res.put("previousTag", previousTag);
                    res.put("newTag", newTag.trim());
                }
                res.put("outputPath", out.getAbsolutePath());
                return res;
            }
            case "mergeBlocks" -> {
                LicenseGuard.requireAuthorizedRpc("mergeBlocks", params, 1);
                File in = new File(params.path("inputPath").asText());
                File out = new File(params.path("outputPath").asText());
                List<String> nodeIds = MAPPER.convertValue(params.path("nodeIds"),
                    new TypeReference<List<String>>() {});
                // The outcome names the node that remains after merging and the tag it carries,
                // along with how many blocks were merged.
                Tier2Remediator.MergeOutcome outcome = Tier2Remediator.mergeReadingOrderBlocks(in, out, nodeIds);
                Map<String, Object> res = new LinkedHashMap<>();
                res.put("mergedCount", outcome.mergedCount);
                res.put("survivingNodeId", outcome.survivingNodeId);
                res.put("mergedTag", outcome.mergedTag);
                res.put("outputPath", out.getAbsolutePath());
                return res;
            }
            case "unwrapContainer" -> {
                LicenseGuard.requireAuthorizedRpc("unwrapContainer", params, 1);
                File in = new File(params.path("inputPath").asText());
                File out = new File(params.path("outputPath").asText());
                String containerId = params.path("containerId").asText("");
                // The count of children promoted out of the container comes back as promotedCount.
                int promoted = Tier2Remediator.unwrapContainerNode(in, out, containerId);
                Map<String, Object> res = new LinkedHashMap<>();
                res.put("promotedCount", promoted);
                res.put("outputPath", out.getAbsolutePath());
                return res;
            }
            case "ocrTag" -> {
                LicenseGuard.requireAuthorizedRpc("ocrTag", params, 1);
                File in = new File(params.path("inputPath").asText());
                File out = new File(params.path("outputPath").asText());
                String language = params.path("language").asText("en-US");
                String title = params.has("title") && !params.get("title").isNull()
                    ? params.get("title").asText() : null;
                String flavour = params.path("flavour").asText("ua1");
                // rebuildAll defaults to false. pages is converted from the "pages" parameter, not
                // "ocrPages".
                boolean rebuildAll = params.path("rebuildAll").asBoolean(false);
                List<OcrPdfTagBuilder.OcrPageInput> pages = MAPPER.convertValue(
                    params.path("pages"),
                    new TypeReference<List<OcrPdfTagBuilder.OcrPageInput>>() {});
                return OcrPdfTagBuilder.applyOcrAndBuildTags(in, out, pages, language, title, flavour, rebuildAll);
            }
            case "vectorAutoTag" -> {
                LicenseGuard.requireAuthorizedRpc("vectorAutoTag", params, 1);
                File in = new File(params.path("inputPath").asText());
                File out = new File(params.path("outputPath").asText());
                String language = params.path("language").asText("en-US");
                String title = params.has("title") && !params.get("title").isNull()
                    ? params.get("title").asText() : null;
                String flavour = params.path("flavour").asText("ua1");
                String layoutMode = params.path("layoutMode").asText("auto");
                // OCR input is optional here. It is converted only when ocrPages is an array, and
                // is null otherwise.
                List<OcrPdfTagBuilder.OcrPageInput> ocrPages = null;
                if (params.has("ocrPages") && params.get("ocrPages").isArray()) {
                    ocrPages = MAPPER.convertValue(params.get("ocrPages"),
                        new TypeReference<List<OcrPdfTagBuilder.OcrPageInput>>() {});
                }
                return VectorAutoTagger.autoTagDocument(in, out, language, title, flavour, layoutMode, ocrPages);
            }
            case "markUntaggedArtifact" -> {
                LicenseGuard.requireAuthorizedRpc("markUntaggedArtifact", params, 1);
                File in = new File(params.path("inputPath").asText());
                File out = new File(params.path("outputPath").asText());
                // page is null when absent or JSON null. Otherwise its integer value is passed to
                // the remediator.
                Integer page = params.has("page") && !params.get("page").isNull()
                    ? params.get("page").asInt() : null;
                int wrapped = Tier2Remediator.markUntaggedContentAsArtifacts(in, out, page);
                Map<String, Object> res = new LinkedHashMap<>();
                res.put("wrappedCount", wrapped);
                res.put("outputPath", out.getAbsolutePath());
                return res;
            }
            case "createSamplePdf" -> {
                // No license check runs. The sample file is written to outputPath, and its
                // absolute path is returned.
                File out = new File(params.path("outputPath").asText());
                SamplePdfFactory.createFlawedSampleSyllabus(out);
                Map<String, Object> res = new LinkedHashMap<>();
                res.put("outputPath", out.getAbsolutePath());
                return res;
            }
            // An unknown or empty method name throws, and runDaemon turns that into an error
            // response carrying the request id.
            default -> throw new IllegalArgumentException("Unknown RPC method: " + method);
        }
    }
}
