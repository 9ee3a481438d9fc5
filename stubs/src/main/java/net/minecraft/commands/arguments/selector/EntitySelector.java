// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** A parsed target: @s, @p, @a, @r, @e with [type=, limit=, distance=, name=, sort=], a player name or a UUID. */
public class EntitySelector {
    private char kind;
    private String playerName;
    private ResourceLocation type;
    private boolean typeInverse;
    private int limit = Integer.MAX_VALUE;
    private double minDistance = 0;
    private double maxDistance = Double.MAX_VALUE;
    private String name;
    private String sort = "arbitrary";

    /** Reads a selector or a name from the line. */
    public static EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        EntitySelector s = new EntitySelector();
        if (!reader.canRead()) throw new CommandSyntaxException("Expected name or selector", reader);
        if (reader.peek() != '@') {
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            s.playerName = reader.getString().substring(start, reader.getCursor());
            if (s.playerName.isEmpty()) throw new CommandSyntaxException("Invalid name or UUID", reader);
            s.limit = 1;
            return s;
        }
        reader.skip();
        if (!reader.canRead()) throw new CommandSyntaxException("Missing selector type", reader);
        s.kind = reader.read();
        switch (s.kind) {
            case 's', 'p', 'r' -> s.limit = 1;
            case 'a', 'e' -> { }
            default -> throw new CommandSyntaxException("Unknown selector type '@" + s.kind + "'", reader);
        }
        if (s.kind == 'p') s.sort = "nearest";
        if (s.kind == 'r') s.sort = "random";
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            while (reader.canRead() && reader.peek() != ']') {
                reader.skipWhitespace();
                String key = reader.readUnquotedString();
                reader.skipWhitespace();
                if (!reader.canRead() || reader.read() != '=') throw new CommandSyntaxException("Expected value for option '" + key + "'", reader);
                reader.skipWhitespace();
                s.option(key, reader);
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') reader.skip();
            }
            if (!reader.canRead()) throw new CommandSyntaxException("Expected end of options", reader);
            reader.skip();
        }
        return s;
    }

    private void option(String key, StringReader reader) throws CommandSyntaxException {
        switch (key) {
            case "type" -> {
                if (reader.canRead() && reader.peek() == '!') {
                    typeInverse = true;
                    reader.skip();
                }
                int start = reader.getCursor();
                while (reader.canRead() && reader.peek() != ',' && reader.peek() != ']' && reader.peek() != ' ') reader.skip();
                ResourceLocation id = ResourceLocation.m_135820_(reader.getString().substring(start, reader.getCursor()));
                if (id == null) throw new CommandSyntaxException("Invalid entity type", reader);
                type = id;
            }
            case "limit" -> {
                limit = reader.readInt();
                if (limit < 1) throw new CommandSyntaxException("Limit must be at least 1", reader);
            }
            case "distance" -> {
                int start = reader.getCursor();
                while (reader.canRead() && reader.peek() != ',' && reader.peek() != ']' && reader.peek() != ' ') reader.skip();
                String range = reader.getString().substring(start, reader.getCursor());
                try {
                    int dots = range.indexOf("..");
                    if (dots < 0) minDistance = maxDistance = Double.parseDouble(range);
                    else {
                        // Minecraft rejects a negative distance, but this stub accepts it.
                        if (dots > 0) minDistance = Double.parseDouble(range.substring(0, dots));
                        if (dots + 2 < range.length()) maxDistance = Double.parseDouble(range.substring(dots + 2));
                    }
                } catch (NumberFormatException e) {
                    throw new CommandSyntaxException("Invalid distance '" + range + "'", reader);
                }
            }
            case "name" -> name = reader.readString();
            // Minecraft rejects a sort other than nearest, furthest, random or arbitrary, but this
            // stub accepts any word and leaves an unknown one unsorted.
            case "sort" -> sort = reader.readUnquotedString();
            // Minecraft also accepts options such as tag, x, y, z, level and gamemode, but this
            // stub rejects every key except the five it handles.
            default -> throw new CommandSyntaxException("Unknown option '" + key + "'", reader);
        }
    }

    /** getMaxResults */
    public int m_175104_() {
        return limit;
    }

    public boolean includesEntities() {
        return kind == 'e' || kind == 's';
    }

    private static Entity entity(Object o) {
        return (Entity) o;
    }

    private List<Entity> candidates(CommandSourceStack source) {
        List<Entity> out = new ArrayList<>();
        if (kind == 's') {
            if (source.m_81373_() != null) out.add(source.m_81373_());
        } else if (kind == 'e' || playerName != null && playerName.length() == 36) {
            // For @e and a UUID, Minecraft searches every loaded level unless an option such as
            // distance limits it to the source's level, but this stub only looks in the source's
            // level.
            if (source.m_81372_() != null) for (Entity e : source.m_81372_().m_8583_()) out.add(e);
        } else {
            for (ServerPlayer p : source.m_81377_().m_6846_().m_11314_()) out.add(entity(p));
        }
        return out;
    }

    /** findEntities */
    public List<? extends Entity> m_121160_(CommandSourceStack source) throws CommandSyntaxException {
        List<Entity> found = new ArrayList<>();
        Vec3 at = source.m_81371_();
        for (Entity e : candidates(source)) {
            // In Minecraft @a also finds dead players, but this stub skips dead entities for every
            // kind except @s.
            if (kind != 's' && !e.m_6084_()) continue;
            if (playerName != null) {
                // Minecraft matches a player name without regard to case, but this stub needs the
                // exact case.
                boolean byName = e.m_7755_().getString().equals(playerName);
                boolean byId = e.m_20148_().toString().equalsIgnoreCase(playerName);
                if (!byName && !byId) continue;
            }
            if (type != null) {
                ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(e.m_6095_());
                if (type.equals(id) == typeInverse) continue;
            }
            if (name != null && !e.m_7755_().getString().equals(name)) continue;
            if (at != null && (minDistance > 0 || maxDistance < Double.MAX_VALUE)) {
                double d = Math.sqrt(distSqr(e.m_20182_(), at));
                if (d < minDistance || d > maxDistance) continue;
            }
            found.add(e);
        }
        switch (sort) {
            case "nearest" -> { if (at != null) found.sort(Comparator.comparingDouble(e -> distSqr(e.m_20182_(), at))); }
            case "furthest" -> { if (at != null) found.sort(Comparator.comparingDouble(e -> -distSqr(e.m_20182_(), at))); }
            case "random" -> Collections.shuffle(found);
            default -> { }
        }
        return found.size() > limit ? found.subList(0, limit) : found;
    }

    private static double distSqr(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_, dy = a.f_82480_ - b.f_82480_, dz = a.f_82481_ - b.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    /** findSingleEntity */
    public Entity m_121139_(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> all = m_121160_(source);
        if (all.isEmpty()) throw new CommandSyntaxException("No entity was found");
        if (all.size() > 1) throw new CommandSyntaxException("Only one entity is allowed, but the provided selector allows more than one");
        return all.get(0);
    }

    /** findPlayers */
    public List<ServerPlayer> m_121166_(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : m_121160_(source)) {
            Object o = e;
            if (o instanceof ServerPlayer p) out.add(p);
        }
        return out;
    }

    /** findSinglePlayer */
    public ServerPlayer m_121163_(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> all = m_121166_(source);
        if (all.isEmpty()) throw new CommandSyntaxException("No player was found");
        if (all.size() > 1) throw new CommandSyntaxException("Only one player is allowed, but the provided selector allows more than one");
        return all.get(0);
    }
}
