// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package com.mojang.blaze3d.platform;

public class Window {
    private final long handle;
    private int width;
    private int height;
    private int guiWidth;
    private int guiHeight;

    public Window(long handle, int width, int height) {
        this.handle = handle;
        this.width = width;
        this.height = height;
        this.guiWidth = width / 2;
        this.guiHeight = height / 2;
    }

    public long m_85439_() {
        return handle;
    }

    public int m_85441_() {
        return width;
    }

    public int m_85442_() {
        return height;
    }

    public int getWidth() {
        return m_85441_();
    }

    public int getHeight() {
        return m_85442_();
    }

    public int m_85445_() {
        return guiWidth;
    }

    public int m_85446_() {
        return guiHeight;
    }
}
