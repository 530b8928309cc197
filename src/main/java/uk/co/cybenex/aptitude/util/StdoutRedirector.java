/*
 * Sends both System.out and System.err to one file from construction until close, which puts back
 * the streams saved at construction. Options picks the directory and whether the file name
 * includes the current date and time. AutoCloseable lets it serve as a try-with-resources resource
 * around the code whose output is captured.
 */
package uk.co.cybenex.aptitude.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.time.LocalDate;
import java.time.LocalTime;

/**
 * Redirects stdout and stderr standard output to a  file. The original stdout/stderr is restored when
 * <i>close</i> is called.
 *
 */
public class StdoutRedirector
        implements AutoCloseable
{
    public static class Options
    {
        public Options setUseTimestamp(boolean enabled) {
            useTimestamp = enabled;
            return this;
        }

        public Options setDirectory(String dir) {
            directory = dir;
            return this;
        }

        boolean useTimestamp = false;
        String directory      = ".";
    }

    public StdoutRedirector() {
        this(new Options());
    }

    public StdoutRedirector(Options opts) {
        String name;

        if(opts.useTimestamp) {
            // Dashes, colons and the dot are removed, so the name is built from the digits of the
            // ISO date and time alone.
            String date = LocalDate.now().toString().replaceAll("-", "");
            String time = LocalTime.now().toString().replaceAll("[:.]", "");

            name = "output_" + date + "_" + time + ".txt";
        }
        else {
            name = "output.txt";
        }

        // With default options the path is "./output.txt".
        name = opts.directory + '/' + name;

        PrintStream out;
        try {
            // Opening the file creates it or truncates it. A failure to open is rethrown as an
            // unchecked exception.
            out = new PrintStream(new File(name));
        }
        catch (FileNotFoundException  e) {
            throw new RuntimeException(e);
        }

        // Printed before the swap so this line still reaches the original console.
        System.out.println("* redirecting stdout and stderr to file " + name);

        // The originals are saved before setOut and setErr replace them, so close can restore
        // them.
        origOut = System.out;
        origErr = System.err;
        System.setOut(out);
        System.setErr(out);

        outFile = out;
    }

    @Override
    public void close() throws Exception
    {
        // Streams are restored before the file closes, so later output does not go to a closed
        // stream.
        System.setErr(origErr);
        System.setOut(origOut);
        outFile.close();
    }

    private final PrintStream origOut;
    private final PrintStream origErr;
    private final PrintStream outFile;

}
