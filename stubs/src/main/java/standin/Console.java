// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** The start command's console: boots the host, then runs each line typed and prints what comes back. */
public final class Console {
    private Console() {
    }

    public static void main(String[] args) throws IOException {
        // ./start [--biome <id>] [--layers <layers>] [world folder]: that world is reopened (or made
        // there, flat over the biome, plains by default, with a superflat preset's layers, such as
        // minecraft:bedrock,60*minecraft:stone,3*minecraft:dirt,minecraft:grass_block), and saved at the end.
        java.util.Map<String, String> options = new java.util.HashMap<>();
        int folder = 0;
        while (args.length >= folder + 2 && (args[folder].equals("--biome") || args[folder].equals("--layers"))) {
            options.put(args[folder], args[folder + 1]);
            folder += 2;
        }
        Host host = Host.boot(args.length > folder ? java.nio.file.Path.of(args[folder]) : null, options.get("--biome"), options.get("--layers"));
        System.out.println("Ready: " + host.player.m_36316_().getName() + " is in the " + host.player.m_9236_().m_46472_().m_135782_().m_135815_() + " at "
                + host.player.m_20183_().m_123344_() + ". Type a /command, key, use, release, useon, attack, interact, tick, screen, click, hud or frame.");
        host.loginOutput.forEach(System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.print("> ");
        System.out.flush();
        for (String line; (line = in.readLine()) != null; ) {
            for (String out : host.run(line)) System.out.println(out);
            System.out.print("> ");
            System.out.flush();
        }
        host.stop();
        System.out.println();
        System.exit(0);
    }
}
