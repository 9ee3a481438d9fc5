/*
 * Keeps clients up to date on the soul damage effect of living entities by sending
 * SoulDamagePacket over TojiNetwork.CHANNEL. The packet builder reads the entity's current effect
 * instance and fills in zeros when there is none. sync sends that state to the entity and everyone
 * tracking it, and a player who starts tracking a living entity gets its current state. When the
 * effect is removed or expires, an explicit all-zero packet is sent instead of reading the entity.
 */
package nl.dorranor.toji.kit;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.network.SoulDamagePacket;
import nl.dorranor.toji.network.TojiNetwork;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class SoulDamageSync {
    /**
     * Both numeric fields are 0 when the entity has no soul damage instance. With an instance, the
     * second field is the instance value plus 1, so a stored 0 is sent as 1 and stays distinct
     * from the absent case.
     */
    private static SoulDamagePacket packet(LivingEntity entity) {
        MobEffectInstance instance = entity.m_21124_(TojiContent.SOUL_DAMAGE.get());
        return new SoulDamagePacket(entity.m_19879_(), instance == null ? 0 : instance.m_19564_() + 1, instance == null ? 0 : instance.m_19557_());
    }

    public static void sync(LivingEntity entity) {
        // Client-side levels are skipped, so packets only leave from the server.
        if (!entity.m_9236_().f_46443_) {
            TojiNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), packet(entity));
        }
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer player && event.getTarget() instanceof LivingEntity living) {
            TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet(living));
        }
    }

    /**
     * Runs at the lowest priority and checks isCanceled, so a removal that another handler vetoed
     * does not clear the client's state.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void removed(MobEffectEvent.Remove event) {
        if (event.getEffect() == TojiContent.SOUL_DAMAGE.get() && !event.isCanceled() && !event.getEntity().m_9236_().f_46443_) {
            clear(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void expired(MobEffectEvent.Expired event) {
        if (event.getEffectInstance() != null && event.getEffectInstance().m_19544_() == TojiContent.SOUL_DAMAGE.get() && !event.getEntity().m_9236_().f_46443_) {
            clear(event.getEntity());
        }
    }

    private static void clear(LivingEntity entity) {
        TojiNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), new SoulDamagePacket(entity.m_19879_(), 0, 0));
    }
}
