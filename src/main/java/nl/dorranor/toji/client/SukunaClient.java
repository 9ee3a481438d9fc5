/*
 * Keeps the client's copy of the Sukuna branch tag for unlock and active checks; a null update or
 * clear() empties it, so every branch then reads as locked.
 */
package nl.dorranor.toji.client;

import net.minecraft.nbt.CompoundTag;
import nl.dorranor.toji.origins.OriginState;

public final class SukunaClient {
    private static CompoundTag branches = new CompoundTag();

    public static void update(CompoundTag tag) {
        branches = tag == null ? new CompoundTag() : tag.m_6426_();
    }

    public static boolean unlocked(byte power) { return branches.m_128471_("Unlocked" + power); }

    public static boolean active(byte power) {
        return (power == OriginState.HUMAN || power == OriginState.MEIDENLIFE || OriginClientState.evolved(power)) && unlocked(power)
                && (!branches.m_128441_("EnabledMask")
                || (branches.m_128451_("EnabledMask") & (1 << power)) != 0);
    }

    public static void clear() { branches = new CompoundTag(); }

    private SukunaClient() {}
}
