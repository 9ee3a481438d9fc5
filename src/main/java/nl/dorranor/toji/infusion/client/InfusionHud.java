/*
 * Caches resonance state per entity id for the client and draws it as a ring overlay above the
 * hotbar. Data comes in through receive, or through preview, which builds the same packet locally.
 * Every accessor first calls sameWorld, which clears the cache when the client level changes, so
 * ids from a previous world are never read. render draws only while the local player holds an item
 * whose infusion matches the cached type: a dark disc, a 48-dot ring filled by resonance or
 * cooldown progress, the infusion item icon, a seconds countdown, a ready prompt and vengeance
 * pips. clicked opens a short shake window that render reads. All times are level game ticks.
 */
package nl.dorranor.toji.infusion.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.infusion.InfusionData;
import nl.dorranor.toji.infusion.InfusionType;
import nl.dorranor.toji.infusion.Infusions;
import nl.dorranor.toji.infusion.ResonancePacket;
import nl.dorranor.toji.visuals.geometry.InfusionSlashGeometry;

@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class InfusionHud
{
    /**
     * type is an InfusionType index, value is clamped to 0..100, cooldownUntil is an absolute game
     * tick, and cooldownTotal is the duration used as the denominator for cooldown progress.
     */
    private record State(int type, int value, long cooldownUntil, int cooldownTotal) {}

    private static final Map<Integer, State> STATES = new HashMap<>();
    private static ClientLevel world;
    /**
     * Game tick at which the shake ends; kept as a double because it is compared with game time
     * plus the partial tick.
     */
    private static double shakeUntil;
    /**
     * Dot count of the ring, so each dot stands for 100 / 48, about 2.08 resonance points.
     */
    private static final int DOTS = 48;

    private InfusionHud() {}

    // Drops all cached states whenever the client level changes
    private static boolean sameWorld()
    {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != world) { STATES.clear(); world = level; }
        return level != null;
    }

    public static void receive(ResonancePacket p)
    {
        if (!sameWorld()) return;
        // A zero, negative or unknown type removes the entity's entry instead of storing it.
        if (p.type() <= 0 || InfusionType.byIndex(p.type()) == null) { STATES.remove(p.entity()); return; }
        long now = world.m_46467_();
        State old = STATES.get(p.entity());
        int total = 0;
        // Keep the original total while the same cooldown is still running
        if (p.cooldown() > 0)
            total = old != null && old.cooldownUntil() > now && old.type() == p.type()
                    ? old.cooldownTotal() : Math.max(p.cooldown(), 400);
        // Values are clamped, so 130 is stored as 100 and -5 as 0; a zero cooldown stores
        // cooldownUntil as now and a total of 0.
        STATES.put(p.entity(), new State(p.type(), Math.max(0, Math.min(100, p.value())), now + p.cooldown(), total));
    }

    public static double resonance(int entity)
    {
        if (!sameWorld()) return 0.0D;
        State s = STATES.get(entity);
        // A stored value of 75 returns 0.75; unknown entities return 0.
        return s == null ? 0.0D : s.value() / 100.0D;
    }

    public static int value()
    {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null || !sameWorld()) return 0;
        State s = STATES.get(p.m_19879_());
        return s == null ? 0 : s.value();
    }

    public static int cooldown()
    {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null || !sameWorld()) return 0;
        State s = STATES.get(p.m_19879_());
        // Remaining ticks, clamped so an elapsed cooldown reads 0.
        return s == null ? 0 : (int) Math.max(0, s.cooldownUntil() - world.m_46467_());
    }

    public static boolean ready() { return value() >= 100 && cooldown() == 0; }

    public static void clicked()
    {
        // Shakes for 8 ticks only when the ability is not ready.
        if (!sameWorld() || ready()) return;
        shakeUntil = world.m_46467_() + 8;
    }

    public static void preview(int entity, InfusionType type, int value, int cooldown)
    {
        // A null type becomes index 0, which receive treats as removal.
        receive(new ResonancePacket(entity, type == null ? 0 : type.index(), value, cooldown));
    }

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event)
    {
        event.registerAbove(VanillaGuiOverlay.HOTBAR.id(), "infusion_resonance", (gui, g, partial, width, height) -> render(g, partial, width, height));
    }

    private static int argb(int rgb, double alpha)
    {
        // Alpha is clamped to 0..1 and scaled into the top byte, with the top byte of rgb masked
        // off; argb(0x123456, 0.5) gives 0x7F123456.
        return ((int) (Math.max(0, Math.min(1, alpha)) * 255) << 24) | (rgb & 0xFFFFFF);
    }

    static void render(GuiGraphics g, float partial, int width, int height)
    {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91066_.f_92062_ || p.m_5833_() || !sameWorld()) return;
        State s = STATES.get(p.m_19879_());
        InfusionType type = s == null ? null : InfusionType.byIndex(s.type());
        // Hides the overlay unless the held item's infusion matches the cached type.
        if (type == null || InfusionData.held(p) != type) return;
        double now = world.m_46467_() + partial;
        boolean soul = type == InfusionType.IGNIS && p.m_21023_(Infusions.SOUL_PHASE.get());
        InfusionSlashGeometry.Palette palette = InfusionSlashGeometry.palette(type.ordinal(), soul);
        // Right of the hotbar, shifted further when the offhand slot is drawn there
        int x = width / 2 + 91 + 10 + (p.m_5737_() == HumanoidArm.LEFT && !p.m_21206_().m_41619_() ? 29 : 0);
        int y = height - 20;
        // Oscillates with sin(now × 2.6) while the amplitude decays linearly from 2.2 pixels to 0
        // over the 8-tick window.
        double shake = shakeUntil > now ? Math.sin(now * 2.6) * 2.2 * (shakeUntil - now) / 8.0 : 0.0;
        x += (int) Math.round(shake);
        int cx = x + 8;
        int cy = y + 8;
        double cooldown = Math.max(0, s.cooldownUntil() - now);
        boolean full = s.value() >= 100 && cooldown <= 0;

        // Fills a disc of radius 10 row by row; at dy = 6 the half-width is sqrt(64) = 8, so that
        // row is 17 pixels wide.
        for (int dy = -10; dy <= 10; dy++) {
            int half = (int) Math.sqrt(100 - dy * dy);
            g.m_280509_(cx - half, cy + dy, cx + half + 1, cy + dy + 1, 0x99101016);
        }
        // When ready, an outer ring at radius 14 pulses its alpha between 0.35 and 0.8.
        if (full) {
            double pulse = 0.5 + 0.5 * Math.sin(now * 0.35);
            for (int i = 0; i < DOTS; i++) {
                double a = -Math.PI / 2.0 + i * Math.PI * 2.0 / DOTS;
                int px = (int) Math.round(cx + Math.cos(a) * 14.0);
                int py = (int) Math.round(cy + Math.sin(a) * 14.0);
                g.m_280509_(px - 1, py - 1, px + 1, py + 1, argb(palette.glow2(), 0.35 + 0.45 * pulse));
            }
        }
        // During cooldown the ring counts elapsed time (total 400, 100 left gives round(48 × 0.75)
        // = 36 dots), otherwise resonance (value 50 gives 24). Math.max keeps a zero total from
        // dividing by zero.
        int filled = cooldown > 0
                ? (int) Math.round(DOTS * (1.0 - cooldown / Math.max(1, s.cooldownTotal())))
                : (int) Math.round(DOTS * s.value() / 100.0);
        boolean shaking = shakeUntil > now;
        for (int i = 0; i < DOTS; i++) {
            // Dots start at the top (-π/2) and run clockwise, since screen y grows downward.
            double a = -Math.PI / 2.0 + i * Math.PI * 2.0 / DOTS;
            int px = (int) Math.round(cx + Math.cos(a) * 11.5);
            int py = (int) Math.round(cy + Math.sin(a) * 11.5);
            int colour = i < filled
                    ? (cooldown > 0 ? 0xFF8A8A92 : argb(palette.glow(), 1.0))
                    : (shaking ? 0xFFB02A2A : 0xFF2A2A33);
            g.m_280509_(px - 1, py - 1, px + 1, py + 1, colour);
            if (i < filled && cooldown <= 0) g.m_280509_(px, py, px + 1, py + 1, argb(palette.glow2(), 1.0));
        }
        g.m_280480_(new ItemStack(type.item()), x, y);
        if (cooldown > 0) {
            // Pushed and raised to z 200 so the dark square and the number draw over the item
            // icon, then popped. Seconds round up, so 21 ticks shows 2.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, 200);
            g.m_280509_(x, y, x + 16, y + 16, 0x88000000);
            String seconds = String.valueOf((int) Math.ceil(cooldown / 20.0));
            g.m_280056_(mc.f_91062_, seconds, cx - mc.f_91062_.m_92895_(seconds) / 2 + 1, cy - 3, 0xFFDDDDDD, true);
            g.m_280168_().m_85849_();
        }
        if (full) {
            MutableComponent text = Component.m_237110_("infusion.tojisurvival.hud.ready",
                    mc.f_91066_.f_92095_.m_90863_());
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx, y - 13, 200);
            // At half scale, drawing at minus half the unscaled width centres the text on cx.
            g.m_280168_().m_85841_(0.5F, 0.5F, 1.0F);
            g.m_280614_(mc.f_91062_, text, -mc.f_91062_.m_92852_(text) / 2, 0, argb(palette.glow2(), 0.75 + 0.25 * Math.sin(now * 0.35)), true);
            g.m_280168_().m_85849_();
        }
        MobEffectInstance vengeance = p.m_21124_(Infusions.VENGEANCE.get());
        if (vengeance != null && type == InfusionType.MALEDICTUS) {
            // Pip count is the amplifier plus one, capped at 3: amplifier 0 gives 1 pip and 5
            // gives 3. Each pip is a plus shape with a bright centre, placed 6 pixels apart
            // starting 18 pixels right of the centre.
            int n = Math.min(3, vengeance.m_19564_() + 1);
            for (int i = 0; i < n; i++) {
                int px = cx + 18 + i * 6;
                int py = cy;
                g.m_280509_(px - 1, py - 2, px + 1, py + 2, 0xFF3FD4B4);
                g.m_280509_(px - 2, py - 1, px + 2, py + 1, 0xFF3FD4B4);
                g.m_280509_(px, py - 1, px + 1, py + 1, 0xFFB8FFF0);
            }
        }
    }
}
