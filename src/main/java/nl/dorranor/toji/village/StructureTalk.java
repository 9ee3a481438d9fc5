/*
 * Maps where an NPC and a player stand together to a context key, then picks a random line for
 * that key from the NPC's role in a JSON bank. context tries in order a shrine near the NPC whose
 * altar the player is close to, a society building piece containing both positions, then the deep
 * dark biome at the NPC. line reads the bank from the server's resources on first use and caches
 * it in a static field until clear() runs; any failure while reading or picking leaves an empty
 * bank in its place.
 */
package nl.dorranor.toji.village;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import nl.dorranor.toji.guild.GuildData;
import nl.dorranor.toji.guild.GuildService;
import nl.dorranor.toji.shrine.ShrineData;

/**
 * Structure-specific dialogue lines, picked from the banks in structures.json by where the NPC and
 * the player stand together.
 */
final class StructureTalk {

    private StructureTalk() {}

    /**
     * null means not yet read; an empty object means reading or a lookup failed and no lines come
     * until clear().
     */
    private static JsonObject banks;

    /** Drops the cached banks so they are read again. */
    static void clear() {
        banks = null;
    }

    /** The audience's structure context, or null when no bank knows this spot. */
    static String context(Entity npc, ServerPlayer player) {
        // a nearby shrine takes precedence
        ShrineData.Arena shrine = ShrineData.get(player.m_284548_()).near(npc.m_20183_(), 16);
        // The shrine is searched within 16 of the NPC, and the player must be under 24 blocks from
        // its altar, compared as squared distance.
        if (shrine != null && player.m_20183_().m_123331_(shrine.altar) < 24 * 24) return "shrine";
        // The first piece holding both NPC and player decides the result; if its name maps to
        // nothing, null is returned without trying the biome.
        for (StructureStart start : VillageStructureLookup.availableStarts(player.m_284548_(), npc.m_20183_(),
                s -> s instanceof SocietyStructure)) {
            for (StructurePiece piece : start.m_73602_()) {
                if (piece instanceof SocietyBuildingPiece building
                        && piece.m_73547_().m_71051_(npc.m_20183_())
                        && piece.m_73547_().m_71051_(player.m_20183_())) {
                    String name = building.templateId().m_135815_();
                    // Only the last path segment counts, so "x/inn" becomes "inn".
                    if (name.lastIndexOf('/') != -1) name = name.substring(name.lastIndexOf('/') + 1);
                    // height says which room of the inn
                    if (name.equals("broken_inn")) {
                        // An unrepaired broken inn keeps the name broken_inn; once repaired it is
                        // split into inn or bedrooms like a normal inn.
                        GuildData.Town town = GuildService.townAt(player.m_284548_(), npc.m_20183_());
                        if (town != null && town.innRepaired) {
                            // An NPC more than 6 blocks above the template origin's y is in the
                            // bedrooms.
                            name = npc.m_20186_() > building.templateOrigin().m_123342_() + 6 ? "bedrooms" : "inn";
                        }
                    }
                    if (name.equals("inn")) {
                        name = npc.m_20186_() > building.templateOrigin().m_123342_() + 6 ? "bedrooms" : "inn";
                    }
                    if (name.equals("guild_broken")) {
                        GuildData.Town town = GuildService.townAt(player.m_284548_(), npc.m_20183_());
                        // guild_broken maps to guild after repair and to guild_ruins before, or
                        // when no town is found.
                        name = town != null && town.guildRepaired ? "guild" : "guild_ruins";
                    }
                    return switch (name) {
                        case "building_dojo" -> "dojo";
                        case "school", "school_campus", "school_academy" -> "school";
                        case "fightingground", "training_area", "archery" -> "training";
                        case "temple", "royal_temple", "god_temple", "royal_pagoda_temple", "heaven_stable"
                            -> "temple";
                        case "adventurers_guild", "guild" -> "guild";
                        case "guild_ruins" -> "guild_ruins";
                        // The inn names are their own keys in the bank.
                        case "broken_inn", "inn", "bedrooms" -> name;
                        default -> null;
                    };
                }
            }
        }
        if (player.m_284548_().m_204166_(npc.m_20183_()).m_203565_(Biomes.f_220594_)) return "deep_dark";
        return null;
    }

    /** A line for the audience, or null. */
    static String line(Entity npc, ServerPlayer player) {
        String context = context(npc, player);
        if (context == null) return null;
        // Checked in this order; any other entity uses the sorcerer role.
        String who = npc instanceof Lizzy ? "lizzy"
                : npc instanceof SorcererHead ? "roxxy"
                : npc instanceof Horserer ? "horserer"
                : "sorcerer";
        try {
            if (banks == null) {
                try (BufferedReader reader = player.f_8924_.m_177941_().m_215597_(
                        new ResourceLocation("tojisurvival", "dialogue/structures.json"))) {
                    banks = JsonParser.parseReader(reader).getAsJsonObject();
                }
            }
            JsonObject role = banks.getAsJsonObject(who);
            // A missing role or context gives no line rather than an error.
            if (role == null || !role.has(context)) return null;
            JsonArray lines = role.getAsJsonArray(context);
            if (lines.isEmpty()) return null;
            // Each entry is picked with equal chance; a non-string entry throws and falls into the
            // catch below.
            return lines.get(player.m_217043_().m_188503_(lines.size())).getAsString();
        } catch (Exception ex) {
            LogUtils.getLogger().warn("Structure dialogue unavailable", ex);
            banks = new JsonObject(); // don't keep re-reading a broken bank
            return null;
        }
    }
}
