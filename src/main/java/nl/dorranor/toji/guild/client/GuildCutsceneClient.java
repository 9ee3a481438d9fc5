/*
 * Plays a timed full-screen cutscene. start() stores the packet and the world game time in shared
 * static fields and closes any open screen. An overlay registered above all others then calls
 * draw() every frame. draw() fades a black backdrop and centred title text in and out, and clears
 * the scene once the elapsed time passes the packet's duration, after which active() turns false.
 */
package nl.dorranor.toji.guild.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.network.GuildCutscenePacket;

public final class GuildCutsceneClient {
    /**
     * scene being null means no cutscene is playing; start holds the world game time at which the
     * current one began.
     */
    private static GuildCutscenePacket scene; private static long start;
    private GuildCutsceneClient() {}
    /**
     * Ignored while no world is loaded, because the timing is based on world game time.
     */
    public static void start(GuildCutscenePacket p) { Minecraft mc = Minecraft.m_91087_(); if (mc.f_91073_ == null) return; scene = p; start = mc.f_91073_.m_46467_(); if (mc.f_91080_ != null) mc.m_91152_(null); }
    @Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class CutsceneOverlay {
        @SubscribeEvent public static void registerCutscene(RegisterGuiOverlaysEvent e) {
            e.registerAboveAll("guild_cutscene", (gui, g, partial, w, h) -> GuildCutsceneClient.draw(g, w, h, partial));
        }
    }
    static void draw(GuiGraphics g, int w, int h, float partial) {
        Minecraft mc = Minecraft.m_91087_(); if (scene == null || mc.f_91073_ == null) return;
        // Elapsed time is counted in ticks with the partial tick added for smooth fades. The scene
        // clears itself the first frame after its duration.
        float t = mc.f_91073_.m_46467_() - start + partial, d = scene.duration(); if (t > d) { scene = null; return; }
        // Fades in over the first 14 ticks and out over the last 22. With d=100, t=7 gives 0.5 and
        // t=89 gives (100-89)/22 = 0.5.
        float fade = t < 14 ? t / 14 : t > d - 22 ? (d - t) / 22 : 1; fade = Mth.m_14036_(fade, 0, 1);
        int a = (int)(255 * fade);
        // Pushing to z 900 keeps the backdrop and text in front of the other GUI elements.
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(0, 0, 900);
        g.m_280509_(0, 0, w, h, a << 24);
        // Text fades in from tick 16 to 26 and fades out over the 8 ticks ending 26 ticks before
        // the end, so it is gone before the backdrop lifts.
        float text = Mth.m_14036_((t - 16) / 10, 0, 1) * Mth.m_14036_((d - 26 - t) / 8, 0, 1);
        if (text > .05F) {
            int alpha = Math.max(8, (int)(255 * text)) << 24;
            // The title is drawn at double scale around a translated origin, so its centre
            // coordinate is 0,0 inside this push.
            g.m_280168_().m_85836_(); g.m_280168_().m_252880_(w / 2f, h / 2f - 14, 0); g.m_280168_().m_85841_(2, 2, 1);
            g.m_280137_(mc.f_91062_, scene.title(), 0, 0, alpha | 0xf2d58c); g.m_280168_().m_85849_();
            g.m_280137_(mc.f_91062_, scene.subtitle(), w / 2, h / 2 + 12, alpha | 0xd8d2c4);
            // The trailing dots cycle through 0 to 3, advancing every 6 ticks.
            int dots = (int)(t / 6) % 4;
            g.m_280137_(mc.f_91062_, ".".repeat(dots), w / 2, h / 2 + 26, alpha | 0xd8d2c4);
        }
        g.m_280168_().m_85849_();
    }
    public static boolean active() { return scene != null; }
}
