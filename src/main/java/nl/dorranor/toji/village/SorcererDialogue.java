package nl.dorranor.toji.village;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraftforge.network.PacketDistributor;

import nl.dorranor.toji.guild.GuildClerk;
import nl.dorranor.toji.guild.PersonalQuests;
import nl.dorranor.toji.network.NpcDialoguePacket;
import nl.dorranor.toji.network.TojiNetwork;

public final class SorcererDialogue {
    /**
     * Keyed by player UUID. Entries are dropped only by clear.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();    // per player: game time of the last conversation
    public static List<String> lines(Entity npc, ServerPlayer player) {
        return NpcLines.lines(npc, player);
    }

    // Starts a conversation: sends the NPC's lines to the player and holds the NPC still while it talks.
    public static void talk(Entity npc, ServerPlayer player) {
        if (!(npc instanceof JujutsuSorcerer) && !(npc instanceof GuildClerk)) return;
        // 64.0 is a squared distance, so the limit is 8 blocks.
        if (!npc.m_6084_() || npc.m_9236_() != player.m_9236_() || !player.m_6084_() || player.m_5833_()
                || npc.m_20280_(player) > 64.0) return;
        // Attention begins even when the rate limit below suppresses the lines.
        NpcAttention.begin(npc, player);
        long now = player.m_284548_().m_46467_();
        // At most one conversation per player every 10 ticks.
        if (now - LAST.getOrDefault(player.m_20148_(), Long.MIN_VALUE / 2) < 10) return;
        LAST.put(player.m_20148_(), now);
        // Healers may talk about their quest instead of the usual lines.
        List<String> tonic = npc instanceof HorsererHealer healer
                ? PersonalQuests.healerTalk(healer, player) : null;
        // Each line is split after . ! or ?, and at most 8 resulting lines are sent.
        List<String> lines = (tonic != null ? tonic : lines(npc, player)).stream()
                .flatMap(line -> Arrays.stream(line.split("(?<=[.!?])\\s+")))
                .limit(8).toList();
        // Talk time: a base plus time per word and per line, capped at one minute.
        int ticks = 40;
        for (String line : lines) {
            ticks += line.split("\\s+").length * 6 + 30;
        }
        // Records the talker so that only this player's close ends the conversation.
        npc.getPersistentData().m_128362_("TojiTalker", player.m_20148_());
        npc.getPersistentData().m_128356_("TojiTalkingUntil", now + Math.min(1200, ticks));
        // Only heads get a menu token. Everyone else sends 0.
        long token = npc instanceof SorcererHead head
                ? RoxxyInteraction.menu(head, player) : 0L;
        TojiNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new NpcDialoguePacket(npc.m_20148_(), npc.m_5446_().getString(), lines, token));
    }

    // Holds the NPC still while it is held by travel or talking, unless it has a target.
    public static Goal holdGoal(JujutsuSorcerer npc) {
        return new Goal() {
            {
                m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
            }
            @Override
            public boolean m_8036_() {
                // Never holds on the client, and having a target always overrides holding.
                if (npc.m_9236_().f_46443_ || npc.m_5448_() != null) return false;
                if (SorcererTravel.holding(npc)) return true;
                return npc.m_9236_().m_46467_() < npc.getPersistentData().m_128454_("TojiTalkingUntil");
            }
            @Override
            public void m_8037_() {
                npc.stopNavigation();
                // Vertical speed is kept so a held NPC still falls.
                npc.m_20334_(0, npc.m_20184_().f_82480_, 0);
            }
        };
    }

    // Ends the conversation if this player is the one the NPC is talking to.
    public static void close(Entity npc, ServerPlayer player) {
        CompoundTag data = npc.getPersistentData();
        // A close from anyone other than the recorded talker leaves the conversation running.
        if (data.m_128403_("TojiTalker") && data.m_128342_("TojiTalker").equals(player.m_20148_())) {
            data.m_128473_("TojiTalkingUntil");
            data.m_128473_("TojiTalker");
        }
    }

    public static void clear() {
        LAST.clear();
        NpcLines.clear();
    }

    private SorcererDialogue() {
    }
}
