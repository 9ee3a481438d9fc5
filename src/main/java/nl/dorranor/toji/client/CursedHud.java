/*
 * Draws the cursed-technique strip near the lower-left of the screen while CursedClient reports an
 * active branch and TechniqueClient does not report support. It shows the selected technique's
 * title, one bar and a text line. While charging, the bar and text show charge progress; otherwise
 * they show energy over capacity. The CE disruption effect turns the bar red and replaces the text
 * with a blocked message, and a cooldown on the selected slot is added in seconds.
 */
package nl.dorranor.toji.client;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.abilities.cursed.CursedTechnique;

/** The small cursed-technique strip rendered above the hotbar. */
@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CursedHud {
    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        event.registerAboveAll("cursed_branch", (gui, g, partialTick, w, h) -> {
            Minecraft minecraft = Minecraft.m_91087_();
            // Hidden when the technique client draws its own kit.
            if (!TechniqueClient.supported() && minecraft.f_91074_ != null && !minecraft.f_91066_.f_92062_
                    && !minecraft.f_91074_.m_5833_() && CursedClient.active()) {
                int x = 12, y = h - 79, width = 164;
                boolean disrupted = minecraft.f_91074_.m_21023_(TojiContent.CE_DISRUPTION.get());
                g.m_280509_(x - 5, y - 5, x + width + 5, y + 44, 0xD3161420);
                g.m_280056_(minecraft.f_91062_, CursedTechnique.at(CursedClient.selected()).title + "  [J / K]", x, y, 0xFFFFD4DE, false);
                int bar = CursedClient.charge();
                g.m_280509_(x, y + 14, x + width, y + 19, 0xFF392735);
                // Fill is charge / 40 while charging, otherwise energy / capacity, with capacity
                // kept at least 1. Example: charge 30 fills 0.75 of 164, or 123 pixels.
                g.m_280509_(x, y + 14, x + Math.round(width * (bar > 0 ? bar / 40.0F : CursedClient.energy() / CursedClient.capacity())), y + 19, disrupted ? 0xFFE83142 : bar > 0 ? 0xFFFFA4D4 : 0xFFBC3B66);
                String label = disrupted ? "CE disrupted · techniques blocked" : bar > 0 ? "Charging " + Math.round(bar / 40.0F * 100) + "%" : String.format(Locale.ROOT, "%.0f / %d CE", CursedClient.energy(), CursedClient.capacity());
                // The cooldown is stored in ticks and divided by 20 for seconds, so 30 ticks show
                // as 1.5s.
                if (CursedClient.cooldown(CursedClient.selected()) > 0) label += String.format(Locale.ROOT, " · %.1fs", CursedClient.cooldown(CursedClient.selected()) / 20.0F);
                g.m_280056_(minecraft.f_91062_, label, x, y + 25, 0xFFE9BBCB, false);
            }
        });
    }

    private CursedHud() {}
}
