/*
 * Publishes a new file by streaming the caller's Writer into a sibling temp file, forcing it to
 * disk, and then moving it onto the target with ATOMIC_MOVE. The target path therefore never shows
 * partly written content. A target that already exists is refused with an IOException, and the
 * temp file is always removed afterwards.
 */
package nl.dorranor.toji.domain;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

public final class AtomicDomainJournal {
    @FunctionalInterface
    public interface Writer {
        void write(OutputStream out) throws IOException;
    }

    public static void write(Path target, Writer writer) throws IOException {
        if (Files.exists(target)) throw new IOException("A domain backup with this id already exists");
        Files.createDirectories(target.getParent());
        // For example, backup.dat is written first as backup.dat.tmp. Because CREATE_NEW is used,
        // a leftover temp file with that name makes the write fail.
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            try (BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(temp,
                            StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE))) {
                writer.write(out);
            }
            try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE)) {
                channel.force(true);
            }
            // An interrupted thread stops before publication, so no target appears, and the
            // finally block discards the temp file.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Domain backup interrupted before publication");
            }
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temp file no longer exists, so this only removes partial
            // output when a step failed.
            Files.deleteIfExists(temp);
        }
    }

    private AtomicDomainJournal() { }
}
