/*
 * Puts every innkeeper interaction behind one validity check, then opens the staff screen or sends
 * numbered actions to personal quests, Barmaid trades, page changes or an InnSleep rest request.
 */
package nl.dorranor.toji.guild;

import net.minecraft.server.level.ServerPlayer;

import nl.dorranor.toji.village.NpcAttention;

/** Shared server-side contract for every innkeeper subtype. */
public final class InnService {
    public static void open(Innkeeper npc, ServerPlayer p, int page, String notice) {
        if (!valid(npc, p)) return;
        NpcAttention.begin(npc, p);
        PersonalQuests.openStaff(npc, p, page, notice);
    }

    /**
     * PersonalQuests gets the first claim on any action, and codes that match none of the cases
     * below do nothing. A rest (400-404) also needs the player clear of the two states that
     * InnSleep.valid rejects.
     */
    public static void action(Innkeeper npc, ServerPlayer p, int action) {
        if (!valid(npc, p)) return;
        var town = GuildService.townAt(p.m_284548_(), npc.m_20183_());
        if (PersonalQuests.staffAction(npc, p, town, action)) return;
        if (npc instanceof Barmaid) {
            if (action == 5) GuildTrades.open(npc, p);
            else open(npc, p, 0, "");
        } else if (action == 0 || action == 4) {
            open(npc, p, action, "");
        } else if (action >= 400 && action <= 404
                && !p.m_20159_() && !p.m_5803_()) {
            InnSleep.request(npc, p, action);
        }
    }

    /**
     * A squared distance of 64 means within 8 blocks; an NPC carrying the TojiAway flag refuses
     * service.
     */
    private static boolean valid(Innkeeper n, ServerPlayer p) {
        return n.m_6084_() && !n.getPersistentData().m_128471_("TojiAway") && p.m_6084_() && !p.m_5833_()
                && n.m_9236_() == p.m_9236_() && n.m_20280_(p) <= 64;
    }
    private InnService() {}
}
