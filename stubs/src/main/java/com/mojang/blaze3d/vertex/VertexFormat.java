// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Mode {
        LINES, TRIANGLES, QUADS
    }
}
