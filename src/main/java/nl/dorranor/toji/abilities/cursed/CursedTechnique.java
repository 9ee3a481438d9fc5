/*
 * Lists the cursed techniques with title, cost and cooldown, and maps any integer onto one of
 * them.
 */
package nl.dorranor.toji.abilities.cursed;

public enum CursedTechnique {
    DISMANTLE("Dismantle", 35F, 12), FUGA("Fuga", 65F, 600), CLEAVE("Cleave", 20F, 30);

    public final String title;
    public final float cost;
    public final int cooldown;

    CursedTechnique(String title, float cost, int cooldown) {
        this.title = title;
        this.cost = cost;
        this.cooldown = cooldown;
    }

    public static CursedTechnique at(int id) {
        // floorMod wraps in both directions: with three values, 3 gives DISMANTLE and -1 gives
        // CLEAVE.
        return values()[Math.floorMod(id, values().length)];
    }
}
