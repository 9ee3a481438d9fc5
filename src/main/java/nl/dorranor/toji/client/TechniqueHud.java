/*
 * Draws a status panel in the bottom right for the selected technique, registered as a GUI overlay
 * above all others on the mod event bus. Each frame it reads TechniqueClient's state tag and the
 * selected entry's row, then draws the icon, title with cast key, a fill bar and a status line.
 * The bar shows charge progress, a cooldown or energy, depending on whether a charge is running
 * and the technique's backend. Static fields keep frame timing and a short post-release drain
 * across frames, and reset when the world or selection changes.
 */
package nl.dorranor.toji.client;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.techniques.TechniqueCatalog;

@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class TechniqueHud {
    /**
     * Selection seen on the previous frame; a change resets the bar.
     */
    private static String previous = "";
    /**
     * Charging flag from the previous frame, used to catch the release edge.
     */
    private static boolean chargingBefore;
    /**
     * Bar fraction drawn last frame, needed so the drain can step down from it.
     */
    private static float displayed;
    private static long lastFrame;
    /**
     * Nanotime until which the bar keeps draining; 0 means no drain.
     */
    private static long decayUntil;
    /**
     * Level object of the previous frame, compared by identity to detect a world change.
     */
    private static Object world;

    private TechniqueHud() {
    }

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        event.registerAboveAll("technique_wheel_status", (gui, graphics, partialTick, screenWidth, screenHeight) -> {
            Minecraft mc = Minecraft.m_91087_();
            // While hidden, chargingBefore is cleared so a release during that time does not
            // trigger a drain when the panel comes back.
            if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91074_.m_5833_() || !TechniqueClient.supported() || PowerHud.active()) {
                chargingBefore = false;
                return;
            }
            CompoundTag state = TechniqueClient.state();
            String selected = TechniqueClient.selected();
            CompoundTag row = TechniqueClient.row(selected);
            TechniqueCatalog.Entry entry = TechniqueCatalog.get(selected);
            if (entry == null) {
                return;
            }
            String title = row.m_128461_("Title");
            if (title.isEmpty()) {
                title = entry.title();
            }
            int x = screenWidth - 184;
            int y = screenHeight - 105;
            int width = 166;
            boolean disrupted = mc.f_91074_.m_21023_(TojiContent.CE_DISRUPTION.get());
            boolean evil = SukunaClient.active(OriginClientState.origin());
            // Capacity and ChargeMax are floored at 1 so the divisions below never divide by zero.
            int max = Math.max(1, state.m_128451_("Capacity"));
            int charge = state.m_128451_("Charge");
            int chargeMax = Math.max(1, row.m_128451_("ChargeMax"));
            boolean charging = state.m_128471_("Charging");
            // Remaining cooldown is the row's value minus ticks since the last update, never
            // negative.
            int cd = Math.max(0, row.m_128451_("Cooldown") - TechniqueClient.elapsed());
            boolean physical = entry.backend() == TechniqueCatalog.Backend.HUMAN;
            long now = System.nanoTime();
            // Seconds since the last frame, 0 on the first frame and capped at 0.1 so a long pause
            // cannot empty the bar at once.
            float dt = lastFrame == 0L ? 0.0F : Math.min(0.1F, (now - lastFrame) / 1_000_000_000.0F);
            lastFrame = now;
            if (world != mc.f_91073_ || !previous.equals(selected)) {
                world = mc.f_91073_;
                previous = selected;
                displayed = 0.0F;
                chargingBefore = false;
                decayUntil = 0L;
            }
            // Charging example: charge 10, elapsed 5, partialTick 0.5, ChargeMax 40 gives 15.5/40
            // ≈ 0.39. Human-backend entries show cooldown over 1200 ticks; others show Energy over
            // Capacity, all capped at 1.
            float fraction = charging
                    ? Math.min(1.0F, (charge + TechniqueClient.elapsed() + partialTick) / chargeMax)
                    : physical
                        ? Math.min(1.0F, cd / 1200.0F)
                        : Math.min(1.0F, state.m_128457_("Energy") / max);
            // After a Fuga release the bar drains smoothly instead of jumping back
            if (chargingBefore && !charging && selected.endsWith("sukuna_fuga")) {
                decayUntil = now + 650_000_000L;
            }
            if (charging) {
                displayed = fraction;
            } else if (now < decayUntil) {
                // Dividing by 0.6 drains a full bar in 0.6 s, inside the 650 ms window, so it
                // reaches 0 before the window ends.
                displayed = Math.max(0.0F, displayed - dt / 0.6F);
                fraction = displayed;
            } else {
                displayed = fraction;
            }
            chargingBefore = charging;
            graphics.m_280509_(x - 5, y - 5, x + width + 5, y + 45, 0xD5141822);
            PowerMenuTheme.icon(graphics, row.m_128461_("Icon").isEmpty() ? entry.icon() : row.m_128461_("Icon"), x, y - 1);
            graphics.m_280056_(mc.f_91062_, title + " [" + TechniqueClient.castKey() + "]", x + 20, y + 2, 0xFFF0DFDD, false);
            graphics.m_280509_(x, y + 18, x + width, y + 24, 0xFF302A34);
            graphics.m_280509_(x, y + 18, x + Math.round(width * fraction), y + 24,
                    disrupted || evil ? 0xFFCC263B : 0xFF9C93DC);
            boolean toggle = entry.id().m_135815_().equals("gojo_infinity")
                    || entry.backend() == TechniqueCatalog.Backend.ROYAL;
            // Human-backend entries get no energy text; energy is shown only when not charging and
            // not draining.
            String text = physical
                    ? ""
                    : disrupted
                        ? "CE disrupted"
                        : !charging && now >= decayUntil
                            ? String.format(Locale.ROOT, "%.0f / %d CE", state.m_128457_("Energy"), max)
                            : "";
            if (toggle) {
                text = (row.m_128471_("Enabled") ? "ON" : "OFF") + (text.isEmpty() ? "" : " · " + text);
            }
            // Cooldown text is in seconds, 20 ticks each; 30 ticks gives " · 1.5s".
            if (cd > 0 && !physical) {
                text += String.format(Locale.ROOT, " · %.1fs", cd / 20.0F);
            }
            if (row.m_128471_("CanClose")) {
                // A row that can close replaces the whole status line with the close-domain
                // prompt.
                text = Component.m_237110_("technique.tojisurvival.close_domain", TechniqueClient.castKey()).getString();
            }
            graphics.m_280056_(mc.f_91062_, text, x, y + 30, 0xFFDACED1, false);
        });
    }
}
