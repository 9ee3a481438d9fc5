/*
 * Draws a short red X-shaped hit flash at the screen centre for five game ticks after hit() stores
 * the level's current game time in hitTick. active() reads that same stored tick, so callers can
 * test whether the flash is showing. register adds the overlay above all other HUD layers, and
 * render works out the flash's age from hitTick to fade and enlarge it.
 */
package nl.dorranor.toji.abilities.dashattack.client;

import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "tojisurvival", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DashImpactOverlay {
    // Far in the past so the overlay starts out inactive.
    private static long hitTick = -4611686018427387904L;

    public static void hit() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) hitTick = level.m_46467_();
    }

    public static boolean active() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // The >= 0 check keeps the flash off if game time is now lower than hitTick. Example: with
        // a hit at tick 100, the flash is active for ticks 100 to 104 and gone at 105.
        return level != null && level.m_46467_() - hitTick >= 0 && level.m_46467_() - hitTick < 5;
    }

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        event.registerAboveAll("dash_impact", (gui, g, partial, width, height) -> render(g, partial, width, height));
    }

    private static void render(GuiGraphics g, float partial, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn while a screen is open, while the HUD is hidden, without a player, or
        // for a spectator.
        if (!active() || mc.f_91080_ != null || mc.f_91066_.f_92062_ || mc.f_91074_ == null || mc.f_91074_.m_5833_()) {
            return;
        }

        // Adding the partial tick makes the fade smooth between ticks. At age 2.5, fade is 0.5,
        // core alpha is 127 and glow alpha is 90.
        float age = mc.f_91073_.m_46467_() - hitTick + partial;
        float fade = Math.max(0, 1 - age / 5);
        int alpha = (int)(255 * fade);
        int glow = (int)(180 * fade) << 24 | 0xA52E38;
        int core = alpha << 24 | 0xFF6A65;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(width / 2f, height / 2f, 0);
        // The flash grows by 3.5% per tick, reaching 1.175 at age 5.
        float scale = 1 + age * .035f;
        g.m_280168_().m_85841_(scale, scale, 1);
        // The four arms sit at 45, 135, 225 and 315 degrees. Each is drawn 4 to 10 pixels from the
        // centre, with the wider glow drawn under a thinner core.
        for (int i = 0; i < 4; i++) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(45 + i * 90));
            g.m_280509_(-1, -10, 1, -4, glow);
            g.m_280509_(0, -9, 1, -4, core);
            g.m_280168_().m_85849_();
        }
        g.m_280168_().m_85849_();
    }
}
