package nl.dorranor.toji.techniques;

/**
 * Swaps the ids of the two slashes, which traded names.
 */
public final class SlashNames {
    /**
     * The swap is its own inverse, so each stored id must pass through it exactly once.
     */
    public static String migrate(String id) {
        return switch (id) {
            case "tojisurvival:sukuna_cleave" -> "tojisurvival:sukuna_dismantle";
            case "tojisurvival:sukuna_dismantle" -> "tojisurvival:sukuna_cleave";
            default -> id;
        };
    }

    private SlashNames() {}
}
