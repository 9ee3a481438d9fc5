/*
 * Mirrors the local player's Gojo state on the client and draws it as a HUD overlay. update copies
 * a GojoStatePacket wholesale and clear resets everything. Between packets, tick counts cooldowns
 * down and advances the charge locally. The overlay reads this shared static state to show a
 * technique wheel, a status label, a charge bar and a cursed-energy bar with quarter marks.
 */
package nl.dorranor.toji.abilities.gojo.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.abilities.gojo.GojoTechnique;
import nl.dorranor.toji.client.SukunaClient;
import nl.dorranor.toji.client.TechniqueClient;
import nl.dorranor.toji.combat.CeTechniques;
import nl.dorranor.toji.network.GojoStatePacket;
import nl.dorranor.toji.origins.OriginState;

@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GojoDisplay {
    private static boolean blueActive;
    private static boolean reverseActive;
    private static float energy;
    private static int cap;
    private static int selected;
    private static int barrier;
    private static int channel;
    /**
     * Indexed by technique position as used by GojoTechnique.at; update replaces the array with
     * the packet's.
     */
    private static int[] cooldowns = new int[6];

    public static void update(GojoStatePacket p) {
        blueActive = p.blueActive(); reverseActive = p.reverseActive(); energy = p.energy();
        cap = p.capacity(); selected = p.selected(); barrier = p.barrier();
        channel = p.channel(); cooldowns = p.cooldowns();
    }

    public static void clear() { blueActive = reverseActive = false;
        energy = 0; cap = barrier = channel = selected = 0; cooldowns = new int[6]; }
    public static boolean blueActive() { return blueActive; }
    public static float energy() { return energy; }
    public static int barrierTicks() { return barrier; }
    public static int selected() { return selected; }
    public static int chargeTicks() { return channel; }
    public static int cooldownTicks() { return cooldowns[selected]; }
    /**
     * Returns early when f_91073_ is null or m_91104_ is true, so the counters hold still then.
     */
    public static void tick() { var mc = Minecraft.m_91087_(); if (mc.f_91073_ == null || mc.m_91104_()) return;
        for (int i = 0; i < cooldowns.length; i++) if (cooldowns[i] > 0) cooldowns[i]--;
        // A zero channel means not charging and stays zero; otherwise it climbs one per tick up to
        // the technique's chargeTicks.
        if (channel > 0) channel = Math.min(GojoTechnique.at(selected).chargeTicks(), channel + 1); }

    @SubscribeEvent public static void register(RegisterGuiOverlaysEvent event) {
        event.registerAboveAll("cursed_energy", (gui, g, partial, w, h) -> {
            Minecraft mc = Minecraft.m_91087_();
            // Nothing is drawn when TechniqueClient.supported() is true, when no player or level
            // exists, when the HUD flag is set, for a spectator, with zero capacity, or for a
            // non-GOJO origin.
            if (TechniqueClient.supported() || mc.f_91074_ == null || mc.f_91073_ == null
                    || mc.f_91066_.f_92062_ || mc.f_91074_.m_5833_() || cap == 0
                    || OriginState.origin(mc.f_91074_) != OriginState.GOJO) return;
            boolean disrupted = CeTechniques.disrupted(mc.f_91074_);
            GojoTechnique technique = GojoTechnique.at(selected);
            int barW = 152, x = w - barW - 12, y = h - 76;
            g.m_280509_(x - 5, y - 5, x + barW + 5, y + 49, 0xCF111522);
            g.m_280509_(x - 5, y - 5, x + barW + 5, y - 4, 0x907E9ACE);
            // Above 100 capacity all six slots rotate; otherwise only the first four rotate, and
            // slots 4 and 5 always show techniques 4 and 5.
            int slots = 6, activeCount = cap > 100 ? 6 : 4;
            for (int slot = 0; slot < slots; slot++) {
                // Rotation centers the selection. Example: activeCount 4 and selected 1 give slots
                // 0..3 techniques 3, 0, 1, 2, so the selection sits in slot 2.
                int i = slot < activeCount ? Math.floorMod(selected + slot - activeCount / 2, activeCount) : slot;
                GojoTechnique icon = GojoTechnique.at(i);
                // Spreads the slots over 128 pixels in five gaps, so slot 3 lands at x + 12 + 76.
                int ix = x + 12 + slot * (barW - 24) / (slots - 1);
                boolean sel = i == selected; int size = sel ? 24 : 14, iy = y + (sel ? 0 : 5);
                if (sel) { g.m_280509_(ix - 14, y - 2, ix + 14, y + 26, 0xFF314361);
                    g.m_280509_(ix - 14, y + 25, ix + 14, y + 26, 0xFF9CCCFF); }
                // Dims evolved techniques while capacity is 100 or less; the reset below keeps
                // later draws untinted.
                if (icon.evolved() && cap <= 100) RenderSystem.setShaderColor(.5F,.5F,.6F,.4F);
                g.m_280411_(new ResourceLocation("tojisurvival", "textures/gui/icons/gojo_" + icon.key + ".png"),
                        ix - size / 2, iy, size, size, 0,0,16,16,16,16);
                RenderSystem.setShaderColor(1,1,1,1);
            }
            // The first matching state wins: disruption, cooldown, reverse, Blue, charging,
            // Infinity, then the technique name.
            Component action = disrupted ? Component.m_237115_("gojo.tojisurvival.disrupted")
                    : cooldownTicks() > 0 ? Component.m_237110_("gojo.tojisurvival.cooldown", (cooldownTicks()+19)/20)
                    : reverseActive ? Component.m_237115_("gojo.tojisurvival.reverse_active")
                    : blueActive ? Component.m_237115_("gojo.tojisurvival.blue_active")
                    : channel > 0 ? Component.m_237115_("gojo.tojisurvival.charging")
                    : barrier > 0 && technique == GojoTechnique.INFINITY ? Component.m_237115_("gojo.tojisurvival.infinity_on")
                    : technique == GojoTechnique.VOID && SukunaClient.active(OriginState.GOJO)
                    ? Component.m_237113_("Malevolent Void")
                    : Component.m_237115_("ability.tojisurvival.gojo_" + technique.key);
            g.m_280614_(mc.f_91062_, action, x, y + 29,
                    disrupted ? 0xFFFF5369 : energy < technique.cost ? 0xFFCF8792 : 0xFFEAF3FF, false);
            if (channel > 0) { g.m_280509_(x, y + 39, x + barW, y + 40, 0xFF293042);
                g.m_280509_(x, y + 39, x + Math.round(barW * channel / (float) technique.chargeTicks()), y + 40, 0xFFD5C5FF); }
            int cy = y + 43; g.m_280509_(x, cy, x + barW, cy + 5, 0xFF293042);
            // The fill is proportional to energy over capacity: 75 of 100 fills 114 of 152 pixels.
            g.m_280509_(x, cy, x + Math.round(barW * energy / cap), cy + 5, disrupted ? 0xFFD63348 : 0xFF79B7F4);
            // Dark ticks at 25, 50, 75 and 100 percent; the last sits at x + 151.
            for (int i = 1; i <= 4; i++) { int mx = x + barW * i / 4 - 1; g.m_280509_(mx, cy, mx + 1, cy + 5, 0xFF111522); }
        });
    }

}
