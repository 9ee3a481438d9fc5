/*
 * Chooses an icon name for a technique entry from its backend, nativeId and the branch and max
 * flags, falling back to the entry's stored icon.
 */
package nl.dorranor.toji.techniques;

/** Picks the icon for a technique. */
public final class TechniqueIcons {
    public static String resolve(
        TechniqueCatalog.Entry entry,
        byte power,
        boolean evolved,
        boolean branch,
        boolean max
    ) {
        return switch (entry.backend()) {
            case GOJO -> entry.nativeId() == 5 && branch
                ? "malevolent_void" : entry.icon();
            case HUMAN -> branch ? "cursed_guard" : "royal_guard";
            case SHOUT -> "girl_shout";
            case ROYAL -> "king_reverse";
            // max only changes nativeId 0; any nativeId other than 0 or 1 gets the cleave icon.
            case CURSED -> max && entry.nativeId() == 0 ? "max_dismantle" : switch (entry.nativeId()) {
                case 0 -> "sukuna_dismantle";
                case 1 -> "sukuna_fuga";
                default -> "sukuna_cleave";
            };
            default -> entry.icon();
        };
    }

    private TechniqueIcons() {}
}
