/*
 * Supplies the client-side factories for each of the mod's particle types when
 * RegisterParticleProvidersEvent fires on the mod bus, on the client only. Each type from
 * TojiContent is paired with a provider that receives the type's sprite set. One provider class
 * serves two types and is told which one it is by a boolean.
 */
package nl.dorranor.toji.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.abilities.dashattack.client.DashImpactParticle;
import nl.dorranor.toji.abilities.grapple.client.GrappleFlashParticle;
import nl.dorranor.toji.abilities.grapple.client.GrappleSlashParticle;
import nl.dorranor.toji.abilities.groundslam.client.GroundShockwaveParticle;
import nl.dorranor.toji.client.particles.BlackFlashSmokeParticle;
import nl.dorranor.toji.client.particles.EvilSonicBoomParticle;
import nl.dorranor.toji.client.particles.GrappleStreakParticle;
import nl.dorranor.toji.client.particles.IsaExplosionParticle;
import nl.dorranor.toji.client.particles.PinkSonicBoomParticle;
import nl.dorranor.toji.client.particles.PurpleSteamParticle;
import nl.dorranor.toji.client.particles.VoidMoteParticle;
import nl.dorranor.toji.client.particles.WaterFootstepParticle;

/**
 * Dist.CLIENT keeps this class from being subscribed on a dedicated server. Bus.MOD is needed
 * because this event is posted on the mod event bus.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ParticleRegistration {
    @SubscribeEvent
    public static void register(RegisterParticleProvidersEvent e) {
        e.registerSpriteSet(TojiContent.ISA_EXPLOSION.get(), IsaExplosionParticle.Provider::new);
        e.registerSpriteSet(TojiContent.VOID_MOTE.get(), VoidMoteParticle.Provider::new);
        e.registerSpriteSet(TojiContent.GIRL_SHOUT.get(), PinkSonicBoomParticle.Provider::new);
        // The red and black shout types share EvilSonicBoomParticle.Provider. The flag is true for
        // the red type and false for the black type.
        e.registerSpriteSet(TojiContent.EVIL_SHOUT_RED.get(), s -> new EvilSonicBoomParticle.Provider(s, true));
        e.registerSpriteSet(TojiContent.EVIL_SHOUT_BLACK.get(), s -> new EvilSonicBoomParticle.Provider(s, false));
        e.registerSpriteSet(TojiContent.PURPLE_STEAM.get(), PurpleSteamParticle.Provider::new);
        e.registerSpriteSet(TojiContent.BLACK_FLASH_SMOKE.get(), BlackFlashSmokeParticle.Provider::new);
        e.registerSpriteSet(TojiContent.GROUND_SHOCKWAVE.get(), GroundShockwaveParticle.Provider::new);
        e.registerSpriteSet(TojiContent.DASH_IMPACT.get(), DashImpactParticle.Provider::new);
        e.registerSpriteSet(TojiContent.GRAPPLE_FLASH.get(), GrappleFlashParticle.Provider::new);
        e.registerSpriteSet(TojiContent.GRAPPLE_SLASH.get(), GrappleSlashParticle.Provider::new);
        e.registerSpriteSet(TojiContent.GRAPPLE_STREAK.get(), GrappleStreakParticle.Provider::new);
        e.registerSpriteSet(TojiContent.WATER_FOOTSTEP.get(), WaterFootstepParticle.Provider::new);
    }
}
