/*
 * PDF/UA validation through veraPDF's Greenfield foundry. The foundry is initialised once, before
 * the daemon reads requests; each validation parses the file, validates it against the chosen
 * profile and turns the result into a Models.ValidationReport. Files that veraPDF cannot parse
 * give a report with parserFailed set instead of an exception.
 */
package com.weldabex.engine.validator;

import com.weldabex.engine.model.Models;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.verapdf.gf.foundry.VeraGreenfieldFoundryProvider;
import org.verapdf.pdfa.Foundries;
import org.verapdf.pdfa.PDFAParser;
import org.verapdf.pdfa.PDFAValidator;
import org.verapdf.pdfa.flavours.PDFAFlavour;
import org.verapdf.pdfa.results.TestAssertion;
import org.verapdf.pdfa.results.ValidationResult;
import org.verapdf.pdfa.validation.profiles.Rule;
import org.verapdf.pdfa.validation.profiles.RuleId;
import org.verapdf.pdfa.validation.profiles.ValidationProfile;

/**
 * Static entry points only; the private constructor keeps the class from being instantiated, and
 * the one piece of state is the initialisation flag.
 */
public final class VeraPdfValidator {

    /** Failed checks logged per rule; the per-rule totals still count every failure. */
    private static final int MAX_LOGGED_CHECKS_PER_RULE = 100;
    /**
     * Finds the first "pages[n]" index in a veraPDF location context. The captured n is
     * zero-based, so pageOf adds one to it.
     */
    private static final Pattern PAGE_IN_CONTEXT = Pattern.compile("pages\\[(\\d+)\\]");
    /**
     * Read and written only inside the synchronized ensureInitialized, so it is guarded by the
     * class lock.
     */
    private static boolean initialized;

    private VeraPdfValidator() {}

    /**
     * Idempotent. It is synchronized so that concurrent first callers set up the Greenfield
     * provider at most once. validateResilient calls it itself, so callers need not call it first.
     */
    public static synchronized void ensureInitialized() {
        if (initialized) return;
        VeraGreenfieldFoundryProvider.initialise();
        initialized = true;
    }

    /**
     * Null, blank or "ua1" gives PDF/UA-1, and "ua2" gives PDF/UA-2, after trimming and
     * lower-casing. For example, " UA2 " becomes "ua2" and then PDFUA_2. Any other string goes to
     * PDFAFlavour.fromString, and a null or NO_FLAVOUR answer falls back to PDF/UA-1.
     */
    static PDFAFlavour toFlavour(String flavour) {
        String f = flavour == null ? "" : flavour.trim().toLowerCase();
        if (f.isEmpty() || f.equals("ua1")) return PDFAFlavour.PDFUA_1;
        if (f.equals("ua2")) return PDFAFlavour.PDFUA_2;
        PDFAFlavour parsed = PDFAFlavour.fromString(f);
        return parsed == null || parsed == PDFAFlavour.NO_FLAVOUR ? PDFAFlavour.PDFUA_1 : parsed;
    }

    public static Models.ValidationReport validateResilient(File pdf, String flavour) {
        ensureInitialized();
        // The clock starts before parsing, so durationMs covers parsing, validation and report
        // building, on the failure path too.
        long start = System.currentTimeMillis();
        PDFAFlavour fl = toFlavour(flavour);
        Models.ValidationReport rep = new Models.ValidationReport();
        // Set before the try, so a parser-failure report still names the flavour that was asked
        // for.
        rep.flavour = fl.getId();
        // Try-with-resources closes the parser whether validation succeeds or throws.
        try (PDFAParser parser = Foundries.defaultInstance().createParser(pdf, fl)) {
            // The validator is built for the same flavour as the parser.
            // MAX_LOGGED_CHECKS_PER_RULE is passed as its numeric limit, and the three booleans
            // are passed as they stand.
            PDFAValidator validator = Foundries.defaultInstance().createValidator(fl, MAX_LOGGED_CHECKS_PER_RULE, false, true, false);
            ValidationResult result = validator.validate(parser);
            fill(rep, result, validator.getProfile());
        } catch (Exception | LinkageError e) {
            rep.parserFailed = true;
            rep.compliant = false;
            rep.parserError = e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : "");
        }
        // Placed after try/catch so both the success and the failure report carry a duration.
        rep.durationMs = System.currentTimeMillis() - start;
        return rep;
    }

    /**
     * Groups failed assertions by rule in first-seen order, using a LinkedHashMap. Each rule keeps
     * the first message seen and collects every location. Failures are also counted per 1-based
     * page, in ascending page order through the TreeMap.
     */
    private static void fill(Models.ValidationReport rep, ValidationResult result, ValidationProfile profile) {
        // When the profile has no details, the flavour string from the result is used instead, or
        // "" if that is null too.
        rep.profileName = profile.getDetails() != null ? profile.getDetails().getName() : fl(result);
        rep.compliant = result.isCompliant();
        rep.totalRulesChecked = profile.getRules().size();

        // veraPDF's own failure count per rule. It can be larger than the number of logged
        // assertions for that rule.
        Map<RuleId, Integer> failedPerRule = result.getFailedChecks();
        Map<RuleId, Models.ValidationIssue> issues = new java.util.LinkedHashMap<>();
        Map<Integer, Integer> pageCounts = new TreeMap<>();
        for (TestAssertion a : result.getTestAssertions()) {
            if (a.getStatus() != TestAssertion.Status.FAILED) continue;
            // One issue is created per rule, on its first failure. A rule the profile cannot
            // resolve reaches newIssue as null and gets an empty description and title.
            Models.ValidationIssue issue = issues.computeIfAbsent(a.getRuleId(), id -> newIssue(id, profile.getRuleByRuleId(id)));
            if (issue.rawMessage == null) issue.rawMessage = a.getMessage();
            // Prefers the location object's context and falls back to the assertion's plain
            // location-context string.
            String context = a.getLocation() != null ? a.getLocation().getContext() : a.getLocationContext();
            Integer page = pageOf(context);
            if (page != null) {
                // pageCounts counts every failed assertion on a page, while affectedPages lists
                // each page only once per issue.
                pageCounts.merge(page, 1, Integer::sum);
                if (!issue.affectedPages.contains(page)) issue.affectedPages.add(page);
            }
            issue.locations.add(new Models.IssueLocation(context, a.getErrorMessage(), page));
        }
        for (Map.Entry<RuleId, Models.ValidationIssue> e : issues.entrySet()) {
            Models.ValidationIssue issue = e.getValue();
            // Takes the larger of veraPDF's count and the logged locations. A rule with 250
            // counted failures but 100 logged locations reports 250. A rule missing from the map
            // uses its location count.
            issue.failedChecks = Math.max(failedPerRule.getOrDefault(e.getKey(), 0), issue.locations.size());
            rep.failedChecks += issue.failedChecks;
            // autoFixable comes from the ClauseInfo row chosen in newIssue.
            if (issue.autoFixable) {
                rep.autoFixableRuleCount++;
                rep.autoFixableCheckCount += issue.failedChecks;
            }
        }
        rep.issues = new ArrayList<>(issues.values());
        rep.failedRules = rep.issues.size();
        // Clamped at zero so that disagreeing counts never produce a negative passed total.
        rep.passedRules = Math.max(0, rep.totalRulesChecked - rep.failedRules);
        rep.passedChecks = Math.max(0, result.getTotalAssertions() - rep.failedChecks);
        rep.pageIssueCounts.putAll(pageCounts);
    }

    private static String fl(ValidationResult result) {
        return result.getPDFAFlavour() != null ? result.getPDFAFlavour().toString() : "";
    }

    /**
     * Example: a context containing "pages[2]" gives 3. Null context, or a context with no pages
     * index, gives null and so no page.
     */
    static Integer pageOf(String context) {
        if (context == null) return null;
        Matcher m = PAGE_IN_CONTEXT.matcher(context);
        return m.find() ? Integer.parseInt(m.group(1)) + 1 : null;
    }

    /**
     * The id joins clause and test number, for example "7.1" and 10 give "7.1-10". The title is
     * the description up to its first ". ", unless that is at index 0. A title over 140 characters
     * keeps its first 137 characters plus "...", 140 in total.
     */
    private static Models.ValidationIssue newIssue(RuleId id, Rule rule) {
        Models.ValidationIssue issue = new Models.ValidationIssue();
        issue.specification = id.getSpecification() != null ? id.getSpecification().toString() : "";
        issue.clause = id.getClause();
        issue.testNumber = id.getTestNumber();
        issue.id = issue.clause + "-" + issue.testNumber;
        String description = rule != null && rule.getDescription() != null ? rule.getDescription().trim() : "";
        issue.explanation = description;
        int dot = description.indexOf(". ");
        String title = dot > 0 ? description.substring(0, dot) : description;
        issue.title = title.length() > 140 ? title.substring(0, 137) + "..." : title;
        ClauseInfo info = ClauseInfo.of(issue.clause);
        issue.matterhornCode = info.matterhorn;
        issue.severity = info.severity;
        issue.fixCategory = info.category;
        issue.autoFixable = info.autoFixable;
        issue.howToFix = info.howToFix;
        return issue;
    }

    /** What a PDF/UA-1 clause tells about a failure: Matterhorn checkpoint, category and fix. */
    private record ClauseInfo(String matterhorn, String severity, String category, boolean autoFixable, String howToFix) {
        /**
         * Rows hold the clause prefix, checkpoint number, severity, category, auto-fixable flag
         * and hint. The first match wins, so "7.18.3" to "7.18.5" must stay above "7.18".
         */
        private static final List<Object[]> TABLE = List.of(
                new Object[]{"7.18.3", "28", "error", "annotations", true, "Set the page /Tabs entry to /S (run auto-fix)."},
                new Object[]{"7.18.4", "28", "error", "forms", true, "Nest each widget in a <Form> element (run auto-fix)."},
                new Object[]{"7.18.5", "28", "error", "links", true, "Tag link annotations in <Link> elements with /Contents (run auto-fix)."},
                new Object[]{"7.18", "28", "error", "annotations", false, "Tag the annotation and give it a description."},
                new Object[]{"7.21", "31", "error", "fonts", false, "Embed the fonts and give them a Unicode mapping in the authoring tool."},
                new Object[]{"7.1", "01", "error", "structure", true, "Tag real content, mark the rest as /Artifact, set title and DisplayDocTitle (run auto-fix)."},
                new Object[]{"7.2", "11", "error", "language", true, "Set the document language /Lang (run auto-fix)."},
                new Object[]{"7.3", "13", "error", "figures", false, "Give each Figure alternative text."},
                new Object[]{"7.4", "14", "warning", "headings", false, "Use heading levels in sequence."},
                new Object[]{"7.5", "15", "error", "tables", false, "Give table header cells a /Scope or /Headers."},
                new Object[]{"5", "06", "error", "metadata", true, "Add the PDF/UA identifier to the XMP metadata (run auto-fix)."});

        static ClauseInfo of(String clause) {
            String c = clause == null ? "" : clause;
            for (Object[] row : TABLE) {
                String prefix = (String) row[0];
                if (c.equals(prefix) || c.startsWith(prefix + ".")) {
                    // The checkpoint column becomes, for example, "Matterhorn 28".
                    return new ClauseInfo("Matterhorn " + row[1], (String) row[2], (String) row[3], (Boolean) row[4], (String) row[5]);
                }
            }
            return new ClauseInfo("", "error", "other", false, "Fix in the source document or with the manual tools.");
        }
    }
}
