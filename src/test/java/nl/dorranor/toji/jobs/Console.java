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

    /** Whether a printed line starts with start and contains part. */
    static boolean has(List<String> out, String start, String part) {
        return out.stream().anyMatch(line -> line.startsWith(start) && line.contains(part));
    }
}
