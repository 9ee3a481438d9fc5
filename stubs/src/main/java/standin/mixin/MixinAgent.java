// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package standin.mixin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Java agent that applies the mod's mixins the way the host's launcher does: Mixin is booted on
 * {@link StandinMixinService}, the mod's Mixin configs are added (by default those its jar manifest
 * names in MixinConfigs, or every *.mixins.json at the root of a mod's class folder, i.e. next to
 * META-INF/mods.toml; or those named in the agent argument,
 * comma separated), the environment is driven to DEFAULT, and every host and mod class is
 * transformed by Mixin as it loads. Before the main class runs, every mixin target is loaded
 * ({@link #audit()}): when any mixin fails to apply (an injection that finds no target, ...), the
 * start fails with the list of failures.
 */
public final class MixinAgent implements ClassFileTransformer {
    private static final String[] SCOPE = {"net/minecraft/", "net/minecraftforge/", "com/mojang/", "nl/", "dev/kosmx/",
            "software/bernie/", "snownee/", "mezz/", "top/theillusivec4/", "com/github/"};
    static final Set<String> NOT_BUILT = Collections.synchronizedSet(new TreeSet<>());
    private static final List<String> FAILURES = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> CONFIGS = new ArrayList<>();
    private static IMixinTransformer transformer;
    private static boolean started;

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        System.setProperty("mixin.service", StandinMixinService.class.getName());
        MixinBootstrap.init();
        for (String config : args == null || args.isBlank() ? modConfigs() : List.of(args.split(","))) {
            CONFIGS.add(config.trim());
        }
        if (CONFIGS.isEmpty()) {
            System.err.println("[mixin] No Mixin config found (no *.mixins.json next to a META-INF/mods.toml)");
        }
        for (String config : CONFIGS) {
            Mixins.addConfiguration(config);
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        transformer = StandinMixinService.transformerFactory().createTransformer();
        instrumentation.addTransformer(new MixinAgent());
        try {
            audit();
            started = true;
            if (!NOT_BUILT.isEmpty()) {
                System.err.println("[mixin] " + NOT_BUILT.size() + " mixins are listed but not built (their files do not compile yet): "
                        + String.join(", ", NOT_BUILT.stream().map(m -> m.substring(m.lastIndexOf('.') + 1)).toList()));
            }
        } catch (IllegalStateException e) {
            System.err.println("[mixin] The start fails. " + e.getMessage());
            System.exit(1);
        }
    }

    /** True when the agent runs (the JVM was started with -javaagent on the stand-in's agent jar). */
    public static boolean active() {
        return transformer != null;
    }

    public static List<String> configs() {
        return List.copyOf(CONFIGS);
    }

    /** Mixins listed in a config whose class is not on the class path (left out of the build). */
    public static Set<String> notBuilt() {
        return Set.copyOf(NOT_BUILT);
    }

    public static List<String> failures() {
        return List.copyOf(FAILURES);
    }

    /** Loads every mixin target now; throws when any mixin failed to apply (the start fails). */
    public static void audit() {
        if (!active()) {
            throw new IllegalStateException("Mixins are not applied: start the JVM with -javaagent on the stand-in agent jar");
        }
        try (InputStream own = MixinAgent.class.getResourceAsStream("MixinAgent.class")) {
            // Mixin selects and prepares its configs on the first class it sees.
            transformer.transformClassBytes(MixinAgent.class.getName(), MixinAgent.class.getName(), own.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        transformer.audit(MixinEnvironment.getCurrentEnvironment());
        if (!FAILURES.isEmpty()) {
            throw new IllegalStateException("Mixins failed to apply:\n  " + String.join("\n  ", FAILURES));
        }
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (name == null || redefined != null || !inScope(name)) {
            return null;
        }
        String className = name.replace('/', '.');
        try {
            byte[] out = transformer.transformClassBytes(className, className, bytes);
            return out == bytes ? null : out;
        } catch (Throwable e) {
            String failure = className + ": " + e;
            for (Throwable cause = e.getCause(); cause != null && cause != cause.getCause(); cause = cause.getCause()) {
                failure += "\n    caused by " + cause;
            }
            FAILURES.add(failure);
            if (started) {
                System.err.println("[mixin] " + failure);
            }
            return null;
        }
    }

    private static boolean inScope(String name) {
        for (String prefix : SCOPE) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** The configs of each mod (a class path root holding META-INF/mods.toml): its *.mixins.json files. */
    private static List<String> modConfigs() throws IOException {
        Set<String> found = new TreeSet<>();
        Enumeration<URL> mods = ClassLoader.getSystemResources("META-INF/mods.toml");
        while (mods.hasMoreElements()) {
            URL url = mods.nextElement();
            String root = url.toString().substring(0, url.toString().length() - "META-INF/mods.toml".length());
            if (root.startsWith("file:")) {
                String[] files = new File(URI.create(root)).list();
                for (String file : files == null ? new String[0] : files) {
                    if (file.endsWith(".mixins.json")) {
                        found.add(file);
                    }
                }
            } else if (root.startsWith("jar:file:")) {
                // A mod jar names its configs in its manifest, as Forge reads them.
                try (JarFile file = new JarFile(new File(URI.create(root.substring(4, root.length() - 2))))) {
                    String listed = file.getManifest() == null ? null : file.getManifest().getMainAttributes().getValue("MixinConfigs");
                    for (String config : listed == null ? new String[0] : listed.split(",")) {
                        found.add(config.trim());
                    }
                }
            }
        }
        return new ArrayList<>(found);
    }
}
