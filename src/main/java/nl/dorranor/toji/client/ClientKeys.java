/*
 * Declares the mod's keybindings in one controls category and registers them on the mod event bus.
 * Each binding has a translation key and a GLFW default key. Every binding except GOJO_CYCLE uses
 * the IN_GAME conflict context; GOJO_CYCLE uses UNIVERSAL, so it is not limited to in-game input.
 */
package nl.dorranor.toji.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * Client keybindings.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ClientKeys {
    /**
     * V is shared: ClientEvents routes it to Girl, Meidenlife or plain propulsion depending on the
     * origin and ability state.
     */
    public static final KeyMapping PROPULSION = new KeyMapping(
            "key.tojisurvival.propulsion", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, "key.categories.tojisurvival");

    public static final KeyMapping GOJO_CYCLE = new KeyMapping(
            "key.tojisurvival.gojo_cycle", KeyConflictContext.UNIVERSAL,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R, "key.categories.tojisurvival");

    /** Girl shout. */
    public static final KeyMapping GIRL_SHOUT = new KeyMapping(
            "key.tojisurvival.girl_shout", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, "key.categories.tojisurvival");

    /** Opens the power menu. */
    public static final KeyMapping POWERS = new KeyMapping(
            "key.tojisurvival.powers", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_O, "key.categories.tojisurvival");

    /**
     * J opens CursedWheelScreen only while CursedClient.active() is true.
     */
    public static final KeyMapping CURSED_MENU = new KeyMapping(
            "key.tojisurvival.cursed_menu", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_J, "key.categories.tojisurvival");

    /**
     * K is the second key named in CursedHud's "[J / K]" title.
     */
    public static final KeyMapping CURSED_CAST = new KeyMapping(
            "key.tojisurvival.cursed_cast", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_K, "key.categories.tojisurvival");

    /**
     * A mapping is only registered with Forge if it is passed to event.register here, so a new key
     * field also needs a line in this method.
     */
    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(CURSED_MENU);
        event.register(CURSED_CAST);
        event.register(PROPULSION);
        event.register(POWERS);
        event.register(GOJO_CYCLE);
        event.register(GIRL_SHOUT);
    }
}
