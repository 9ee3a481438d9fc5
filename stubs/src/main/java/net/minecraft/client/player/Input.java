// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.player;

import net.minecraft.client.Options;

/** The movement input of one client tick: two axes and the key flags. */
public class Input {
    /** Sideways (left positive) and forward (forward positive) impulse, each -1..1. */
    public float f_108566_;
    public float f_108567_;
    /** The forward, back, left and right keys, then jump and sneak. */
    public boolean f_108568_;
    public boolean f_108569_;
    public boolean f_108570_;
    public boolean f_108571_;
    public boolean f_108572_;
    public boolean f_108573_;

    /** Reads the held movement keys; sneaking slows both axes to a third. */
    public void tick(Options keys) {
        f_108568_ = keys.keyUp.m_90857_();
        f_108569_ = keys.keyDown.m_90857_();
        f_108570_ = keys.keyLeft.m_90857_();
        f_108571_ = keys.keyRight.m_90857_();
        f_108572_ = keys.f_92089_.m_90857_();
        f_108573_ = keys.keyShift.m_90857_();
        float scale = f_108573_ ? 0.3F : 1.0F;
        f_108567_ = ((f_108568_ ? 1 : 0) - (f_108569_ ? 1 : 0)) * scale;
        f_108566_ = ((f_108570_ ? 1 : 0) - (f_108571_ ? 1 : 0)) * scale;
    }
}
