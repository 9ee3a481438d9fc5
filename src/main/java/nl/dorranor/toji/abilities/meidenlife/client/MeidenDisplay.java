/*
 * Keeps the last ability state packet given to update and draws it as a HUD panel for players of
 * the MEIDENLIFE origin. It also registers the renderers and the wing model layer used by the
 * ability's entities. update stores the packet and records the level's game time, and the overlay
 * subtracts that time to count the cooldown down locally between packets. clear restores the same
 * start state used before any packet arrives. The overlay reads only the static state, so the
 * latest packet drives the carousel, energy bar and status line.
 */
package nl.dorranor.toji.abilities.meidenlife.client;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.abilities.meidenlife.MeidenTechnique;
import nl.dorranor.toji.network.MeidenStatePacket;
import nl.dorranor.toji.origins.OriginState;

@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MeidenDisplay {
    /**
     * Start state shown before the first update; clear rebuilds exactly these values.
     */
    private static MeidenStatePacket state = new MeidenStatePacket(0, 100, false, true, false, false, 1.0F);
    /**
     * Game time at the last update, or 0 when no level was loaded; the overlay measures elapsed
     * ticks from it.
     */
    private static long updated;

    public static void update(MeidenStatePacket newState) {
        state = newState;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no level, updated becomes 0 and the elapsed time later equals the whole game time,
        // which usually exceeds any cooldown so it reads as finished.
        updated = level == null ? 0 : level.m_46467_();
    }

    /** Whether horse flight is switched on, as the last state said. */
    public static boolean flight() { return state.flight(); }

    public static void clear() {
        state = new MeidenStatePacket(0, 100, false, true, false, false, 1.0F);
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Supplies the mesh for the WINGS layer that the horse renderer's constructor bakes by
        // that key.
        event.registerLayerDefinition(PegasusHorseRenderer.WINGS, PegasusHorseRenderer::createWings);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(TojiContent.MEIDEN_HORSE.get(), PegasusHorseRenderer::new);
        event.registerEntityRenderer(TojiContent.MEIDEN_BEAM.get(), MeidenBeamRenderer::new);
        event.registerEntityRenderer(TojiContent.RAILGUN_VISUAL.get(), RailgunRenderer::new);
    }

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        event.registerAboveAll("meidenlife", (gui, graphics, partialTick, width, height) -> {
            Minecraft minecraft = Minecraft.m_91087_();
            // Draws nothing when there is no player or level, when the option field f_92062_ is
            // set, when m_5833_ holds for the player, or for any origin other than MEIDENLIFE.
            if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_ ||
                    minecraft.f_91074_.m_5833_() || OriginState.origin(minecraft.f_91074_) != OriginState.MEIDENLIFE) {
                return;
            }
            // item is true when the rifle is in either hand; it makes the panel 26 pixels taller
            // (108 versus 82 above the bottom) to fit the rifle bar and its label.
            boolean item = minecraft.f_91074_.m_21205_().m_150930_(TojiContent.RIFLE_MACHELBAK.get()) ||
                    minecraft.f_91074_.m_21206_().m_150930_(TojiContent.RIFLE_MACHELBAK.get());
            int panelWidth = 166;
            // The panel is right-aligned with a 12-pixel margin; on a 480-wide screen x is 480 -
            // 166 - 12 = 302.
            int x = width - panelWidth - 12;
            int y = height - (item ? 108 : 82);
            int techniques = state.techniques();
            // Fewer than five techniques gives a three-slot carousel, otherwise five slots.
            int slots = techniques < 5 ? 3 : 5;
            graphics.m_280509_(x - 5, y - 5, x + panelWidth + 5, y + (item ? 91 : 65), 0xd526152b);
            graphics.m_280509_(x - 5, y - 5, x + panelWidth + 5, y - 4, 0xffcf70b7);
            // Technique carousel centred on the selected one.
            for (int i = 0; i < slots; i++) {
                // Slot i shows the technique slots/2 places before the selection plus i, wrapped
                // around; with 7 techniques, 5 slots and selected 0 the ids are 5, 6, 0, 1, 2.
                int id = Math.floorMod(state.selected() + i - slots / 2, techniques);
                // Spreads slot centres evenly across the panel, 12 pixels in from each edge; with
                // 5 slots the step is 142/4 in integer maths, giving x+12, x+47, x+83, x+118 and
                // x+154.
                int center = x + 12 + (panelWidth - 24) * i / (slots - 1);
                // Matches by id, so with a single technique every slot counts as selected.
                boolean selected = id == state.selected();
                int iconSize = selected ? 24 : 16;
                // Unselected 16-pixel icons sit 4 pixels lower, centring them against the 24-pixel
                // selected icon.
                int locationY = y + (selected ? 0 : 4);
                if (selected) {
                    graphics.m_280509_(center - 14, y - 2, center + 14, y + 26, 0xff653550);
                    graphics.m_280509_(center - 14, y + 25, center + 14, y + 26, 0xffffadd8);
                }
                ResourceLocation texture = new ResourceLocation("tojisurvival",
                        "textures/gui/icons/" + MeidenTechnique.at(id).key + ".png");
                graphics.m_280411_(texture, center - iconSize / 2, locationY, iconSize, iconSize, 0, 0, 16, 16, 16, 16);
            }
            MutableComponent name = Component.m_237115_("ability.tojisurvival." + MeidenTechnique.at(state.selected()).key);
            graphics.m_280614_(minecraft.f_91062_, name, x, y + 29, 0xfff8ddef, false);
            graphics.m_280509_(x, y + 42, x + panelWidth, y + 47, 0xff3d263a);
            // The fill is panelWidth * energy / 100 rounded, so energy 50 fills 83 of the 166
            // pixels; the colour switches while laser is on.
            graphics.m_280509_(x, y + 42, x + Math.round(panelWidth * state.energy() / 100.0F), y + 47,
                    state.laser() ? 0xffffc1eb : 0xfff390ce);
            // Remaining ticks are the packet's cooldown minus the ticks since update plus
            // partialTick, floored at zero; cooldown 40 with 10 ticks elapsed and partialTick 0.5
            // leaves 29.5, shown as 1.5 seconds after dividing by 20.
            float cooldown = Math.max(0, state.cooldown() - (minecraft.f_91073_.m_46467_() - updated + partialTick));
            // Cooldown text takes priority; otherwise the line shows flight ON or OFF, speed to
            // two decimals, and a heart when nearHorse is set or a dash when not.
            MutableComponent status = cooldown > 0 ? Component.m_237110_("meidenlife.tojisurvival.cooldown_status",
                    String.format(Locale.ROOT, "%.1f", cooldown / 20.0F)) :
                    Component.m_237110_("meidenlife.tojisurvival.status", state.flight() ? "ON" : "OFF",
                            String.format(Locale.ROOT, "%.2f", state.speed()), state.nearHorse() ? "\u2665" : "\u2014");
            graphics.m_280614_(minecraft.f_91062_, status, x, y + 51, 0xffe5b4cf, false);
            if (item) {
                // Charging requires the rifle to be the item currently in use, not merely held.
                boolean charging = minecraft.f_91074_.m_6117_() && minecraft.f_91074_.m_21211_()
                        .m_150930_(TojiContent.RIFLE_MACHELBAK.get());
                float heat = minecraft.f_91074_.m_36335_().m_41521_(TojiContent.RIFLE_MACHELBAK.get(), partialTick);
                // While charging, progress is use ticks over 12, capped at 1, so 6 ticks fill half
                // the bar; otherwise the bar shows heat.
                float progress = charging ? Math.min(1.0F, (minecraft.f_91074_.m_21252_() + partialTick) / 12.0F) : heat;
                // Label priority is charging, then heat above zero, then no horse nearby, then
                // ready.
                String key = charging ? "rifle_charging" : heat > 0 ? "rifle_cooling" : !state.nearHorse() ?
                        "need_horse" : "rifle_ready";
                graphics.m_280509_(x, y + 67, x + panelWidth, y + 72, 0xff3d263a);
                graphics.m_280509_(x, y + 67, x + Math.round(panelWidth * progress), y + 72,
                        heat > 0 ? 0xffdd8eae : 0xffffd4f1);
                graphics.m_280614_(minecraft.f_91062_, Component.m_237115_("meidenlife.tojisurvival." + key), x, y + 77,
                        0xfff1c8df, false);
            }
        });
    }
}
