package com.weldabex.engine;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class LicenseRefusalTest {

    @Test
    void daemonRefusesLicensedMethodsAndKeepsServing() throws Exception {
        String stdin = "{\"id\":7,\"method\":\"reorder\",\"params\":{\"inputPath\":\"a.pdf\",\"outputPath\":\"b.pdf\"}}\n"
                + "{\"id\":8,\"method\":\"previewAutofix\",\"params\":{\"inputPath\":\"a.pdf\",\"outputPath\":\"b.pdf\"}}\n"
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
        String[] lines = buf.toString(StandardCharsets.UTF_8).trim().split("\n");
        assertEquals(3, lines.length);
        assertTrue(lines[0].contains("\"id\":\"7\"") && lines[0].contains("\"ok\":false") && lines[0].contains("LICENSE_REQUIRED:pro"), lines[0]);
        assertTrue(lines[1].contains("\"id\":\"8\"") && lines[1].contains("LICENSE_INVALID:Missing bridge authentication proof"), lines[1]);
        assertTrue(lines[2].contains("\"id\":\"9\"") && lines[2].contains("\"ok\":true"), lines[2]);
    }
}
