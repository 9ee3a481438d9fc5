/*
 * Lists six techniques, each with a key and a cost. VOID charges in 24 ticks and the others in 60.
 * REVERSE and VOID count as evolved. The method at maps any int onto the list.
 */
package nl.dorranor.toji.abilities.gojo;

public enum GojoTechnique {
    BLUE("blue", 40), RED("red", 40), INFINITY("infinity", 0), PURPLE("purple", 100),
    REVERSE("reverse", 1), VOID("void", 100);

    public final String key;
    public final float cost;
    public final int cooldown = 0;

    GojoTechnique(String key, float cost) {
        this.key = key;
        this.cost = cost;
    }

    public int chargeTicks() {
        return this == VOID ? 24 : 60;
    }

    public boolean evolved() {
        return this == REVERSE || this == VOID;
    }

    public static GojoTechnique at(int id) {
        // floorMod wraps both ways: at(-1) gives VOID and at(7) gives RED.
        return values()[Math.floorMod(id, values().length)];
    }
}
