package nl.dorranor.toji.jobs;

import java.util.ArrayList;
import java.util.List;

import standin.Host;

/** Drives the one booted host as the console does, for the job tests. */
final class Console {
    private Console() {
    }

    /** Runs console lines and gives back all that came of them. */
    static List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.addAll(Host.boot().run(line));
        return out;
    }

    /**
     * Runs the start command (standin.Console, with this JVM's class path and Mixin agent) on the
     * world in that folder, types the lines, and gives back all it printed; at the end of the input
     * the server saves the world and stops, as the start does.
     */
    static List<String> start(java.nio.file.Path world, String... lines) {
        List<String> command = new ArrayList<>(List.of(java.nio.file.Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        for (String arg : java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.startsWith("-javaagent:")) command.add(arg);
        }
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "standin.Console", world.toString()));
        try {
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            try (var in = process.outputWriter()) {
                for (String line : lines) in.write(line + "\n");
            }
            List<String> out = new String(process.getInputStream().readAllBytes()).lines().toList();
            if (process.waitFor() != 0) throw new AssertionError("the start failed: " + out);
            return out;
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AssertionError(e);
        }
    }

    /** Whether a printed line starts with start and contains part. */
    static boolean has(List<String> out, String start, String part) {
        return out.stream().anyMatch(line -> line.startsWith(start) && line.contains(part));
    }
}
