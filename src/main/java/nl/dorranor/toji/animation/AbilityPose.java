package nl.dorranor.toji.animation;

/**
 * The poses the server can ask clients to play. {@code ticks} is the length of
 * a finite pose, or 0 for a pose that is held until replaced.
 */
public enum AbilityPose {
    /**
     * Ids must be unique, since byId returns the first match and the id is what the packet
     * carries.
     */
    NONE(0, "", 0),
    GRAPPLE_IDLE(1, "grapple_idle", 0),
    GRAPPLE_BARRAGE(2, "grapple_barrage", 0),
    TECHNIQUE_HOLD(3, "technique_hold", 0),
    VOID_HOLD(4, "void_hold", 0),
    RECOIL(5, "recoil", 10),
    VOID_CAST(6, "void_cast", 12),
    SLASH_GROUND(7, "slash_ground", 8),
    SLASH_AIR(8, "slash_air", 8),
    GIRL_PUNCH(9, "girl_punch", 30),
    STICK_HOLD(10, "stick_hold", 0),
    STOMP(11, "stomp", 10),
    BLUE_HOLD(12, "blue_hold", 0),
    REVERSE_HOLD(13, "reverse_hold", 0),
    STICK_RECOIL(14, "stick_recoil", 10),
    MAX_PURPLE(15, "max_purple", 20),
    FUGA_HOLD(16, "fuga_hold", 0),
    FUGA_RELEASE(17, "fuga_release", 12);

    public final int id;
    public final int ticks;
    public final String animation;

    /**
     * Arguments run id, animation, ticks, not in the order the fields are declared.
     */
    AbilityPose(int id, String animation, int ticks) {
        this.id = id;
        this.animation = animation;
        this.ticks = ticks;
    }

    public static AbilityPose byId(int id) {
        for (AbilityPose pose : values()) {
            if (pose.id == id) {
                return pose;
            }
        }
        // An unknown id falls back to NONE instead of failing.
        return NONE;
    }
}
