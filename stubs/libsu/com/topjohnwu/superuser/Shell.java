package com.topjohnwu.superuser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for libsu's Shell (not served by any registry), with only the members this app calls.
 * Each Shell is one long-lived shell process on the phone: the program named by the system
 * property "libsu.su" (the device stand-in's stubs/device/su). A job writes its commands, then an
 * end marker, and reads stdout up to that marker, so a command that leaves a background process
 * does not hang it. With no such setting it acts as a phone that denies root: every job prints
 * nothing. This machine's own su and sh are never run. Jobs submitted to one Shell run one at a
 * time, in the order submitted, on a daemon thread that ends when the shell is idle.
 */
public class Shell implements Closeable {
    private static Shell main;
    private final Process process;
    private final Writer stdin;
    private final BufferedReader stdout;
    private boolean closed;
    private final ThreadPoolExecutor queue = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), job -> {
                Thread thread = new Thread(job);
                thread.setDaemon(true);
                return thread;
            });

    private Shell(Process process) {
        this.process = process;
        stdin = process == null ? null : new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        stdout = process == null ? null : new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    }

    /** The shared default shell, opened again when it was closed or died. */
    public static synchronized Shell getShell() {
        if (main == null || !main.isAlive()) main = newInstance("su");
        return main;
    }

    public static Job su(String... commands) {
        return getShell().newJob().add(commands);
    }

    /** The phone's stand-in has one kind of shell, so this runs where su does. */
    public static Job sh(String... commands) {
        return su(commands);
    }

    public static Shell newInstance(String... command) {
        String program = System.getProperty("libsu.su");
        if (program == null || program.isEmpty()) return new Shell(null);
        try {
            return new Shell(new ProcessBuilder(program)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start());
        } catch (IOException e) {
            return new Shell(null);
        }
    }

    public boolean isAlive() {
        return !closed && (process == null || process.isAlive());
    }

    public Job newJob() {
        return new Job(this);
    }

    @Override
    public void close() throws IOException {
        closed = true;
        if (process != null) process.destroy();
    }

    private synchronized List<String> run(List<String> commands, List<String> out) {
        if (process == null || !process.isAlive()) return out;
        String marker = "__END_" + UUID.randomUUID() + "__";
        try {
            for (String command : commands) stdin.write(command + "\n");
            stdin.write("echo " + marker + "\n");
            stdin.flush();
            String line;
            while ((line = stdout.readLine()) != null) {
                if (line.endsWith(marker)) {
                    String rest = line.substring(0, line.length() - marker.length());
                    if (!rest.isEmpty()) out.add(rest);
                    break;
                }
                out.add(line);
            }
        } catch (IOException e) {
            process.destroy();
        }
        return out;
    }

    public static class Job {
        private final Shell shell;
        private final List<String> commands = new ArrayList<>();
        private List<String> out = new ArrayList<>();

        Job(Shell shell) {
            this.shell = shell;
        }

        public Job add(String... more) {
            commands.addAll(Arrays.asList(more));
            return this;
        }

        public Job to(List<String> output) {
            out = output;
            return this;
        }

        public Result exec() {
            return new Result(shell.run(commands, out));
        }

        public void submit() {
            shell.queue.execute(this::exec);
        }
    }

    public static class Result {
        private final List<String> out;

        Result(List<String> out) {
            this.out = out;
        }

        public List<String> getOut() {
            return out;
        }
    }
}
