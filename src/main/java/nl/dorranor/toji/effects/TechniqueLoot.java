package nl.dorranor.toji.effects;

import java.util.function.IntSupplier;

/** Drop suppression for technique terrain: blocks that a technique erases pop no resources. */
public final class TechniqueLoot {
    /** Nesting depth on the server thread; drops are suppressed while it is above zero. */
    private static int depth;

    /** True while a technique runs inside withoutDrops; TechniqueDropMixin cancels the drops then. */
    public static boolean suppress() {
        return depth > 0;
    }

    /**
     * Runs the erase with drops suppressed and returns its result. Calls nest, and the flag is
     * restored even when the erase throws.
     */
    public static int withoutDrops(IntSupplier erase) {
        depth++;
        try {
            return erase.getAsInt();
        } finally {
            depth--;
        }
    }
}
