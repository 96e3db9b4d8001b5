/*
 * Runs a command through sh -c and gathers its standard output and standard error as UTF-8 text,
 * returning them only after the process has ended.
 */
package utils;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs a command line in the device's shell.
 */
public final class ShellUtils {

    public static final String SHELL = "/system/bin/sh";

    private ShellUtils() {
    }

    /**
     * The command's output and error text once it has ended, or null when it could not run.
     */
    public static Pair<String, String> exec(String command) {
        try {
            Process process = new ProcessBuilder(SHELL, "-c", command).start();
            // Closing stdin first gives the command an immediate end of input, so a command that
            // reads stdin does not wait for more.
            process.getOutputStream().close();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            // stderr is drained on its own thread while this thread drains stdout. Reading them
            // one after the other could stall if the process fills the pipe that is not being
            // read.
            Thread errReader = new Thread(() -> copy(process.getErrorStream(), err));
            errReader.start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(process.getInputStream(), out);
            // Joining before waitFor ensures err holds all of the error text before it is
            // converted.
            errReader.join();
            process.waitFor();
            return new Pair<>(out.toString(StandardCharsets.UTF_8.name()), err.toString(StandardCharsets.UTF_8.name()));
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }

    private static void copy(InputStream is, ByteArrayOutputStream os) {
        byte[] buffer = new byte[4096];
        int n;
        try {
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = is.read(buffer)) > 0) {
                os.write(buffer, 0, n);
            }
        } catch (IOException ignored) {
            // the stream ended with the process
        }
    }
}
