// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package standin;

import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

/**
 * The vanilla commands the console takes, with vanilla syntax: /summon (with its tag), /give, /tp, /effect,
 * /gamemode, /kill, /time set, /setblock, /place structure and /data get entity.
 */
final class VanillaCommands {
    private VanillaCommands() {
    }

    /** A position as typed: three numbers, each absolute or relative to the source (~). */
    record Coords(String x, String y, String z) {
        Vec3 at(CommandSourceStack source) throws CommandSyntaxException {
            Vec3 base = source.m_81371_();
            return new Vec3(axis(x, base.f_82479_), axis(y, base.f_82480_), axis(z, base.f_82481_));
        }

        BlockPos block(CommandSourceStack source) throws CommandSyntaxException {
            return BlockPos.m_274446_(at(source));
        }

        private static double axis(String typed, double base) throws CommandSyntaxException {
            try {
                // An absolute whole number is used as typed here (10 gives 10.0), unlike vanilla,
                // where a whole x or z of a position is centred on its block (10.5). The local ^
                // form is not read at all.
                if (!typed.startsWith("~")) return Double.parseDouble(typed);
                return base + (typed.length() == 1 ? 0 : Double.parseDouble(typed.substring(1)));
            } catch (NumberFormatException e) {
                throw new CommandSyntaxException("Expected a coordinate, found '" + typed + "'");
            }
        }
    }

    private static final ArgumentType<Coords> COORDS = reader -> {
        String[] axes = new String[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') throw new CommandSyntaxException("Incomplete (expected 3 coordinates)", reader);
                reader.skip();
            }
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            axes[i] = reader.getString().substring(start, reader.getCursor());
            if (axes[i].isEmpty()) throw new CommandSyntaxException("Incomplete (expected 3 coordinates)", reader);
        }
        return new Coords(axes[0], axes[1], axes[2]);
    };

    private static final ArgumentType<ResourceLocation> ID = reader -> {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        ResourceLocation id = ResourceLocation.m_135820_(reader.getString().substring(start, reader.getCursor()));
        if (id == null) throw new CommandSyntaxException("Invalid resource location", reader);
        return id;
    };

    /** An item as typed: its id, and the tag in braces right after it if any (minecraft:book{...}). */
    record ItemInput(ResourceLocation id, net.minecraft.nbt.CompoundTag tag) {
    }

    private static final ArgumentType<ItemInput> ITEM = reader -> {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ' && reader.peek() != '{') reader.skip();
        ResourceLocation id = ResourceLocation.m_135820_(reader.getString().substring(start, reader.getCursor()));
        if (id == null) throw new CommandSyntaxException("Invalid resource location", reader);
        if (!reader.canRead() || reader.peek() != '{') return new ItemInput(id, null);
        int from = reader.getCursor(), depth = 0;
        char quote = 0;
        do {
            char ch = reader.read();
            if (quote != 0) { if (ch == '\\' && reader.canRead()) reader.skip(); else if (ch == quote) quote = 0; }
            else if (ch == '"' || ch == '\'') quote = ch;
            else if (ch == '{' || ch == '[') depth++;
            else if (ch == '}' || ch == ']') depth--;
        } while (depth > 0 && reader.canRead());
        try {
            return new ItemInput(id, net.minecraft.nbt.TagParser.parseTag(reader.getString().substring(from, reader.getCursor())));
        } catch (IllegalArgumentException bad) {
            throw new CommandSyntaxException(bad.getMessage(), reader);
        }
    };

    private static final ArgumentType<EntitySelector> TARGETS = EntitySelector::parse;

    private static <T> RequiredArgumentBuilder<CommandSourceStack, T> arg(String name, ArgumentType<T> type) {
        return Commands.m_82129_(name, type);
    }

    static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.m_82127_("summon").requires(s -> s.m_6761_(2))
                .then(arg("entity", ID).executes(c -> summon(c, c.getSource().m_81371_(), null))
                        .then(arg("pos", COORDS).executes(c -> summon(c, coords(c, "pos").at(c.getSource()), null))
                                .then(arg("nbt", StringArgumentType.greedyString()).executes(c -> summon(c, coords(c, "pos").at(c.getSource()), c.getArgument("nbt", String.class)))))));
        d.register(Commands.m_82127_("give").requires(s -> s.m_6761_(2))
                .then(arg("targets", TARGETS).then(arg("item", ITEM).executes(c -> give(c, 1))
                        .then(arg("count", IntegerArgumentType.integer(1)).executes(c -> give(c, c.getArgument("count", Integer.class)))))));
        d.register(Commands.m_82127_("tp").requires(s -> s.m_6761_(2))
                .then(arg("location", COORDS).executes(c -> teleport(c, self(c), coords(c, "location").at(c.getSource())))
                        .then(arg("yRot", StringArgumentType.word()).then(arg("xRot", StringArgumentType.word()).executes(c -> turn(c, self(c))))))
                .then(arg("targets", TARGETS).executes(c -> teleport(c, self(c), one(c, "targets").m_20182_()))
                        .then(arg("location", COORDS).executes(c -> teleport(c, targets(c, "targets"), coords(c, "location").at(c.getSource())))
                                .then(arg("yRot", StringArgumentType.word()).then(arg("xRot", StringArgumentType.word()).executes(c -> turn(c, targets(c, "targets"))))))
                        .then(arg("destination", TARGETS).executes(c -> teleport(c, targets(c, "targets"), one(c, "destination").m_20182_())))));
        d.register(Commands.m_82127_("effect").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("give").then(arg("targets", TARGETS).then(arg("effect", ID).executes(c -> effect(c, 0, 0))
                        .then(arg("seconds", IntegerArgumentType.integer(1, 1000000)).executes(c -> effect(c, c.getArgument("seconds", Integer.class), 0))
                                .then(arg("amplifier", IntegerArgumentType.integer(0, 255)).executes(c -> effect(c, c.getArgument("seconds", Integer.class), c.getArgument("amplifier", Integer.class))))))))
                .then(Commands.m_82127_("clear").then(arg("targets", TARGETS).executes(c -> clearEffects(c, null))
                        .then(arg("effect", ID).executes(c -> clearEffects(c, c.getArgument("effect", ResourceLocation.class)))))));
        d.register(Commands.m_82127_("gamemode").requires(s -> s.m_6761_(2))
                .then(arg("gamemode", StringArgumentType.word()).executes(c -> gameMode(c, self(c)))
                        .then(arg("target", TARGETS).executes(c -> gameMode(c, targets(c, "target"))))));
        d.register(Commands.m_82127_("kill").requires(s -> s.m_6761_(2))
                .executes(c -> kill(c, self(c)))
                .then(arg("targets", TARGETS).executes(c -> kill(c, targets(c, "targets")))));
        d.register(Commands.m_82127_("time").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("set").then(arg("time", (ArgumentType<Long>) VanillaCommands::time).executes(c -> {
                    long time = c.getArgument("time", Long.class);
                    for (ServerLevel level : c.getSource().m_81377_().m_129785_()) level.m_8615_(time);
                    c.getSource().m_288197_(() -> Component.m_237113_("Set the time to " + time), true);
                    // Vanilla returns the day time modulo 24000, while this stub returns the typed
                    // value itself. 30000 gives 30000 here and 6000 in vanilla.
                    return (int) time;
                }))));
        // The block is read from the rest of the line, so the destroy, keep and replace modes of
        // vanilla /setblock are not taken. A trailing "replace" becomes part of the block text and
        // fails as a resource location.
        d.register(Commands.m_82127_("setblock").requires(s -> s.m_6761_(2))
                .then(arg("pos", COORDS).then(arg("block", StringArgumentType.greedyString()).executes(VanillaCommands::setBlock))));
        d.register(Commands.m_82127_("place").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("structure").then(arg("structure", ID)
                        .executes(c -> placeStructure(c.getSource(), c.getArgument("structure", ResourceLocation.class), c.getSource().m_81371_()))
                        .then(arg("pos", COORDS).executes(c -> placeStructure(c.getSource(), c.getArgument("structure", ResourceLocation.class), coords(c, "pos").at(c.getSource())))))));
        d.register(Commands.m_82127_("data").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("get").then(Commands.m_82127_("entity").then(arg("target", TARGETS)
                        .executes(c -> data(c, ""))
                        .then(arg("path", StringArgumentType.greedyString()).executes(c -> data(c, c.getArgument("path", String.class))))))));
    }

    private static List<Entity> self(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        if (c.getSource().m_81373_() == null) throw new CommandSyntaxException("An entity is required to run this command here");
        return List.of(c.getSource().m_81373_());
    }

    /** The entity's data, or the part of it at a dotted path of compound keys, each with list indexes ({@code Pos[1]}). */
    private static int data(CommandContext<CommandSourceStack> c, String path) throws CommandSyntaxException {
        Entity e = one(c, "target");
        Tag tag = e.m_20240_(new CompoundTag());
        for (String key : path.isEmpty() ? new String[0] : path.split("\\.")) {
            String[] parts = key.split("\\[");
            tag = tag instanceof CompoundTag compound ? compound.m_128423_(parts[0]) : null;
            for (int i = 1; i < parts.length && tag != null; i++) {
                int index = parts[i].endsWith("]") && parts[i].matches("-?\\d+]") ? Integer.parseInt(parts[i].substring(0, parts[i].length() - 1)) : Integer.MIN_VALUE;
                tag = tag instanceof ListTag list && index >= -list.size() && index < list.size()
                        ? list.get(Math.floorMod(index, list.size())) : null;
            }
            if (tag == null) throw new CommandSyntaxException("Found no elements matching " + path);
        }
        Tag found = tag;
        c.getSource().m_288197_(() -> Component.m_237113_(e.m_7755_().getString() + " has the following entity data: " + found), false);
        // Vanilla's result for a path is the value found: a number floored, or a list's or
        // compound's size, or a string's length. This stub returns 1 whatever the path finds.
        return 1;
    }

    private static Coords coords(CommandContext<CommandSourceStack> c, String name) {
        return c.getArgument(name, Coords.class);
    }

    private static List<? extends Entity> targets(CommandContext<CommandSourceStack> c, String name) throws CommandSyntaxException {
        List<? extends Entity> found = c.getArgument(name, EntitySelector.class).m_121160_(c.getSource());
        if (found.isEmpty()) throw new CommandSyntaxException("No entity was found");
        return found;
    }

    private static Entity one(CommandContext<CommandSourceStack> c, String name) throws CommandSyntaxException {
        return c.getArgument(name, EntitySelector.class).m_121139_(c.getSource());
    }

    private static <T> T lookup(IForgeRegistry<T> registry, ResourceLocation id, String kind) throws CommandSyntaxException {
        if (!registry.containsKey(id)) throw new CommandSyntaxException("Unknown " + kind + ": " + id);
        return registry.getValue(id);
    }

    private static String names(List<? extends Entity> entities) {
        return entities.size() == 1 ? entities.get(0).m_5446_().getString() : entities.size() + " entities";
    }

    private static int summon(CommandContext<CommandSourceStack> c, Vec3 at, String nbt) throws CommandSyntaxException {
        EntityType<?> type = lookup(ForgeRegistries.ENTITY_TYPES, c.getArgument("entity", ResourceLocation.class), "entity");
        // Vanilla finalizes a mob's spawn (its random equipment and spawn data) when no tag is
        // typed. This stub never does. The tag is also applied to this entity alone, so passengers
        // in it are not created as in vanilla.
        Entity e = type.m_20615_(c.getSource().m_81372_());
        if (e == null) throw new CommandSyntaxException("Unable to summon entity");
        if (nbt != null) {
            // The typed tag is laid over the new entity's own data, as the game reads a summoned entity.
            try {
                e.m_20258_(e.m_20240_(new net.minecraft.nbt.CompoundTag()).m_128391_(net.minecraft.nbt.TagParser.parseTag(nbt)));
            } catch (IllegalArgumentException bad) {
                throw new CommandSyntaxException(bad.getMessage());
            }
        }
        e.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0F, 0F);
        if (!c.getSource().m_81372_().m_8860_(e)) throw new CommandSyntaxException("Unable to summon entity due to duplicate UUIDs");
        c.getSource().m_288197_(() -> Component.m_237113_("Summoned new " + e.m_5446_().getString()), true);
        return 1;
    }

    private static int give(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        ItemInput input = c.getArgument("item", ItemInput.class);
        Item item = lookup(ForgeRegistries.ITEMS, input.id(), "item");
        List<? extends Entity> targets = targets(c, "targets");
        String shown = new ItemStack(item, count).m_41786_().getString();
        for (Entity e : targets) {
            if (!(e instanceof Player p)) throw new CommandSyntaxException("Only players may be affected by this command");
            ItemStack stack = new ItemStack(item, count);
            if (input.tag() != null) stack.m_41751_(input.tag().m_6426_());
            // Vanilla hands out the count in stacks no larger than the item's maximum stack size.
            // It also refuses counts above a hundred stacks. Here the whole count goes into one
            // stack, so 100 ender pearls make a single stack of 100.
            if (!p.m_150109_().m_36054_(stack) || !stack.m_41619_()) p.m_36176_(stack, false);
        }
        c.getSource().m_288197_(() -> Component.m_237113_("Gave " + count + " [" + shown + "] to " + names(targets)), true);
        return targets.size();
    }

    /** /tp with a facing: each target turned to the yaw and pitch typed (~ from its own), then teleported. */
    private static int turn(CommandContext<CommandSourceStack> c, List<? extends Entity> targets) throws CommandSyntaxException {
        for (Entity e : targets) {
            float yRot = (float) Coords.axis(c.getArgument("yRot", String.class), e.m_146908_());
            float xRot = (float) Coords.axis(c.getArgument("xRot", String.class), e.m_146909_());
            e.m_146922_(yRot);
            e.m_5616_(yRot);
            e.m_146926_(xRot);
        }
        return teleport(c, targets, coords(c, "location").at(c.getSource()));
    }

    private static int teleport(CommandContext<CommandSourceStack> c, List<? extends Entity> targets, Vec3 to) {
        for (Entity e : targets) {
            e.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
            // As the game's teleport does: the fall so far is forgotten and no vertical motion is kept.
            e.f_19789_ = 0.0F;
            e.m_20256_(e.m_20184_().m_82542_(1.0D, 0.0D, 1.0D));
        }
        c.getSource().m_288197_(() -> Component.m_237113_(String.format("Teleported %s to %.2f, %.2f, %.2f",
                names(targets), to.f_82479_, to.f_82480_, to.f_82481_)), true);
        return targets.size();
    }

    private static int effect(CommandContext<CommandSourceStack> c, int seconds, int amplifier) throws CommandSyntaxException {
        ResourceLocation id = c.getArgument("effect", ResourceLocation.class);
        MobEffect effect = lookup(ForgeRegistries.MOB_EFFECTS, id, "effect");
        List<? extends Entity> targets = targets(c, "targets");
        int applied = 0;
        for (Entity e : targets) {
            // As the game counts it: an instant effect's "seconds" are ticks (1 if not given), others 30 s if not given.
            int duration = effect.m_8093_() ? Math.max(1, seconds) : (seconds == 0 ? 30 : seconds) * 20;
            if (e instanceof LivingEntity living && living.m_7292_(new MobEffectInstance(effect, duration, amplifier))) applied++;
        }
        if (applied == 0) throw new CommandSyntaxException("Unable to apply this effect (target is either immune to effects, or has something stronger)");
        c.getSource().m_288197_(() -> Component.m_237113_("Applied effect " + id + " to " + names(targets)), true);
        return applied;
    }

    private static int clearEffects(CommandContext<CommandSourceStack> c, ResourceLocation id) throws CommandSyntaxException {
        MobEffect effect = id == null ? null : lookup(ForgeRegistries.MOB_EFFECTS, id, "effect");
        List<? extends Entity> targets = targets(c, "targets");
        int cleared = 0;
        for (Entity e : targets) {
            if (e instanceof LivingEntity living && (effect == null ? living.m_21219_() : living.m_21195_(effect))) cleared++;
        }
        if (cleared == 0) throw new CommandSyntaxException("Target has no effects to remove");
        c.getSource().m_288197_(() -> Component.m_237113_("Removed effects from " + names(targets)), true);
        return cleared;
    }

    /** Sets the game mode of the players among the targets (survival, creative, adventure, spectator). */
    private static int gameMode(CommandContext<CommandSourceStack> c, List<? extends Entity> targets) throws CommandSyntaxException {
        String name = c.getArgument("gamemode", String.class);
        GameType mode = java.util.Arrays.stream(GameType.values()).filter(t -> t.name().equalsIgnoreCase(name)).findFirst()
                .orElseThrow(() -> new CommandSyntaxException("Unknown game mode: " + name));
        int changed = 0;
        for (Entity e : targets) if (e instanceof ServerPlayer p && p.f_8941_.changeGameModeForPlayer(mode)) changed++;
        c.getSource().m_288197_(() -> Component.m_237113_("Set game mode to " + mode.name().toLowerCase() + " for " + names(targets)), true);
        return changed;
    }

    private static int kill(CommandContext<CommandSourceStack> c, List<? extends Entity> targets) {
        for (Entity e : targets) e.m_6074_();
        c.getSource().m_288197_(() -> Component.m_237113_("Killed " + names(targets)), true);
        return targets.size();
    }

    private static Long time(StringReader reader) throws CommandSyntaxException {
        String word = reader.readUnquotedString();
        switch (word) {
            case "day": return 1000L;
            case "noon": return 6000L;
            case "night": return 13000L;
            case "midnight": return 18000L;
            default:
                try {
                    // Only plain ticks and the t suffix are read. Vanilla also takes s (times 20)
                    // and d (times 24000), which fail here as an invalid time. Vanilla rejects
                    // negative values, but here -5 sets the time to -5.
                    return Long.parseLong(word.endsWith("t") ? word.substring(0, word.length() - 1) : word);
                } catch (NumberFormatException e) {
                    throw new CommandSyntaxException("Invalid time '" + word + "'", reader);
                }
        }
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, net.minecraft.world.level.block.state.properties.Property<T> property, String value) throws CommandSyntaxException {
        T parsed = property.m_6215_(value).orElse(null);
        if (parsed == null) throw new CommandSyntaxException("Block property '" + property.m_61708_() + "' does not accept '" + value + "'");
        return state.m_61124_(property, parsed);
    }

    private static int setBlock(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        BlockPos pos = coords(c, "pos").block(c.getSource());
        String typed = c.getArgument("block", String.class); // id[property=value,...]{block entity data} as vanilla takes it
        int brace = typed.indexOf('{');
        String nbt = brace < 0 ? null : typed.substring(brace);
        if (brace >= 0) typed = typed.substring(0, brace);
        int open = typed.indexOf('[');
        ResourceLocation id = ResourceLocation.m_135820_(open < 0 ? typed : typed.substring(0, open));
        if (id == null) throw new CommandSyntaxException("Invalid resource location");
        Block block = lookup(ForgeRegistries.BLOCKS, id, "block");
        BlockState state = block.m_49966_();
        // The text between '[' and the last character is taken as the property list without
        // checking for a closing ']'. Vanilla rejects unclosed properties and repeated ones. Here
        // "stone[" gives an empty pair, which fails as an unknown property.
        for (String pair : open < 0 ? new String[0] : typed.substring(open + 1, typed.length() - 1).split(",")) {
            String[] kv = pair.split("=", 2);
            net.minecraft.world.level.block.state.properties.Property<?> property = block.m_49965_().m_61092_().stream()
                    .filter(p -> p.m_61708_().equals(kv[0].trim())).findFirst()
                    .orElseThrow(() -> new CommandSyntaxException("Block " + id + " does not have property '" + kv[0] + "'"));
            state = with(state, property, kv.length > 1 ? kv[1].trim() : "");
        }
        // Vanilla refuses a position whose chunk is not loaded ("That position is not loaded").
        // This stub loads the chunk, generating it if it has to.
        c.getSource().m_81372_().m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); // a loaded chunk: generated first, as around a player
        if (!c.getSource().m_81372_().m_7731_(pos, state, 3)) throw new CommandSyntaxException("Could not set the block");
        net.minecraft.world.level.block.entity.BlockEntity entity = c.getSource().m_81372_().m_7702_(pos);
        if (nbt != null && entity != null) {
            try {
                entity.load(entity.m_187482_().m_128391_(net.minecraft.nbt.TagParser.parseTag(nbt)));
            } catch (IllegalArgumentException bad) {
                throw new CommandSyntaxException(bad.getMessage());
            }
        }
        c.getSource().m_288197_(() -> Component.m_237113_("Changed the block at " + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_()), true);
        return 1;
    }

    /** /place structure: the configured structure, laid out at the chunk of the place (in any biome) and placed whole. */
    private static int placeStructure(CommandSourceStack source, ResourceLocation id, Vec3 at) throws CommandSyntaxException {
        ServerLevel level = source.m_81372_();
        Structure structure = Registry.of(Registries.f_256944_).m_7745_(id);
        if (structure == null) throw new CommandSyntaxException("There is no structure with type \"" + id + "\"");
        BlockPos pos = BlockPos.m_274446_(at);
        StructureStart start = structure.generate(new Structure.GenerationContext(level.m_7726_().m_8481_(),
                level.m_7726_().m_8481_().m_62218_(),
                level.m_7726_().m_214994_(), level.m_215082_(), RandomSource.m_216335_(level.m_7328_()), level.m_7328_(),
                new ChunkPos(pos), level, biome -> true));
        if (!start.m_73603_()) throw new CommandSyntaxException("Failed to place structure");
        // The chunks it covers are generated first, so their own generation does not place it again.
        var box = start.m_73601_();
        for (int cx = box.m_162395_() >> 4; cx <= box.m_162399_() >> 4; cx++)
            for (int cz = box.m_162398_() >> 4; cz <= box.m_162401_() >> 4; cz++) level.m_6325_(cx, cz);
        level.m_215010_().addStart(start);
        start.placeAll(level, level.m_215010_(), level.m_7726_().m_8481_(), level.m_213780_());
        BlockPos c = start.m_73601_().m_162394_();
        source.m_288197_(() -> Component.m_237113_("Generated structure " + id + " at "
                + c.m_123341_() + ", " + c.m_123342_() + ", " + c.m_123343_()), true);
        return 1;
    }
}
