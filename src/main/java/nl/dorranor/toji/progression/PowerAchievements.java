/*
 * Grants power advancements that match a player's origin state. sync checks the chosen origin and
 * each origin's upgrade flag. For each check that holds, it calls grant, which looks up the
 * advancement under tojisurvival:powers/ and awards its unlocked criterion.
 */
package nl.dorranor.toji.progression;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import nl.dorranor.toji.origins.OriginState;

public final class PowerAchievements {
    private static void grant(ServerPlayer player, String id) {
        Advancement advancement = player.f_8924_.m_129889_()
                .m_136041_(new ResourceLocation("tojisurvival", "powers/" + id));
        // When no advancement is loaded under that id, nothing is awarded and no error is raised.
        if (advancement != null) {
            player.m_8960_().m_135988_(advancement, "unlocked");
        }
    }

    public static void sync(ServerPlayer player) {
        if (OriginState.upgraded(player, OriginState.MEIDENLIFE)) {
            grant(player, "meidenlife_awakened");
        }
        if (OriginState.upgraded(player, OriginState.GIRL)) {
            grant(player, "girl_awakened");
        }
        if (OriginState.upgraded(player, OriginState.GOJO)) {
            grant(player, "gojo_awakened");
        }
        // The root advancement needs only a chosen origin, not an upgrade.
        if (OriginState.origin(player) != OriginState.UNCHOSEN) {
            grant(player, "root");
        }
        if (OriginState.upgraded(player, OriginState.HUMAN)) {
            grant(player, "human_awakened");
        }
        if (OriginState.upgraded(player, OriginState.HEAVENLY)) {
            grant(player, "heavenly_awakened");
        }
    }
}
