/*
 * Holds one raid countdown at a time, set by start from a RaidCountdownPacket as an end game tick
 * and a title, and draws it as a banner centred near the top of the screen. Remaining time is
 * recomputed every frame from the level's game time plus partialTick at 20 ticks per second. After
 * zero the banner switches to a finishing message and fades out over 2.5 seconds, after which draw
 * resets end to -1 so nothing is drawn until the next start.
 */
package nl.dorranor.toji.guild.client;

import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.network.RaidCountdownPacket;

/**
 * Displays the server-authored raid countdown at the top of the screen.
 */
public final class RaidCountdownClient {
    /**
     * -1 means no countdown; start overwrites any running one.
     */
    private static long end = -1;
    private static String title = "";

    public static void start(RaidCountdownPacket packet) {
        end = packet.end();
        title = packet.title();
    }

    static void draw(GuiGraphics g, int w, int h, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (end < 0 || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_) return;
        // Example: end 1000, game time 880, partialTick 0 gives 6.0 seconds.
        float seconds = (end - minecraft.f_91073_.m_46467_() - partialTick) / 20;
        if (seconds < -2.5f) {
            end = -1;
            return;
        }

        boolean finished = seconds <= 0;
        // The ceiling makes 65.2 s read 1:06, and the clock never shows 0:00 because seconds at or
        // below 0 switch to the finished text.
        String label = finished ? "The raid begins!"
                : title + "  " + (int) Math.ceil(seconds) / 60 + ":"
                + String.format("%02d", (int) Math.ceil(seconds) % 60);
        int width = minecraft.f_91062_.m_92895_(label) + 30;
        int x = w / 2 - width / 2;
        int y = 34;
        // pulse falls from 1 at 0 s to 0 at -2.5 s and scales the alpha of frame, background and
        // text; before finishing it stays 1.
        float pulse = finished ? Mth.m_14036_((seconds + 2.5f) / 2.5f, 0, 1) : 1;
        int alpha = (int) (0xE6 * pulse) << 24;

        g.m_280509_(x - 1, y - 1, x + width + 1, y + 19, (int) (0xFF * pulse) << 24 | 0xC1A56C);
        g.m_280509_(x, y, x + width, y + 18, alpha | 0x101B1F);
        g.m_280168_().m_85836_();
        // Rotation follows game time while counting and is 0 once finished; the translations pivot
        // the item around x+11, y+3.
        float roll = finished ? 0 : Mth.m_14031_((minecraft.f_91073_.m_46467_() + partialTick) * 0.35f) * 12;
        g.m_280168_().m_252880_(x + 11, y + 3, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(roll));
        g.m_280168_().m_252880_(-8, -1, 0);
        g.m_280480_(new ItemStack(Items.f_42777_), 0, 0);
        g.m_280168_().m_85849_();
        g.m_280056_(minecraft.f_91062_, label, x + 24, y + 5,
                (int) (0xFF * pulse) << 24 | (finished ? 0xFF6B5B : 0xF2D58C), false);
    }

    @Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class CountdownOverlay {
        @SubscribeEvent
        public static void registerRaidCountdown(RegisterGuiOverlaysEvent event) {
            event.registerAboveAll("raid_countdown", (gui, graphics, partialTick, width, height) ->
                    draw(graphics, width, height, partialTick));
        }
    }

    private RaidCountdownClient() {
    }
}
