// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.NewRegistryEvent;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Loads the mods on the class path: scans the class files of every root holding
 * META-INF/mods.toml for @Mod and @Mod.EventBusSubscriber (reading the class files, without
 * loading them), constructs each @Mod class with its own mod bus current, then registers its
 * subscribers on the bus and side they name.
 */
public final class ModLoader {
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    private static final Map<String, FMLJavaModLoadingContext> MODS = new LinkedHashMap<>();
    private static final List<Object> INSTANCES = new ArrayList<>();
    /** Class annotation descriptor → the scanned classes that carry it (Forge's scan data, which other mods query). */
    private static final Map<String, List<String>> ANNOTATED = new LinkedHashMap<>();

    private ModLoader() {
    }

    /** A class file's @Mod id (or null) and its subscriber annotation values (or null). */
    private record Scanned(String className, String modId, Subscriber subscriber) {
    }

    private record Subscriber(String modId, List<Dist> dists, Mod.EventBusSubscriber.Bus bus) {
    }

    public static synchronized void loadMods(ClassLoader loader) {
        if (!MODS.isEmpty()) throw new IllegalStateException("Mods are loaded already");
        ForgeRegistries.ITEMS.getClass(); // the vanilla registries first, in their order
        FMLJavaModLoadingContext forge = context("forge");
        ForgeMod.register(forge.getModEventBus());
        List<Scanned> scanned = new ArrayList<>();
        for (Path root : modRoots(loader)) scanned.addAll(scan(root));
        for (Scanned s : scanned) {
            if (s.modId == null) continue;
            FMLJavaModLoadingContext context = context(s.modId);
            try {
                INSTANCES.add(Class.forName(s.className, true, loader).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot construct mod " + s.modId + " (" + s.className + ")", e);
            }
            for (Scanned sub : scanned) {
                if (sub.subscriber == null || !sub.subscriber.dists.contains(FMLEnvironment.dist)) continue;
                String target = sub.subscriber.modId.isEmpty() ? s.modId : sub.subscriber.modId;
                if (!target.equals(s.modId)) continue;
                IEventBus bus = sub.subscriber.bus == Mod.EventBusSubscriber.Bus.MOD ? context.getModEventBus() : MinecraftForge.EVENT_BUS;
                try {
                    bus.register(Class.forName(sub.className, true, loader));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // Common and client configs load at start; server configs load with each world.
        ModConfig.loadAll(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
        if (FMLEnvironment.dist.isClient()) ModConfig.loadAll(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
    }

    /** The scanned classes with that class annotation, e.g. "Lsnownee/jade/api/WailaPlugin;". */
    public static List<String> annotated(String descriptor) {
        return ANNOTATED.getOrDefault(descriptor, List.of());
    }

    public static List<Object> getModInstances() {
        return Collections.unmodifiableList(INSTANCES);
    }

    /** Posts a mod-bus event to every mod, each with its own context current; enqueued work runs after. */
    public static void postModEvent(Event event) {
        // Forge hands parallel setup events to the mods on worker threads; this stub posts the
        // event to each mod in turn on the calling thread, in load order, then runs all the work
        // the listeners enqueued in one pass.
        for (FMLJavaModLoadingContext context : MODS.values()) {
            FMLJavaModLoadingContext.set(context);
            context.getModEventBus().post(event);
        }
        if (event instanceof ParallelDispatchEvent parallel) parallel.runEnqueuedWork();
    }

    /** New registries first, then one RegisterEvent per registry, in the order they were made. */
    public static void fireRegistryEvents() {
        postModEvent(new NewRegistryEvent());
        for (ForgeRegistry<?> registry : List.copyOf(ForgeRegistry.all())) {
            postModEvent(new RegisterEvent(registry.getRegistryKey()));
        }
    }

    private static FMLJavaModLoadingContext context(String modId) {
        FMLJavaModLoadingContext context = MODS.computeIfAbsent(modId, FMLJavaModLoadingContext::new);
        FMLJavaModLoadingContext.set(context);
        ModList.get().add(modId);
        return context;
    }

    private static List<Path> modRoots(ClassLoader loader) {
        List<Path> roots = new ArrayList<>();
        try {
            Enumeration<URL> tomls = loader.getResources("META-INF/mods.toml");
            while (tomls.hasMoreElements()) {
                URL url = tomls.nextElement();
                if (url.getProtocol().equals("jar")) {
                    String jar = url.getPath().substring("file:".length(), url.getPath().indexOf("!/"));
                    FileSystem fs = FileSystems.newFileSystem(Paths.get(jar), (ClassLoader) null);
                    roots.add(fs.getPath("/"));
                } else {
                    roots.add(Paths.get(url.toURI()).getParent().getParent());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return roots;
    }

    private static List<Scanned> scan(Path root) {
        List<Scanned> out = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                try (InputStream in = Files.newInputStream(file)) {
                    Scanned s = read(new ClassReader(in));
                    if (s != null) out.add(s);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    private static Scanned read(ClassReader reader) {
        String[] modId = new String[1];
        Object[] sub = new Object[3];
        List<Dist> dists = new ArrayList<>();
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                ANNOTATED.computeIfAbsent(descriptor, d -> new ArrayList<>()).add(reader.getClassName().replace('/', '.'));
                if (descriptor.equals(MOD)) {
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            if (name.equals("value")) modId[0] = (String) value;
                        }
                    };
                }
                if (!descriptor.equals(SUBSCRIBER)) return null;
                sub[0] = "";
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String name, Object value) {
                        if (name.equals("modid")) sub[0] = value;
                    }

                    @Override
                    public void visitEnum(String name, String desc, String value) {
                        if (name.equals("bus")) sub[1] = Mod.EventBusSubscriber.Bus.valueOf(value);
                    }

                    @Override
                    public AnnotationVisitor visitArray(String name) {
                        sub[2] = name;
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visitEnum(String n, String desc, String value) {
                                dists.add(Dist.valueOf(value));
                            }
                        };
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        if (modId[0] == null && sub[0] == null) return null;
        Subscriber subscriber = null;
        if (sub[0] != null) {
            Mod.EventBusSubscriber.Bus bus = sub[1] == null ? Mod.EventBusSubscriber.Bus.FORGE : (Mod.EventBusSubscriber.Bus) sub[1];
            subscriber = new Subscriber((String) sub[0], sub[2] == null ? List.of(Dist.values()) : dists, bus);
        }
        return new Scanned(reader.getClassName().replace('/', '.'), modId[0], subscriber);
    }
}
