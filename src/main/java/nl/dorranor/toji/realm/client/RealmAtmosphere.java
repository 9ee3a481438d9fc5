package nl.dorranor.toji.realm.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.network.RealmEnvironmentPacket;

/**
 * Client side of the per-realm atmospheric tint. The tint is blended into the fog color,
 * which pushes the whole horizon toward the palette - the biome keeps its identity
 * underneath. "biome" touches nothing, outside the overridden dimension the true fog is
 * used, and logging out clears the override.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT)
public final class RealmAtmosphere {

    /** null dimension = no override. */
    private static ResourceLocation dimension;
    /**
     * "biome" means no tint. It matches the switch default below and is the value logout restores.
     */
    private static String glow = "biome";

    private RealmAtmosphere() {}

    /**
     * Both fields are replaced together. A packet with a null dimension switches the override off.
     */
    public static void set(RealmEnvironmentPacket state) {
        dimension = state.dimension();
        glow = state.glow();
    }

    /** {@code original} blended toward the realm's glow color, or unchanged when it doesn't tint. */
    public static Vec3 tint(Vec3 original) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level loaded, or a level outside the overridden dimension, the real fog passes
        // through untouched.
        if (level == null || dimension == null
                || !dimension.equals(level.dimension().location())) {
            return original;
        }
        Vec3 target = switch (glow) {
            case "warm" -> new Vec3(0.92, 0.59, 0.27);
            case "rose" -> new Vec3(0.85, 0.38, 0.65);
            case "aurora" -> new Vec3(0.27, 0.80, 0.68);
            case "twilight" -> new Vec3(0.38, 0.30, 0.73);
            // Any glow name not listed here, "biome" included, yields null and leaves the fog
            // unchanged.
            default -> null;
        };
        // Moves 28% of the way to the palette. For example, a red of 0.50 toward warm 0.92 gives
        // 0.50 + 0.28 × 0.42 ≈ 0.62.
        return target == null ? original : original.lerp(target, 0.28);
    }

    @SubscribeEvent
    public static void fog(ViewportEvent.ComputeFogColor event) {
        Vec3 rgb = tint(new Vec3(event.getRed(), event.getGreen(), event.getBlue()));
        event.setRed((float) rgb.x);
        event.setGreen((float) rgb.y);
        event.setBlue((float) rgb.z);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        dimension = null;
        glow = "biome";
    }
}
