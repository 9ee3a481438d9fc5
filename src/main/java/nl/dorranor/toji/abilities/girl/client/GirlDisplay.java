/*
 * Caches the girl ability's teleport and shout cooldowns on the client and draws them as HUD bars.
 * update stores both tick counts together with the game time at that moment, so cooldown() and
 * shoutCooldown() can subtract the ticks elapsed since, clamped at zero, without a refresh every
 * tick. register adds an overlay drawn above all others: the teleport bar, plus a shout bar 20
 * pixels higher unless a shout-backed technique is among the wheel entries. Nothing is drawn
 * without a player and level, with the GUI hidden, in spectator mode, while the ability is
 * inactive or while the power HUD is showing.
 */
package nl.dorranor.toji.abilities.girl.client;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.abilities.girl.GirlAbility;
import nl.dorranor.toji.client.PowerHud;
import nl.dorranor.toji.client.TechniqueClient;
import nl.dorranor.toji.techniques.TechniqueCatalog;

@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GirlDisplay {
    private static int cooldown, shoutCooldown;
    /**
     * Game time of the last update, or 0 if no level was loaded then; both cooldown readings count
     * down from this same moment.
     */
    private static long updated;

    public static void update(int value, int shout) {
        cooldown = value;
        shoutCooldown = shout;
        var level = Minecraft.getInstance().level;
        updated = level == null ? 0 : level.getGameTime();
    }

    public static int cooldown() {
        var level = Minecraft.getInstance().level;
        // Example: a cooldown of 40 stored at time 100 reads 25 at time 115, and at time 150 the
        // difference is -10, which clamps to 0.
        return level == null ? 0 : (int) Math.max(0, cooldown - (level.getGameTime() - updated));
    }

    public static int shoutCooldown() {
        var level = Minecraft.getInstance().level;
        return level == null ? 0 : (int) Math.max(0, shoutCooldown - (level.getGameTime() - updated));
    }

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        event.registerAboveAll("girl_teleport", (gui, graphics, partial, width, height) -> {
            var mc = Minecraft.getInstance();
            if (mc.player == null || mc.level == null || mc.options.hideGui || mc.player.isSpectator()
                    || !GirlAbility.active(mc.player) || PowerHud.active()) {
                return;
            }

            // The partial tick is also subtracted so the bar fills smoothly between ticks; while
            // paused it is left out so the bar does not creep forward.
            float remaining = Math.max(0, cooldown - (mc.level.getGameTime() - updated) - (mc.isPaused() ? 0 : partial));
            int bottom = height - 54;
            graphics.fill(width - 92, bottom - 4, width - 12, bottom + 11, 0xB026142B);
            graphics.blit(new ResourceLocation("tojisurvival", "textures/gui/icons/girl_teleport.png"), width - 110, bottom - 4, 0.0F, 0.0F, 16, 16, 16, 16);
            graphics.fill(width - 88, bottom, width - 16, bottom + 5, 0xFF553145);
            // The fill scales 72 pixels by the elapsed share of a 20-tick span: with 5 ticks left
            // it is 72 * 0.75 = 54 pixels, with a 1-pixel highlight strip drawn over the same
            // width.
            graphics.fill(width - 88, bottom, width - 88 + (int) (72 * (1 - remaining / 20)), bottom + 5, 0xFFFF87BE);
            graphics.fill(width - 88, bottom, width - 88 + (int) (72 * (1 - remaining / 20)), bottom + 1, 0xFFFFDAEC);
            // The shout bar is only drawn when the shout is not already shown in the technique wheel
            if (shoutInWheel()) {
                return;
            }

            float shoutRemaining = Math.max(0, shoutCooldown - (mc.level.getGameTime() - updated) - (mc.isPaused() ? 0 : partial));
            // Moves the shout row 20 pixels above the teleport row.
            bottom -= 20;
            graphics.fill(width - 92, bottom - 4, width - 12, bottom + 11, 0xB026142B);
            graphics.blit(new ResourceLocation("tojisurvival", "textures/gui/icons/girl_shout.png"), width - 110, bottom - 4, 0.0F, 0.0F, 16, 16, 16, 16);
            graphics.fill(width - 88, bottom, width - 16, bottom + 5, 0xFF553145);
            // The shout bar measures against a 100-tick span, so 50 ticks left fills 36 pixels.
            graphics.fill(width - 88, bottom, width - 88 + (int) (72 * (1 - shoutRemaining / 100)), bottom + 5, 0xFFFF87BE);
            graphics.fill(width - 88, bottom, width - 88 + (int) (72 * (1 - shoutRemaining / 100)), bottom + 1, 0xFFFFDAEC);
        });
    }

    static boolean shoutInWheel() {
        return TechniqueClient.entries().stream()
                .anyMatch(t -> t.backend() == TechniqueCatalog.Backend.SHOUT);
    }
}
