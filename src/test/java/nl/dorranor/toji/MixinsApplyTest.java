/*
 * Checks that the mod's mixins really land in their target classes in this JVM, and that a strict
 * config whose injection finds no target stops the start. The first test lists each config
 * MixinAgent reports, joins the config's package with each entry, reads the built mixin class with
 * ASM to get its @Mixin targets, loads each target, and looks for the mixin as an implemented
 * interface or as a @MixinMerged method. The second test starts a child JVM with the same agent on
 * a strict config and expects it to exit with 1 before main prints anything.
 */
package nl.dorranor.toji;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;
import standin.mixin.MixinAgent;

/** The stand-in host applies the mod's mixins for real, from the mod's own Mixin configs. */
class MixinsApplyTest {

    @Test
    void everyBuiltMixinIsAppliedToItsTargets() throws Exception {
        MixinAgent.audit(); // the agent has loaded every target at the start; throws when any mixin failed
        List<String> applied = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        List<String> notBuilt = new ArrayList<>();
        for (String config : MixinAgent.configs()) {
            // Each config is a JSON file on the class path; resource fails the test with the file
            // name when it is absent.
            JsonObject json = JsonParser.parseReader(new InputStreamReader(resource(config), StandardCharsets.UTF_8)).getAsJsonObject();
            String pkg = json.get("package").getAsString();
            List<JsonElement> entries = new ArrayList<>();
            // Entries from both lists are checked alike; a config without one of the lists just
            // contributes nothing for it.
            for (String side : new String[] {"mixins", "client"}) {
                if (json.has(side)) {
                    json.getAsJsonArray(side).forEach(entries::add);
                }
            }
            for (JsonElement entry : entries) {
                // Entries are relative to the config's package. For instance, package
                // nl.dorranor.toji.village with entry mixin.VillageGenerationPriorityMixin gives
                // the resource
                // nl/dorranor/toji/village/mixin/VillageGenerationPriorityMixin.class.
                String mixin = pkg + "." + entry.getAsString();
                InputStream bytes = ClassLoader.getSystemResourceAsStream(mixin.replace('.', '/') + ".class");
                // A listed mixin without a class file counts as not built rather than as a
                // failure; the last assertion ties that count to MixinAgent.notBuilt.
                if (bytes == null) {
                    notBuilt.add(mixin);
                    continue;
                }
                ClassNode node = new ClassNode();
                // SKIP_CODE drops method bodies but keeps the class annotations, which is all that
                // targets and has read.
                new ClassReader(bytes.readAllBytes()).accept(node, ClassReader.SKIP_CODE);
                for (String target : targets(node)) {
                    Class<?> type;
                    try {
                        // initialize false loads the target without running its static
                        // initializer.
                        type = Class.forName(target, false, ClassLoader.getSystemClassLoader());
                    } catch (ClassNotFoundException e) {
                        // Only a mixin marked @Pseudo may name a class that is absent; for any
                        // other the assertion fails with the mixin and the target named.
                        assertTrue(has(node, "Lorg/spongepowered/asm/mixin/Pseudo;"), mixin + ": target " + target + " is missing");
                        continue; // @Pseudo: the other mod is not installed
                    }
                    (appliedTo(type, mixin) ? applied : missing).add(mixin + " -> " + target);
                }
            }
        }
        System.out.println("Mixins applied: " + applied.size() + "; listed but not built yet: " + notBuilt);
        // Comparing against an empty list makes a failure print every unapplied pair at once, each
        // as "mixin -> target".
        assertEquals(List.of(), missing, "mixins not applied");
        // Keeps the test from passing when no listed mixin was built or checked at all.
        assertNotEquals(0, applied.size(), "no mixin was applied");
        assertEquals(notBuilt.size(), MixinAgent.notBuilt().size());
    }

    /** The strict config fails the start when an injection finds no target. */
    @Test
    void aMissingTargetFailsTheStart() throws Exception {
        // The child JVM gets this JVM's own -javaagent argument with the strict config appended as
        // the agent's option; orElseThrow fails the test when this JVM runs without an agent.
        String agent = ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .filter(a -> a.startsWith("-javaagent:")).findFirst().orElseThrow();
        Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                agent + "=standin-strict-check.mixins.json", "-cp", System.getProperty("java.class.path"),
                MixinsApplyTest.class.getName()).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child cannot stall on a full pipe;
        // redirectErrorStream puts its error text into the same string.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        // Exit value 1, together with both the injection name and its missing method in the
        // output, shows that the start failed on that injection and not for some other reason; a
        // successful start would print main's line instead.
        assertEquals(1, process.exitValue(), output);
        assertTrue(output.contains("toji$noTarget") && output.contains("noSuchMethod"), output);
    }

    /** The child JVM above would run this if its start did not fail. */
    public static void main(String[] args) {
        System.out.println("started");
    }

    private static InputStream resource(String name) {
        InputStream in = ClassLoader.getSystemResourceAsStream(name);
        assertTrue(in != null, name);
        return in;
    }

    private static boolean appliedTo(Class<?> type, String mixin) {
        // An accessor or invoker mixin is itself an interface that the target ends up
        // implementing, so finding it among the interfaces proves it applied.
        if (Arrays.stream(type.getInterfaces()).anyMatch(i -> i.getName().equals(mixin))) {
            return true;
        }
        for (Method method : type.getDeclaredMethods()) {
            // Methods that Mixin merges into a target carry @MixinMerged with the name of their
            // source mixin.
            MixinMerged merged = method.getAnnotation(MixinMerged.class);
            if (merged != null && merged.mixin().equals(mixin)) {
                return true;
            }
        }
        return false;
    }

    private static boolean has(ClassNode node, String desc) {
        // @Mixin and @Pseudo are kept with class retention, so ASM lists them among
        // invisibleAnnotations; null there means the class has none.
        return node.invisibleAnnotations != null && node.invisibleAnnotations.stream().anyMatch(a -> a.desc.equals(desc));
    }

    @SuppressWarnings("unchecked")
    private static List<String> targets(ClassNode node) {
        List<String> targets = new ArrayList<>();
        for (AnnotationNode annotation : node.invisibleAnnotations) {
            if (annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;") && annotation.values != null) {
                // ASM keeps annotation values as one flat list alternating name and value, so
                // index i holds a name such as "value" or "targets" and i + 1 its list. value
                // entries are ASM Types and targets entries are slash-form strings; both end as
                // dotted names, e.g. the Type for WorldGenRegion gives
                // net.minecraft.server.level.WorldGenRegion.
                for (int i = 0; i < annotation.values.size(); i += 2) {
                    if (!List.of("value", "targets").contains(annotation.values.get(i))) {
                        continue;
                    }
                    for (Object value : (List<Object>) annotation.values.get(i + 1)) {
                        targets.add(value instanceof Type type ? type.getClassName() : ((String) value).replace('/', '.'));
                    }
                }
            }
        }
        return targets;
    }
}
