/*
 * Checks that licensed operations are refused. The CLI autofix command runs in a child JVM with
 * the key variable removed or malformed, and must exit non-zero, print the expected code and write
 * no output file. The daemon must answer each refused request with ok false and still answer a
 * later ping.
 */
package com.weldabex.engine;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseRefusalTest {

    @TempDir
    Path dir;

    @Test
    void cliAutofixRefusesWithoutOrWithMalformedKey() throws Exception {
        File in = dir.resolve("sample.pdf").toFile();
        SamplePdfFactory.createFlawedSampleSyllabus(in);
        String[][] cases = {{null, "LICENSE_REQUIRED"}, {"not-a-key", "LICENSE_INVALID"}};
        // Each case is the key value, where null means the variable is removed, paired with the
        // code the output must contain.
        for (String[] c : cases) {
            File out = dir.resolve("refused.pdf").toFile();
            ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), "com.weldabex.engine.Main", "autofix", in.getPath(), out.getPath());
            // ProcessBuilder.environment() is a copy for the child, so changing it leaves the test
            // JVM's environment alone.
            if (c[0] == null) pb.environment().remove("LEKT_LICENSE_KEY");
            else pb.environment().put("LEKT_LICENSE_KEY", c[0]);
            // Merges stderr into stdout, so the code is found whichever stream it is printed on.
            pb.redirectErrorStream(true);
            Process p = pb.start();
            // Output is read to the end before waitFor, so the child cannot block on a full pipe.
            String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertNotEquals(0, p.waitFor());
            assertTrue(text.contains(c[1]), text);
            assertFalse(out.exists());
        }
    }

    @Test
    void daemonRefusesLicensedMethodsAndKeepsServing() throws Exception {
        String stdin = "{\"id\":7,\"method\":\"reorder\",\"params\":{\"inputPath\":\"a.pdf\",\"outputPath\":\"b.pdf\"}}\n"
                + "{\"id\":8,\"method\":\"previewAutofix\",\"params\":{\"inputPath\":\"a.pdf\",\"outputPath\":\"b.pdf\"}}\n"
                + "{\"id\":10,\"method\":\"exportProofPdf\",\"params\":{\"_auth\":{\"token\":\"x\",\"ts\":1,"
                + "\"nonce\":\"nonce-123\",\"deviceId\":\"0123456789abcdef\",\"mac\":\"" + "0".repeat(64) + "\"}}}\n"
                + "{\"id\":9,\"method\":\"ping\"}\n";
        InputStream oldIn = System.in;
        PrintStream oldOut = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
            Main.main(new String[]{"--daemon"});
        } finally {
            System.setIn(oldIn);
            System.setOut(oldOut);
        }
        // One response line per request, in request order, with ids echoed as strings.
        String[] lines = buf.toString(StandardCharsets.UTF_8).trim().split("\n");
        assertEquals(4, lines.length);
        assertTrue(lines[0].contains("\"id\":\"7\"") && lines[0].contains("\"ok\":false") && lines[0].contains("LICENSE_REQUIRED:pro"), lines[0]);
        assertTrue(lines[1].contains("\"id\":\"8\"") && lines[1].contains("LICENSE_INVALID:Missing bridge authentication proof"), lines[1]);
        assertTrue(lines[2].contains("\"id\":\"10\"") && lines[2].contains("ticket expired"), lines[2]);
        assertTrue(lines[3].contains("\"id\":\"9\"") && lines[3].contains("\"ok\":true"), lines[3]);
    }
}
