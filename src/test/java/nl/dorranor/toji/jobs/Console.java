package nl.dorranor.toji.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import nl.dorranor.toji.client.TechniqueClient;
import standin.Host;

/** Drives the one booted host as the console does, for the job tests. */
final class Console {
    private Console() {
    }

    /** Runs console lines and gives back all that came of them. */
    static List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.addAll(Host.boot().run(line));
        return out;
    }

    /**
     * Runs the start command (standin.Console, with this JVM's class path and Mixin agent) on the
     * world in that folder, types the lines, and gives back all it printed, its log too; at the end
     * of the input the server saves the world and stops, as the start does.
     */
    static List<String> start(java.nio.file.Path world, String... lines) {
        return start(List.of(), world, lines);
    }

    /** A new world's layers with room over the floor for a village (its ground's top at y 0). */
    static final List<String> ROOM = List.of("--layers", "61*minecraft:stone,3*minecraft:dirt,minecraft:grass_block");

    /** The same, a new world made flat over the biome (when given). */
    static List<String> start(String biome, java.nio.file.Path world, String... lines) {
        return start(biome == null ? List.of() : List.of("--biome", biome), world, lines);
    }

    /** The same, with the start's own options for a new world (--biome, --layers). */
    static List<String> start(List<String> options, java.nio.file.Path world, String... lines) {
        List<String> command = new ArrayList<>(List.of(java.nio.file.Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        for (String arg : java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.startsWith("-javaagent:")) command.add(arg);
        }
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "standin.Console"));
        command.addAll(options);
        command.add(world.toString());
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            try (var in = process.outputWriter()) {
                for (String line : lines) in.write(line + "\n");
            }
            List<String> out = new String(process.getInputStream().readAllBytes()).lines().toList();
            if (process.waitFor() != 0) throw new AssertionError("the start failed: " + out);
            return out;
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AssertionError(e);
        }
    }

    /**
     * The shared player as a job test class expects to find it: alive, no screen open, in survival
     * as the base human (not the power another class chose), in the overworld at the spawn, with
     * full health and no effects or items.
     */
    static void plainPlayer() {
        Host host = Host.boot();
        if (host.player.m_21224_()) host.run("click Respawn");
        if (host.client.f_91080_ != null) host.run("escape");
        if (host.player.m_284548_() != host.overworld) host.player.m_8999_(host.overworld, 0.5, -60, 0.5, 0F, 0F);
        List<String> out = run("/gamemode creative", "/tojipowers", "click origin.tojisurvival.base_human", "click skilltree.tojisurvival.unlock_creative");
        if (has(out, "[error]", "")) host.run("click skilltree.tojisurvival.activate");
        run("click ×", "/gamemode survival", "/effect clear @s", "/effect give @s minecraft:instant_health 1 5", "/tp @s 0.5 -60 0.5 0 0", "key hotbar.1", "tick 1");
        host.player.m_150109_().m_6211_();
    }

    /**
     * Taps the wheel key (R) until the technique is the selected one, as a player watching the HUD
     * would; the HUD first gets the server's state, which it sends every ten ticks.
     */
    static void select(String technique) {
        run("tick 10");
        for (int i = 0; i < 12 && !TechniqueClient.selected().equals("tojisurvival:" + technique); i++) run("key gojo_cycle", "tick 2");
        assertEquals("tojisurvival:" + technique, TechniqueClient.selected());
    }

    /**
     * Ticks five at a time until done holds, for at most ticks; gives back whether it holds. For work
     * the mod plans off the server thread or spreads over ticks by a wall-clock budget (arenas,
     * domains), and for what a mob's AI does in its own time.
     */
    static boolean until(int ticks, BooleanSupplier done) {
        for (int t = 0; t < ticks && !done.getAsBoolean(); t += 5) Host.boot().run("tick 5");
        return done.getAsBoolean();
    }

    /** Gives the tojisurvival item and takes the newest of it on the hotbar in hand. */
    static void hold(String item) {
        run("/give @s tojisurvival:" + item);
        var inventory = Host.boot().player.m_150109_();
        for (int i = 8; i >= 0; i--) {
            if (item.equals(net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(inventory.m_8020_(i).m_41720_()).m_135815_())) {
                run("key hotbar." + (i + 1));
                return;
            }
        }
        throw new AssertionError("no " + item + " on the hotbar");
    }

    /** The evolution node of the power, unlocked in creative. */
    static void evolve(byte power) {
        var player = Host.boot().player;
        if (!nl.dorranor.toji.origins.OriginState.upgraded(player, power))
            run("/gamemode creative", "/tojipowers", "click skilltree.tojisurvival.evolution." + power, "click skilltree.tojisurvival.unlock_creative",
                    "tick 2", "click ×", "/gamemode survival");
        org.junit.jupiter.api.Assertions.assertTrue(nl.dorranor.toji.origins.OriginState.upgraded(player, power), "the evolution node evolves the power");
    }

    /** The id of the block at x y z in the player's level. */
    static String block(int x, int y, int z) {
        var level = Host.boot().player.m_284548_();
        return String.valueOf(net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(level.m_8055_(new net.minecraft.core.BlockPos(x, y, z)).m_60734_()));
    }

    /** A copy of the saved world in from, made as the folder to. */
    static java.nio.file.Path copy(java.nio.file.Path from, java.nio.file.Path to) throws java.io.IOException {
        try (var files = java.nio.file.Files.walk(from)) {
            for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files::iterator)
                java.nio.file.Files.copy(file, to.resolve(from.relativize(file).toString()));
        }
        return to;
    }

    /** The lines printed, without the console's "> " prompts. */
    static List<String> plain(List<String> out) {
        return out.stream().map(line -> line.replaceFirst("^(> )+", "")).toList();
    }

    /** Whether a printed line starts with start and contains part. */
    static boolean has(List<String> out, String start, String part) {
        return out.stream().anyMatch(line -> line.startsWith(start) && line.contains(part));
    }
}
