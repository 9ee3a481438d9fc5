/*
 * Arithmetic for armor shred: five hits raise the amplifier by one, up to 255. modifier turns an
 * amplifier into a penalty of amplifier plus one points, at most 256.
 */
package nl.dorranor.toji.combat;

public final class ArmorShredRules {
    public static final int DURATION = 200;
    public static final int HITS_PER_POINT = 5;
    public static final int MAX_POINTS = 256;

    private ArmorShredRules() {}

    public static int partialForHit(int hits, long until, long now, boolean active) {
        return active || until > now ? hits : 0;
    }

    public static Progress advance(int hits, int amplifier) {
        if (hits < 0 || hits >= HITS_PER_POINT) hits = 0;
        hits++;
        int value = Math.max(-1, Math.min(MAX_POINTS - 1, amplifier));
        // Example: a stored 4 with amplifier 0 becomes 5 hits, giving Progress(0, 1). Stored
        // counts out of range restart at 0 first.
        return new Progress(hits % HITS_PER_POINT, hits == HITS_PER_POINT
                ? Math.min(MAX_POINTS - 1, value + 1) : value);
    }

    public static double modifier(int amplifier) {
        return -Math.min((long) MAX_POINTS, Math.max(0, (long) amplifier + 1));
    }

    public record Progress(int partialHits, int amplifier) {}
}
