package nl.dorranor.toji.faces;

import java.util.Locale;

/**
 * Facial expressions an NPC can show; each non-neutral one maps to a texture suffix.
 */
public enum FaceExpression {
    // indices are persisted as numbers (TojiFaceForced): new expressions append,
    // existing ones never renumber.
    NEUTRAL,
    TROUBLED,
    OVERJOYED,
    WINK,
    ANGRY,
    HAPPY;

    private static final FaceExpression[] ALL = values();

    /** Texture suffix; empty for the neutral face. */
    public String suffix() {
        // WINK gives "_wink". Locale.ROOT keeps the lowercasing the same under every default
        // locale.
        return this == NEUTRAL ? "" : "_" + name().toLowerCase(Locale.ROOT);
    }

    public static FaceExpression of(int id) {
        // Out-of-range ids fall back to NEUTRAL instead of throwing.
        return id >= 0 && id < ALL.length ? ALL[id] : NEUTRAL;
    }

    public static FaceExpression parse(String name) {
        for (FaceExpression e : ALL) {
            if (e.name().equalsIgnoreCase(name)) return e;
        }
        // Null means no name matched, so callers must check it. Matching ignores case, so "wink"
        // finds WINK.
        return null;
    }

    /** Implemented by entities that carry a face expression. */
    public interface Holder {
        FaceExpression faceExpression();

        void faceExpression(FaceExpression expression);
    }
}
