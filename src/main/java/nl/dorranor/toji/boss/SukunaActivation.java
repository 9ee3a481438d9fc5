package nl.dorranor.toji.boss;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.combat.CombatStun;
import nl.dorranor.toji.network.SukunaWarningPacket;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.progression.GuideFlags;
import nl.dorranor.toji.village.JujutsuSorcerer;

/**
 * Decides whether a specific sorcerer can be used to start a Sukuna fight, and
 * starts it.
 *
 * Requirements, all of which must hold at the moment the player asks:
 * <ul>
 *   <li>the mob is a living, normal jujutsu sorcerer,
 *   <li>the player can pay — creative, or carrying a Sukuna Finger (for
 *       creative the finger is left untouched),
 *   <li>no Sukuna fight is currently running,
 *   <li>the sorcerer's ground is suitable ({@link SukunaFight#unsuitable}).
 * </ul>
 *
 * Two entry points share the gates: {@code request} shows the confirmation
 * warning until it was confirmed once, {@code confirmAndStart} does not.
 */
public final class SukunaActivation {
    /** What a sorcerer offers about awakening Sukuna right now. */
    public static final byte HIDDEN = 0;
    /**
     * AVAILABLE lets request warn or start. BLOCKED means the player could pay, but a fight is
     * running or the ground is unsuitable; blockedReason says which.
     */
    public static final byte AVAILABLE = 1;
    public static final byte BLOCKED = 2;

    /** Persisted confirmation: the warning is shown once per player. */
    private static final String CONFIRMED = "SukunaArenaWarningConfirmed";

    private SukunaActivation() {}

    /** The only kind of sorcerer Sukuna can be summoned against. */
    public static boolean normalSorcerer(JujutsuSorcerer mob) {
        return mob != null && mob.m_6084_() && !mob.m_213877_()
                && mob.m_6095_() == TojiContent.JUJUTSU_SORCERER.get();
    }

    /**
     * Returns the first inventory index holding a Sukuna Finger, scanning every slot, or -1 when
     * there is none.
     */
    public static int fingerSlot(Player player) {
        Inventory inv = player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (inv.m_8020_(i).m_150930_(TojiContent.SUKUNA_FINGER.get())) return i;
        }
        return -1;
    }

    public static boolean confirmed(Player player) {
        return player.getPersistentData().m_128469_("PlayerPersisted")
                .m_128469_("TojiSurvival").m_128471_(CONFIRMED);
    }

    private static void confirm(ServerPlayer player) {
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        CompoundTag data = persisted.m_128469_("TojiSurvival");
        data.m_128379_(CONFIRMED, true);
        // Both levels are put back because the lookups above may return new empty tags that are
        // not yet attached to the player's data.
        persisted.m_128365_("TojiSurvival", data);
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
    }

    /** The arena state for one specific sorcerer and player. */
    public static byte offer(JujutsuSorcerer mob, ServerPlayer player) {
        // The order matters. The HIDDEN checks run first, so a player who cannot pay never learns
        // that a fight is running or the ground is bad.
        if (!normalSorcerer(mob)) return HIDDEN;
        if (player.m_5833_()) return HIDDEN;
        if (!player.m_7500_() && fingerSlot(player) < 0) return HIDDEN;
        if (SukunaFight.get(player.f_8924_).busy()) return BLOCKED;
        if (SukunaFight.unsuitable(player.m_284548_(), SukunaFight.ground(mob)) != null) {
            return BLOCKED;
        }
        return AVAILABLE;
    }

    /** Why a BLOCKED offer is blocked — a line for the red action bar. */
    public static Component blockedReason(JujutsuSorcerer mob, ServerPlayer player) {
        // A running fight takes precedence over the ground and names the arena centre. If neither
        // applies any more, because things changed since offer, the reason is an empty line.
        var record = SukunaFight.active(player.f_8924_);
        if (record != null) {
            return Component.m_237110_("sukuna.tojisurvival.blocked_alive",
                    record.plan.cx, record.plan.cz);
        }
        Component reason = SukunaFight.unsuitable(player.m_284548_(), SukunaFight.ground(mob));
        return reason != null ? reason : Component.m_237119_();
    }

    /** The player can still act: alive, not spectating or sleeping, same level, within 8 blocks, not stunned. */
    private static boolean reachable(JujutsuSorcerer mob, ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_() && !player.m_5803_()
                && player.m_9236_() == mob.m_9236_()
                && player.m_20280_(mob) <= 64.0
                && !CombatStun.active(player);
    }

    /**
     * Asks to awaken Sukuna. Until the player has confirmed once, the warning
     * is sent instead of starting the fight.
     */
    public static void request(JujutsuSorcerer mob, ServerPlayer player) {
        if (!reachable(mob, player)) return;
        byte state = offer(mob, player);
        if (state != AVAILABLE) {
            if (state == BLOCKED) player.m_5661_(
                    blockedReason(mob, player).m_6881_().m_130940_(ChatFormatting.RED), true);
            return; // HIDDEN: nothing to say
        }
        // Until confirmed, the fight only starts through confirmAndStart.
        if (!confirmed(player)) {
            TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new SukunaWarningPacket(mob.m_20148_(), 250));
            return;
        }
        start(mob, player);
    }

    /**
     * Records the confirmation and starts without a warning. Requirements are
     * re-checked.
     */
    public static void confirmAndStart(JujutsuSorcerer mob, ServerPlayer player) {
        if (!reachable(mob, player)) return;
        // Checked again because the fight, the finger or the ground may have changed while the
        // warning was open.
        if (offer(mob, player) != AVAILABLE) return;
        // Stored before start, so the confirmation stays even if the fight fails to begin.
        confirm(player);
        start(mob, player);
    }

    /** The finger is only consumed once the fight has begun. */
    private static boolean start(JujutsuSorcerer mob, ServerPlayer player) {
        int slot = -1;
        if (!player.m_7500_()) {
            // The slot is looked up again here instead of trusting the earlier offer.
            slot = fingerSlot(player);
            if (slot < 0) return false;
        }
        // Begin comes before consuming the finger, so a failed start costs nothing.
        var boss = SukunaFight.begin(player.m_284548_(), mob, player);
        if (boss == null) {
            player.m_5661_(Component.m_237115_("sukuna.tojisurvival.start_failed")
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }
        GuideFlags.grant(player, "sukuna_awakened");
        if (slot >= 0) {
            ItemStack finger = player.m_150109_().m_8020_(slot);
            // The slot is checked again after begin. If it no longer holds a finger, nothing is
            // taken.
            if (finger.m_150930_(TojiContent.SUKUNA_FINGER.get())) finger.m_41774_(1);
            player.m_150109_().m_6596_();
            player.f_36095_.m_38946_();
        }
        MutableComponent line = Component.m_237110_(
                        "sukuna.tojisurvival.swallow", boss.vesselName())
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC);
        for (ServerPlayer nearby : player.m_284548_().m_6907_()) {
            // Compared squared: players within 96 blocks of the boss get the line.
            if (nearby.m_20280_(boss) < 96.0 * 96.0) nearby.m_213846_(line);
        }
        return true;
    }
}
