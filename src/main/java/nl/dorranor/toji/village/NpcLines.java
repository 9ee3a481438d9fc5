/*
 * Builds the dialogue lines an NPC says to a player. lines() tests the NPC's type and surroundings
 * in a fixed priority order and maps the first match to a bank key, and choose() draws a random
 * string from that bank. Banks load lazily from the server's resources on first use and stay
 * cached in a static field until clear(), which also resets StructureTalk. choose() falls back to
 * one fixed greeting when a bank is missing, empty or unreadable. A SorcererHead without a pending
 * milestone gets two lines.
 */
package nl.dorranor.toji.village;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import nl.dorranor.toji.guild.Barmaid;
import nl.dorranor.toji.guild.GuildClerk;
import nl.dorranor.toji.guild.GuildData;
import nl.dorranor.toji.guild.GuildService;
import nl.dorranor.toji.guild.InnLife;
import nl.dorranor.toji.guild.Innkeeper;
import nl.dorranor.toji.progression.SpecialistLessons;

/** Per-NPC dialogue: picks a line for what the NPC is and where it stands,
 *  from the JSON banks in dialogue/npcs.json. */
final class NpcLines {
    /**
     * Null means not loaded yet; an empty object after a failure makes every key fall back until
     * clear() resets it.
     */
    private static JsonObject banks;

    static void clear() { banks = null; StructureTalk.clear(); }

    private static String choose(String key, ServerPlayer player) {
        try {
            // Loads through the calling player's server resource manager; try-with-resources
            // closes the reader even when parsing throws.
            if (banks == null) {
                try (var reader = player.f_8924_.m_177941_().m_215597_(new ResourceLocation(
                        "tojisurvival", "dialogue/npcs.json"))) {
                    banks = JsonParser.parseReader(reader).getAsJsonObject();
                }
            }
            JsonArray bank = banks.getAsJsonArray(key);
            if (bank == null || bank.isEmpty()) return "Good to see you. Take care out there.";
            // Draws with the player's random source; a 5-entry bank gives indexes 0 to 4.
            return bank.get(player.m_217043_().m_188503_(bank.size())).getAsString();
        } catch (Exception ex) {
            // Any exception, such as a missing file, bad JSON, or a key that is not an array, is
            // logged. The banks are then replaced by an empty set, so the load is not retried on
            // every line.
            LogUtils.getLogger().warn("NPC dialogue bank unavailable", ex);
            banks = new JsonObject();
            return "Good to see you. Take care out there.";
        }
    }

    static List<String> lines(Entity npc, ServerPlayer p) {
        if (npc instanceof SorcererHead head) {
            // A pending companion milestone conversation takes precedence over ordinary talk.
            List<String> milestone = CompanionConversations.milestone(head, p);
            if (milestone != null) return milestone;
            // Hearts count only for the head's hirer; anyone else gets tier 0. For example, a
            // Lizzy hired by this player at 3 hearts reads lizzy_heart_3, and any other player
            // gets lizzy_heart_0.
            int hearts = p.m_20148_().equals(IsaCompanion.hirer(head)) ? RoxxyBond.hearts(head) : 0;
            String who = head instanceof Lizzy ? "lizzy" : "roxxy";
            String context = StructureTalk.line(head, p);
            // The first line is the structure remark when there is one, otherwise the lizzy or
            // roxxy bank; the second is the heart-tier line.
            return List.of(context != null ? context : choose(who, p), choose(who + "_heart_" + hearts, p));
        }
        // Town is null outside any town; each town-based check below tests for that.
        GuildData.Town town = GuildService.townAt(p.m_284548_(), npc.m_20183_());
        if (npc instanceof Barmaid) return List.of(choose("barmaid", p));
        if (npc instanceof Innkeeper) return List.of(choose("innkeeper", p));
        if (npc instanceof GuildClerk) {
            // A closed guild gives clerk_ruins. An older guild whose inn exists but is not
            // repaired gives clerk_fire. Everything else, including no town, gives clerk.
            return List.of(choose(town != null && !town.guildOpen() ? "clerk_ruins"
                    : town != null && !town.newGuild() && town.innOrigin != null && !town.innRepaired
                    ? "clerk_fire" : "clerk", p));
        }
        // Any remaining NPC that is not a JujutsuSorcerer uses the generic sorcerer bank.
        if (!(npc instanceof JujutsuSorcerer sor)) return List.of(choose("sorcerer", p));

        // Specialists speak from their own bank (raid and student variants by
        // key suffix) before any of the generic checks below.
        if (sor instanceof SchoolSpecialist sp) {
            return List.of(choose(specialistBank(sp, p), p));
        }
        if (sor instanceof SchoolSorcerer school) {
            return SchoolLife.lines(school, p);
        }
        // From here the first match wins: child, training, drinking, near the ruined guild, near
        // the burned inn, traveller, at home, structure remark, hero, healer, then the default.
        if (sor.child()) return List.of(choose(sor instanceof Horserer ? "child_horse" : "child", p));
        if (VillageTraining.assigned(sor)) {
            return List.of(choose(sor instanceof Horserer ? "training_horse"
                    : "training_sorcerer", p));
        }
        if (InnLife.drinking(sor)) return List.of(choose("tipsy", p));
        if (town != null && !town.guildOpen()
                && npc.m_20183_().m_123331_(town.guildOrigin) < 48 * 48D) {
            return List.of(choose("guild_ruins", p));
        }
        if (town != null && !town.innRepaired && town.innOrigin != null
                && npc.m_20183_().m_123331_(town.innOrigin) < 48 * 48D) {
            return List.of(choose("inn_fire", p));
        }
        if (InnLife.traveler(npc)) {
            return List.of(choose(npc instanceof Horserer ? "traveler_horse" : "traveler_sorcerer", p));
        }
        if (atHome(sor, p)) return List.of(choose("home", p));
        String context = StructureTalk.line(npc, p);
        // The structure remark is used only half the time, so later banks can still appear at the
        // same place.
        if (context != null && p.m_217043_().m_188499_()) return List.of(context);
        // A reputation of 5 or more with this player switches to hero lines.
        if (GuildService.reputation(npc, p) >= 5) return List.of(choose("hero", p));
        if (npc instanceof HorsererHealer) return List.of(choose("healer", p));
        return List.of(choose(npc instanceof Horserer ? "horserer" : "sorcerer", p));
    }

    private static boolean atHome(JujutsuSorcerer n, ServerPlayer p) {
        // Quick reject: no bed, or the player stands 4 or more blocks above or below it.
        if (n.assignedBed() == null || Math.abs(p.m_20186_() - n.assignedBed().m_123342_()) >= 4) {
            return false;
        }
        // True only when one society building piece's bounding box holds both the bed and the
        // player's block, which means the player is inside the sorcerer's own building.
        for (var start : VillageStructureLookup.availableStarts(p.m_284548_(), p.m_20183_(),
                structure -> structure instanceof SocietyStructure)) {
            for (var piece : start.m_73602_()) {
                if (piece instanceof SocietyBuildingPiece && piece.m_73547_().m_71051_(n.assignedBed())
                        && piece.m_73547_().m_71051_(p.m_20183_())) return true;
            }
        }
        return false;
    }

    private static String specialistBank(SchoolSpecialist sp, ServerPlayer p) {
        String b = "specialist_" + sp.kind().bank;
        // The raid variant takes precedence. The student variant is possible only for barrier or
        // reverse specialists once the player has learned lesson 1 or 2 respectively, and even
        // then is chosen half the time.
        if (sp.raid()) return b + "_raid";
        if ((sp.kind() == SchoolSpecialist.Kind.BARRIER && SpecialistLessons.learned(p, 1))
                || (sp.kind() == SchoolSpecialist.Kind.REVERSE
                && SpecialistLessons.learned(p, 2))) {
            return p.m_217043_().m_188499_() ? b + "_student" : b;
        }
        return b;
    }
    /**
     * Lets other classes draw from a named bank with the same caching and fallback.
     */
    static String line(String bank, ServerPlayer p) { return choose(bank, p); }

    private NpcLines() {}
}
