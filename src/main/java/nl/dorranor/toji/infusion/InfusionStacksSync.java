package nl.dorranor.toji.infusion;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import nl.dorranor.toji.network.TojiNetwork;

/**
 * Keeps the client's copy of each entity's infusion stack count up to date. The
 * server reads the current state and sends an {@link InfusionStacksPacket} to
 * everyone tracking the entity (and the entity itself).
 *
 * <p>The server-side state is read back from where the mechanisms keep it:
 * <ul>
 *   <li>Searing / Sand Erosion live in the mob effect — amplifier + 1 is the
 *       stack count;</li>
 *   <li>Abyss and Static stacks live in persistent data with a game-time
 *       deadline ({@code TojiAbyssUntil}, {@code TojiStaticUntil}) — a count
 *       without a live deadline counts as zero.</li>
 * </ul>
 * Removal or expiry of one of the tracked effects sends a clearing packet.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class InfusionStacksSync {

    /**
     * Static helpers and event handlers only.
     */
    private InfusionStacksSync() {}

    /** Whether this type has stacks at all. */
    public static boolean stacks(InfusionType type) {
        return max(type) > 0;
    }

    /**
     * Stack cap per type; 0 marks a type without stacks, which sync and tracking skip.
     */
    public static int max(InfusionType type) {
        return switch (type) {
            case NETHERITE_MONSTROSITY, ANCIENT_REMNANT -> 5;
            case THE_LEVIATHAN, SCYLLA -> 3;
            default -> 0;
        };
    }

    private static MobEffect effect(InfusionType type) {
        return switch (type) {
            case NETHERITE_MONSTROSITY -> Infusions.SEARING.get();
            case ANCIENT_REMNANT -> Infusions.SAND_EROSION.get();
            case SCYLLA -> Infusions.STATIC_CHARGE.get();
            default -> null;
        };
    }

    /** The current stack state of this type on the entity. */
    public static InfusionStacksPacket packet(LivingEntity e, InfusionType type) {
        int count = 0;
        int ticks = 0;
        // Game time, in the same units as the TojiAbyssUntil and TojiStaticUntil deadlines, so
        // their difference is ticks left.
        long now = e.m_9236_().m_46467_();
        var data = e.getPersistentData();
        switch (type) {
            case NETHERITE_MONSTROSITY, ANCIENT_REMNANT -> {
                MobEffectInstance effect = e.m_21124_(effect(type));
                if (effect != null) {
                    // Amplifier 0 is one stack. Amplifier 6 gives 7, which the clamp below cuts to
                    // 5.
                    count = effect.m_19564_() + 1;
                    ticks = effect.m_19557_();
                }
            }
            case THE_LEVIATHAN -> {
                long until = data.m_128454_("TojiAbyssUntil");
                if (now < until) {
                    count = data.m_128451_("TojiAbyssStacks");
                    ticks = (int) (until - now);
                }
            }
            case SCYLLA -> {
                long until = data.m_128454_("TojiStaticUntil");
                if (now < until) {
                    count = data.m_128451_("TojiStaticStacks");
                    ticks = (int) (until - now);
                }
            }
            default -> {}
        }
        // Clamp to the type's stack range.
        count = Math.max(0, Math.min(max(type), count));
        // A count of zero always carries zero ticks, so an expired or empty state is sent as fully
        // cleared.
        return new InfusionStacksPacket(e.m_19879_(), type.index(), count, count == 0 ? 0 : ticks);
    }

    /** Re-broadcasts the current state for one type. Server side. */
    public static void sync(LivingEntity e, InfusionType type) {
        // Only the server broadcasts. Types without stacks never send.
        if (e.m_9236_().f_46443_ || !stacks(type)) return;
        send(e, packet(e, type));
    }

    private static void send(LivingEntity e, InfusionStacksPacket packet) {
        // The hook is read once into a local, so it cannot turn null between the check and the
        // call.
        Consumer<InfusionFxRules.Sent> tapped = InfusionFxRules.tap;
        if (tapped != null)
            tapped.accept(new InfusionFxRules.Sent(
                    packet, InfusionFxRules.Audience.ALL_TRACKING_TARGET, e));
        TojiNetwork.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> e), packet);
    }

    /** Players that start tracking an entity get its active stacks. */
    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // Only server players watching a living entity get stack state.
        if (!(event.getEntity() instanceof ServerPlayer p)
                || !(event.getTarget() instanceof LivingEntity e))
            return;
        for (InfusionType type : InfusionType.values()) {
            if (!stacks(type)) continue;
            InfusionStacksPacket packet = packet(e, type);
            // A new tracker gets only live stacks, never clearing packets.
            if (packet.count() > 0)
                TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), packet);
        }
    }

    private static InfusionType byEffect(MobEffect effect) {
        if (effect == Infusions.SEARING.get()) return InfusionType.NETHERITE_MONSTROSITY;
        if (effect == Infusions.SAND_EROSION.get()) return InfusionType.ANCIENT_REMNANT;
        if (effect == Infusions.STATIC_CHARGE.get()) return InfusionType.SCYLLA;
        return null;
    }

    // LOWEST so a handler that cancels the removal runs first.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void removed(MobEffectEvent.Remove event) {
        // A cancelled removal keeps the effect, so the client keeps its stacks.
        if (event.isCanceled() || event.getEntity().m_9236_().f_46443_) return;
        InfusionType type = byEffect(event.getEffect());
        if (type != null) {
            send(event.getEntity(), new InfusionStacksPacket(
                    event.getEntity().m_19879_(), type.index(), 0, 0));
        }
    }

    /**
     * Expiry is not checked for cancellation, unlike removal.
     */
    @SubscribeEvent
    public static void expired(MobEffectEvent.Expired event) {
        // Without an effect instance there is no type to clear.
        if (event.getEffectInstance() == null || event.getEntity().m_9236_().f_46443_) return;
        InfusionType type = byEffect(event.getEffectInstance().m_19544_());
        if (type != null) {
            send(event.getEntity(), new InfusionStacksPacket(
                    event.getEntity().m_19879_(), type.index(), 0, 0));
        }
    }
}
