package nl.dorranor.toji.abilities.gojo;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Grants a short window of fall-damage immunity after Maximum Purple is cast, stored as an
    overworld game-time expiry in the player's persistent data. */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class MaximumRecovery {
    /**
     * 100 ticks, 5 seconds at 20 ticks per second.
     */
    public static final int GRACE_TICKS = 100;
    private static final String KEY = "TojiMaximumFallUntil";

    public static void grant(ServerPlayer p) {
        // The expiry uses overworld game time, so the window is the same in any dimension. Fall
        // distance already built up is cleared.
        p.getPersistentData().m_128356_(KEY,
                p.f_8924_.m_129783_().m_46467_() + GRACE_TICKS);
        p.f_19789_ = 0;
    }

    public static boolean protectedFromFall(ServerPlayer p) {
        // A missing key reads as 0, which means no protection.
        return p.getPersistentData().m_128454_(KEY) > p.f_8924_.m_129783_().m_46467_();
    }

    /** Cancels fall damage while the grace window is open. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void fall(LivingAttackEvent e) {
        // Runs at the highest priority so the hit is cancelled before other handlers see it.
        if (e.getEntity() instanceof ServerPlayer p
                && (e.getSource().m_269533_(DamageTypeTags.f_268549_)
                && protectedFromFall(p))) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        // While the window is open, fall distance is reset every tick; once it closes, the key is
        // removed.
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
        if (protectedFromFall(p)) p.f_19789_ = 0;
        else p.getPersistentData().m_128473_(KEY);
    }
}
