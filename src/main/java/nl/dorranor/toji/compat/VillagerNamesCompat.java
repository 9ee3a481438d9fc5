/*
 * Gives a JujutsuSorcerer a random name from the Villager Names mod when that mod is loaded and
 * its option for naming modded villagers is on. On first use, the API is found by reflection
 * across four candidate package roots. If no root provides both the Names method and the config
 * field, name() returns false from then on.
 */
package nl.dorranor.toji.compat;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.ModList;

import nl.dorranor.toji.village.JujutsuSorcerer;
import nl.dorranor.toji.village.SorcererHead;

/** Names sorcerers through Villager Names' own API, looked up by reflection. */
public final class VillagerNamesCompat {
    /**
     * Set before the search starts, so a failed lookup is never retried.
     */
    private static boolean resolved;
    private static Method randomName;
    private static Field moddedEnabled;

    private static void resolve() {
        if (resolved) return;
        resolved = true;
        String[] packages = {"com.serilum.villagernames_common_forge", "com.natamus.villagernames_common_forge",
                "com.serilum.villagernames", "com.natamus.villagernames"};
        // Roots are tried in order, and the first one that provides both members wins. A partial
        // match can leave randomName set while moddedEnabled stays null; the null check in name()
        // still rejects that state.
        for (String pkg : packages) try {
            randomName = Class.forName(pkg + ".util.Names").getMethod("getRandomName");
            moddedEnabled = Class.forName(pkg + ".config.ConfigHandler").getField("nameModdedVillagers");
            return;
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
        LogUtils.getLogger().warn("Villager Names is present but its naming API was not found; "
                + "existing sorcerer names are preserved.");
    }

    /** Returns true only when a name was newly applied. */
    public static boolean name(JujutsuSorcerer mob) {
        // Skips the client side, SorcererHead, mobs that already carry a name, and the case where
        // the mod is absent.
        if (mob.m_9236_().f_46443_ || mob instanceof SorcererHead || mob.m_8077_()
                || !ModList.get().isLoaded("villagernames")) return false;
        resolve();
        if (randomName == null || moddedEnabled == null) return false;
        try {
            // Both members are static, so they are read with a null receiver. A false config value
            // or a blank or non-String result leaves the mob unnamed.
            if (!moddedEnabled.getBoolean(null)) return false;
            Object value = randomName.invoke(null);
            if (!(value instanceof String name) || name.isBlank()) return false;
            mob.m_6593_(Component.m_237113_(name));
            mob.m_20049_("villagernames.named");
            return true;
        } catch (ReflectiveOperationException | LinkageError error) {
            // Stop using the API after a failure; resolve() does not look it up again.
            randomName = null;
            LogUtils.getLogger().warn("Could not assign a sorcerer name through Villager Names.", error);
            return false;
        }
    }

    private VillagerNamesCompat() { }
}
