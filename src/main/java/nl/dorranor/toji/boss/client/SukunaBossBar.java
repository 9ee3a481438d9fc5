/*
 * Replaces the vanilla bar for Sukuna boss events with a dark red bar that fades in, the boss name
 * above it and a subtitle of phase, vessel and arena status below. render recognises such a bar by
 * its translation key, cancels the default drawing, and draws only the bar belonging to the arena
 * that SukunaAtmosphere reports, at most once per frame. The rendered flag, reset by frame at the
 * start of each GUI render, enforces that single draw, while FIRST_SEEN records when each boss id
 * first appeared so the fade runs from that moment. clear empties both and is called on logout.
 */
package nl.dorranor.toji.boss.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.boss.SukunaBoss;
import nl.dorranor.toji.network.SukunaArenaPacket;

@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT)
public final class SukunaBossBar {
    /**
     * Game time at which each boss bar id was first drawn; emptied once it holds more than 16 ids,
     * which restarts every fade.
     */
    private static final Map<UUID, Long> FIRST_SEEN = new HashMap<>();
    private static final int WIDTH = 182;
    /**
     * Ticks the fade-in takes from transparent to full.
     */
    private static final int FADE = 28;
    private static boolean rendered;

    private SukunaBossBar() {
    }

    /**
     * Matches only a translatable name with exactly this key; a plain-text name with the same
     * words does not count.
     */
    static boolean sukuna(LerpingBossEvent bossEvent) {
        return bossEvent.m_18861_().m_214077_() instanceof TranslatableContents translatable
            && "boss.tojisurvival.sukuna".equals(translatable.m_237508_());
    }

    static void clear() {
        FIRST_SEEN.clear();
        rendered = false;
    }

    @SubscribeEvent
    public static void frame(RenderGuiEvent.Pre event) {
        rendered = false;
    }

    private static int alpha(int argb, float fade) {
        // Scales only the alpha byte and keeps the colour: 0xE0 is 224, which becomes 112 at fade
        // 0.5, while the low 24 bits pass through.
        return ((int) ((argb >>> 24) * fade)) << 24 | (argb & 0xFFFFFF);
    }

    @SubscribeEvent
    public static void render(CustomizeGuiOverlayEvent.BossEventProgress event) {
        LerpingBossEvent boss = event.getBossEvent();
        if (!sukuna(boss)) return;
        // Cancelling and zeroing the increment first means a Sukuna bar skipped below draws
        // nothing and takes no vertical space.
        event.setCanceled(true);
        event.setIncrement(0);

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Skip bars of a Sukuna other than the active arena's; draw at most one per frame.
        SukunaArenaPacket state = SukunaAtmosphere.state();
        // When the active arena's boss is loaded, any Sukuna bar with another id is hidden; with
        // no arena or entity known, the first bar each frame wins.
        if (state != null
                && mc.f_91073_.m_6815_(state.entity()) instanceof SukunaBoss active
                && !boss.m_18860_().equals(active.m_20148_()))
            return;
        if (rendered) return;
        rendered = true;
        // Reserve room for the name, the bar and the subtitle.
        event.setIncrement(30);

        long now = mc.f_91073_.m_46467_();
        if (FIRST_SEEN.size() > 16) FIRST_SEEN.clear();
        long first = FIRST_SEEN.computeIfAbsent(boss.m_18860_(), id -> now);
        // Rises over FADE ticks from first sight: 14 ticks later it is 0.5, and the partial tick
        // smooths the rise between ticks.
        float fade = Mth.m_14036_((now - first + event.getPartialTick()) / FADE, 0F, 1F);
        if (fade <= 0.02F) return;

        GuiGraphics graphics = event.getGuiGraphics();
        int x = event.getX();
        int y = event.getY() + 2;
        // Fill also scales by fade, so the bar sweeps up to its real progress while fading in.
        float progress = Mth.m_14036_(boss.m_142717_(), 0F, 1F) * fade;

        // Three nested rectangles form an outer shadow, a crimson border and the dark track.
        graphics.m_280509_(x - 2, y - 2, x + WIDTH + 2, y + 7, alpha(0xE0080306, fade));
        graphics.m_280509_(x - 1, y - 1, x + WIDTH + 1, y + 6, alpha(0xFF5A0B16, fade));
        graphics.m_280509_(x, y, x + WIDTH, y + 5, alpha(0xFF1A0508, fade));

        int filled = Math.round(WIDTH * progress);
        if (filled > 0) {
            graphics.m_280024_(x, y, x + filled, y + 5,
                alpha(0xFFE3243F, fade), alpha(0xFF8A0B22, fade));
            // One-pixel translucent white strip along the top of the fill.
            graphics.m_280509_(x, y, x + filled, y + 1, alpha(0x66FFFFFF, fade));
        }

        for (int i = 1; i < 10; i++) {
            // Nine notches split the 182 pixels into tenths, e.g. i = 5 lands at x + 91; even
            // notches also get a three-pixel foot below the bar.
            int nx = x + WIDTH * i / 10;
            graphics.m_280509_(nx, y, nx + 1, y + 5, alpha(0xFF050203, fade));
            if (i % 2 == 0)
                graphics.m_280509_(nx - 1, y + 5, nx + 2, y + 6, alpha(0xFF050203, fade));
        }

        // Text waits until fade passes 0.06, later than the bar's 0.02 threshold.
        if (fade < 0.06F) return;
        Font font = mc.f_91062_;
        MutableComponent name = Component.m_237115_("boss.tojisurvival.sukuna")
            .m_130940_(ChatFormatting.BOLD);
        int ny = y - 11;
        graphics.m_280614_(font, name, x + WIDTH / 2 - font.m_92852_(name) / 2, ny, alpha(0xFFE8213C, fade), true);

        Component info = subtitle();
        if (info != null)
            graphics.m_280614_(font, info,
                x + WIDTH / 2 - font.m_92852_(info) / 2, y + 9,
                alpha(0xFFC9A9AE, fade), true);
    }

    private static Component subtitle() {
        SukunaArenaPacket arena = SukunaAtmosphere.state();
        if (arena == null) return null;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Ticks spent in the current arena state, or 0 without a world.
        long local = level == null ? 0 : level.m_46467_() - arena.stateStart();
        Component phase = Component.m_237115_(arena.phase() == 2
            ? "sukuna.tojisurvival.phase_two" : "sukuna.tojisurvival.phase_one");

        Component status = switch (arena.state()) {
            case 1 -> Component.m_237115_(
                "sukuna.tojisurvival.status_waiting");
            // Whole seconds left of a 200-tick countdown, rounded up: local 0 shows 10, 181 shows
            // 1, and 200 or later shows 0.
            case 3 -> Component.m_237110_(
                "sukuna.tojisurvival.status_shrine",
                Math.max(0L, (200L - local + 19L) / 20L));
            case 4 -> Component.m_237110_(
                "sukuna.tojisurvival.status_rest",
                Math.max(0L, (200L - local + 19L) / 20L));
            case 5 -> Component.m_237115_(
                "sukuna.tojisurvival.status_reset");
            // States 0 and 2 and unknown states add no status, leaving only phase and vessel.
            default -> null;
        };

        MutableComponent line = Component.m_237119_()
            .m_7220_(phase)
            .m_130946_(" · ")
            .m_7220_(Component.m_237110_("sukuna.tojisurvival.vessel", arena.vessel()));
        if (status != null) line.m_130946_(" · ").m_7220_(status);
        return line;
    }
}
