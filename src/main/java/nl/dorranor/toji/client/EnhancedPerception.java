/*
 * Decides which entities get an outline for players with the HEAVENLY origin. tick rebuilds a
 * shared static set of mob IDs that count as hidden, and outline reads that set for each entity.
 * The set is cleared whenever there is no player or level, or the player is not heavenly-upgraded
 * or is a spectator. outline also flags any invisible living entity for every heavenly player.
 */
package nl.dorranor.toji.client;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import nl.dorranor.toji.abilities.perception.PerceptionVisibility;
import nl.dorranor.toji.compat.AlexMobsCompat;
import nl.dorranor.toji.origins.OriginState;

public final class EnhancedPerception {

    /**
     * Holds entity IDs rather than entity references. It is written only by tick and read by
     * outline.
     */
    private static final Set<Integer> HIDDEN = new HashSet<>();

    public static boolean mostlyHidden(Player player, Mob mob) {
        return PerceptionVisibility.mostlyHidden(player, mob);
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || !OriginState.heavenlyUpgraded(mc.player)
                || mc.player.isSpectator()) {
            HIDDEN.clear();
            return;
        }
        // The set is rebuilt every fourth tick, so between rebuilds it can be up to three ticks
        // old.
        if (mc.player.tickCount % 4 != 0) {
            return;
        }
        HIDDEN.clear();
        for (Mob mob : mc.level.getEntitiesOfClass(
                Mob.class, mc.player.getBoundingBox().inflate(8.0))) {
            if (mob.isAlive() && mob.distanceToSqr(mc.player) <= 64.0
                    && (mostlyHidden(mc.player, mob) || AlexMobsCompat.camouflage(mob))) {
                HIDDEN.add(mob.getId());
            }
        }
    }

    public static boolean outline(Entity entity) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && OriginState.isHeavenly(player) && entity != player
                && entity instanceof LivingEntity living && living.isAlive()
                && living.hasEffect(MobEffects.INVISIBILITY)) {
            return true;
        }
        // Distance is checked again because the set may be stale and the mob may have moved beyond
        // 8 blocks since the last rebuild.
        return player != null && OriginState.heavenlyUpgraded(player) && HIDDEN.contains(entity.getId())
                && entity.distanceToSqr(player) <= 64.0;
    }
}
