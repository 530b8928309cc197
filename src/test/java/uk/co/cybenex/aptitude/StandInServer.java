/*
 * JUnit class rule that runs the bus server from the stub classes as a separate JVM on a free
 * port. A background thread collects every line it prints, and tests can block until a line
 * containing given text appears. before returns only after the process prints "listening on";
 * after destroys it.
 */
package uk.co.cybenex.aptitude;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;

/**
 * Test helper, used as a class rule: runs the stand-in bus server (stubs/) as its own process on a
 * free loopback port and collects the lines it prints.
 */
public class StandInServer extends ExternalResource {

    public static final String SERVER_NAME = "APTSRV";

    public int port;
    private Process process;
    private final List<String> lines = new ArrayList<String>();

    @Override
    protected void before() throws Exception {
        // Port 0 asks the OS for a free port; the probe is closed again so the child process can
        // bind that port.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // Uses the Surefire test class path when it is set, else the JVM's own class path, with
        // the stub classes placed in front.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Merging stderr into stdout lets the single pump thread collect error output too.
        process = new ProcessBuilder(java, "-cp", "target/stubs-classes" + File.pathSeparator + classPath,
                "standin.BusServerStandIn", String.valueOf(port), "stubs/data/busserver.txt")
                .redirectErrorStream(true).start();
        // Appends each line under the list's lock and wakes any awaitLine waiter; the loop ends
        // when the stream closes or reading fails.
        Thread pump = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (Exception e) {
                // the process ended
            }
        });
        // A daemon thread does not keep the JVM alive after the tests.
        pump.setDaemon(true);
        pump.start();
        awaitLine("listening on");
    }

    /** Waits up to ten seconds for a printed line that contains the text. */
    public String awaitLine(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        synchronized (lines) {
            while (true) {
                // Each pass rescans the whole list, so lines printed before the call also match,
                // and one line can satisfy several calls; lines are never removed.
                for (String line : lines) {
                    if (line.contains(text)) {
                        return line;
                    }
                }
                // The deadline is fixed once, so wakeups for unrelated lines only shorten the
                // remaining wait.
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("stand-in never printed '" + text + "'; it printed " + lines);
                }
                // wait releases the lock, so the pump can add lines in the meantime.
                lines.wait(left);
            }
        }
    }

    @Override
    protected void after() {
        process.destroy();
        try {
            // Gives the process up to ten seconds to end; an interrupt is set again on the thread
            // rather than swallowed.
            process.waitFor(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
