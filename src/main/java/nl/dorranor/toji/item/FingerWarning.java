package nl.dorranor.toji.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

import nl.dorranor.toji.network.FingerWarningPacket;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.progression.SukunaProgress;

/** One-time warning sent to a player the first time they use a Sukuna finger. */
public final class FingerWarning {
    private static final String SEEN = "CursedFingerWarningSeen";

    private FingerWarning() {
    }

    public static boolean shown(final Player player) {
        // The flag sits under PlayerPersisted, then TojiSurvival. A flag that is missing reads as
        // not seen.
        return player.getPersistentData().m_128469_("PlayerPersisted")
                .m_128469_("TojiSurvival").m_128471_(SEEN);
    }

    /** @return true when the warning was sent now, false when it had been seen already. */
    public static boolean show(final ServerPlayer player, final InteractionHand hand) {
        // It is sent once: the flag is set before the packet goes out, so a repeat use returns
        // false.
        if (shown(player)) {
            return false;
        }
        final CompoundTag saved = player.getPersistentData().m_128469_("PlayerPersisted");
        final CompoundTag power = saved.m_128469_("TojiSurvival");
        power.m_128379_(SEEN, true);
        // The nested tags are put back explicitly, so the flag is stored even if the lookup gave
        // back a new, unattached tag.
        saved.m_128365_("TojiSurvival", power);
        player.getPersistentData().m_128365_("PlayerPersisted", saved);
        TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new FingerWarningPacket(hand == InteractionHand.OFF_HAND,
                        !SukunaProgress.eligible(player)));
        return true;
    }

    /** The answer from the warning screen: with eat, the finger in hand is eaten at once. */
    public static void confirm(final ServerPlayer player, final boolean eat) {
        final InteractionHand hand = player.m_21205_().m_41720_() instanceof SukunaFingerItem
                ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        if (eat && player.m_21120_(hand).m_41720_() instanceof SukunaFingerItem)
            player.m_21120_(hand).m_41671_(player.m_9236_(), player);
    }
}
