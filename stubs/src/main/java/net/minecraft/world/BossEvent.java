// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world;

import java.util.UUID;
import net.minecraft.network.chat.Component;

public class BossEvent {
    private final UUID id;
    protected Component f_18840_;
    protected float f_146638_ = 1.0F;
    protected BossBarColor f_18842_;
    protected BossBarOverlay f_18843_;
    protected boolean f_18844_;

    public BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        this.id = id;
        this.f_18840_ = name;
        this.f_18842_ = color;
        this.f_18843_ = overlay;
    }

    public UUID m_18860_() {
        return id;
    }

    public Component m_18861_() {
        return f_18840_;
    }

    public void m_6456_(Component name) {
        this.f_18840_ = name;
    }

    public float m_142717_() {
        return f_146638_;
    }

    public void m_142711_(float progress) {
        this.f_146638_ = progress;
    }

    public BossBarColor m_18862_() {
        return f_18842_;
    }

    public BossBarOverlay m_18863_() {
        return f_18843_;
    }

    public boolean m_18864_() {
        return f_18844_;
    }

    /**
     * Returns nothing in this stub, unlike Minecraft's BossEvent, where this setter returns the
     * event itself so that calls can be chained.
     */
    public void m_7003_(boolean darken) {
        this.f_18844_ = darken;
    }

    public enum BossBarColor {
        PINK,
        BLUE,
        RED,
        GREEN,
        YELLOW,
        PURPLE,
        WHITE
    }

    public enum BossBarOverlay {
        PROGRESS,
        NOTCHED_6,
        NOTCHED_10,
        NOTCHED_12,
        NOTCHED_20
    }
}
