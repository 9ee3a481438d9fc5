/*
 * Keeps the latest propulsion charge sync on the client and draws it as a row of bar cells near
 * the lower-right corner. update stores the charges, the maximum, the recharge progress and the
 * interval, along with the game time it ran. recharge and the overlay use that time to move
 * progress forward between syncs by the elapsed game ticks plus the partial tick. The overlay
 * eases a displayed fill toward the real value each frame, and clear resets every field so the
 * next session starts empty.
 */
package nl.dorranor.toji.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.origins.OriginState;

/** Propulsion charge bars. */
@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ChargeDisplay {
    private static int charges;
    private static int max;
    private static int progress;
    private static int interval;
    /**
     * Game time of the last update, or 0 when no level was loaded; elapsed ticks for the
     * extrapolation are measured from here.
     */
    private static long updated;
    /**
     * Smoothed fill in cell units, where 2.5 means two full cells and half of the third; frame
     * holds the previous frame's System.nanoTime, with 0 meaning no frame has been drawn yet.
     */
    private static double shown = 0;
    private static long frame = 0;

    public static void update(int charges, int max, int progress, int interval) {
        ChargeDisplay.charges = charges;
        ChargeDisplay.max = max;
        ChargeDisplay.progress = progress;
        ChargeDisplay.interval = interval;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        updated = level == null ? 0 : level.m_46467_();
    }

    public static int charges() { return charges; }
    public static int max() { return max; }

    /**
     * Fraction of the next charge already built, capped at 0.999 so it never counts as a whole
     * charge; 0 with no level, no interval or every charge full. The partial tick is ignored while
     * m_91104_ is true. Example: progress 10, 5 ticks since update, partial 0.5 and interval 40
     * give 15.5 / 40 = 0.3875.
     */
    public static double recharge(float partialTick) {
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || interval <= 0 || charges >= max) {
            return 0.0;
        }
        long gameTime = minecraft.f_91073_.m_46467_();
        return Math.min(0.999, (progress + Math.max(0, gameTime - updated)
                + (minecraft.m_91104_() ? 0.0F : partialTick)) / interval);
    }

    /**
     * ClientEvents calls this on logout; setting max to 0 also hides the overlay until the next
     * update.
     */
    public static void clear() {
        charges = max = progress = interval = 0;
        shown = 0;
        frame = 0;
    }

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        event.registerAboveAll("propulsion_charges", (gui, graphics, partialTick, width, height) -> {
            Minecraft minecraft = Minecraft.m_91087_();
            // The max == 0 check also keeps the cell-width division below from dividing by zero.
            if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_ || minecraft.f_91074_.m_5833_()
                    || max == 0 || !OriginState.isHeavenly(minecraft.f_91074_)
                    || PowerHud.active()) {
                return;
            }
            long now = System.nanoTime();
            // Seconds since the last frame, capped at 0.1 so a stall cannot make the ease jump;
            // the first frame assumes 1/60.
            double delta = frame == 0 ? 1.0 / 60 : Math.min(0.1, (now - frame) / 1_000_000_000D);
            frame = now;
            double state = interval <= 0 ? 0.0
                    : Math.min(0.999, (progress + Math.max(0, minecraft.f_91073_.m_46467_() - updated)
                    + (minecraft.m_91104_() ? 0.0F : partialTick)) / interval);
            // Target fill is the whole charges plus the fraction of the one recharging; with every
            // charge full the fraction is dropped, so the fill stops exactly at max.
            double target = charges + (charges < max ? state : 0.0);
            if (!minecraft.m_91104_()) {
                // The exponential ease closes the same share of the gap per second whatever the
                // frame rate, and the value holds while m_91104_ is true.
                shown += (target - shown) * (1 - Math.exp(-delta * 16.0));
            }

            // Width is 13 per charge, clamped to 46..84, and gaps shrink as max grows; span is
            // then rebuilt from the integer cell width so the row ends flush. Example: max 4 gives
            // span 52, gap 2, cell (52 - 6) / 4 = 11, span 44 + 6 = 50.
            int span = Math.max(46, Math.min(84, max * 13));
            int gap = max > 20 ? 0 : max > 10 ? 1 : 2;
            int cell = Math.max(1, (span - gap * (max - 1)) / max);
            span = cell * max + gap * (max - 1);
            int x = width - span - 12;
            int y = height - 54;

            graphics.m_280509_(x - 4, y - 4, x + span + 4, y + 10, 0xB0101924);
            graphics.m_280509_(x - 2, y - 3, x + span + 2, y - 2, 0x6038BDE8);
            for (int i = 0; i < max; i++) {
                int slotX = x + i * (cell + gap);
                graphics.m_280509_(slotX, y, slotX + cell, y + 5, 0xFF253644);
                // Each cell takes the part of shown that falls on it, so cell i is full once shown
                // reaches i + 1. Earned charges are drawn brighter than the recharging one.
                int fill = (int) Math.round(cell * Math.max(0.0, Math.min(1.0, shown - i)));
                if (fill > 0) {
                    graphics.m_280509_(slotX, y, slotX + fill, y + 5, i < charges ? 0xFF46DCE8 : 0xFF568FB9);
                    graphics.m_280509_(slotX, y, slotX + fill, y + 1, 0xFFD5FCFF);
                }
            }
            // The label is drawn at 0.75 scale, so its position is divided by 0.75 to line up with
            // the bar's right edge in screen space; the push and pop keep the scale from reaching
            // later drawing.
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_85841_(0.75f, 0.75f, 1.0f);
            String label = charges + "/" + max;
            graphics.m_280056_(minecraft.f_91062_, label, (int) ((x + span - minecraft.f_91062_.m_92895_(label) * 0.75) / 0.75), (int) ((y - 11) / 0.75), 0xCEEAF7, false);
            graphics.m_280168_().m_85849_();
        });
    }
}
