/*
 * Checks that StdoutRedirector, opened in try-with-resources with a directory option, sends both
 * System.out and System.err to output.txt in that directory. It also checks that closing it
 * restores the original System.out.
 */
package uk.co.cybenex.aptitude.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class StdoutRedirectorTest {

    @Test
    public void outputGoesToTheFileUntilClosed() throws Exception {
        PrintStream console = System.out;
        Path dir = Files.createDirectories(Paths.get("target", "redirect-test"));
        try (StdoutRedirector redirector = new StdoutRedirector(new StdoutRedirector.Options().setDirectory(dir.toString()))) {
            System.out.println("to the file");
            System.err.println("errors too");
        }
        assertSame(console, System.out);
        // Carriage returns are removed, so the expected text holds under either line separator.
        assertEquals("to the file\nerrors too\n",
                new String(Files.readAllBytes(dir.resolve("output.txt")), StandardCharsets.UTF_8).replace("\r", ""));
    }
}
