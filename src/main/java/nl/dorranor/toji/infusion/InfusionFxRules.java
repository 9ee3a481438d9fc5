package nl.dorranor.toji.infusion;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.network.TojiNetwork;

/**
 * The routing decision for infusion FX packets, separated from the networking so it can be checked
 * without a client.
 *
 * <p>{@link #tap}, when set, receives every send before it goes out.
 */
public final class InfusionFxRules {
    /** {@code volatile}: the server thread sends, another thread may read. */
    public static volatile Consumer<Sent> tap;

    /**
     * Only OTHERS_TRACKING_ATTACKER leaves out the source entity itself. The other two also reach
     * the source.
     */
    public enum Audience { OTHERS_TRACKING_ATTACKER, ALL_TRACKING_SPEAR, ALL_TRACKING_TARGET }

    public record Sent(Object packet, Audience audience, Entity source) {}

    private InfusionFxRules() {}

    public static InfusionFxPacket.Kind meleeKind(ItemStack weapon) {
        // The inverted spear thrusts; every other weapon slashes.
        return weapon.m_150930_(TojiContent.INVERTED_SPEAR.get())
                ? InfusionFxPacket.Kind.THRUST
                : InfusionFxPacket.Kind.SLASH;
    }

    /** Whether the attacker receives the packet as well. */
    public static boolean reachesAttacker(Audience audience) {
        return audience != Audience.OTHERS_TRACKING_ATTACKER;
    }

    /** Melee goes to others tracking the attacker; a thrown hit to everyone tracking the spear, or the target. */
    public static Audience audience(boolean thrown, Entity spear) {
        if (!thrown) {
            return Audience.OTHERS_TRACKING_ATTACKER;
        }
        // A thrown hit with no spear entity falls back to players tracking the target.
        return spear != null ? Audience.ALL_TRACKING_SPEAR : Audience.ALL_TRACKING_TARGET;
    }

    /**
     * The point the effect is anchored to: the source position clamped into the victim's bounding box,
     * then nudged slightly towards the box centre.
     */
    public static Vec3 hitPoint(LivingEntity victim, Vec3 from) {
        // Example: box y from 0 to 2, source y 1.62. That gives 1.47, inside the range 0.5 to 1.8,
        // so it is kept.
        var box = victim.m_20191_();
        Vec3 point = new Vec3(
                Mth.m_14008_(from.f_82479_, box.f_82288_, box.f_82291_),
                // Slightly below the source height, kept between a quarter of the height and just below the top.
                Mth.m_14008_(from.f_82480_ - 0.15, box.f_82289_ + box.m_82376_() * 0.25, box.f_82292_ - box.m_82376_() * 0.1),
                Mth.m_14008_(from.f_82481_, box.f_82290_, box.f_82293_));
        Vec3 inward = box.m_82399_().m_82546_(point);
        // Push slightly inward so the point is not exactly on the surface.
        return inward.m_82556_() < 1.0E-6 ? point : point.m_82549_(inward.m_82541_().m_82490_(0.08));
    }

    /** Builds and sends the FX packet for one hit. */
    static void hit(ServerPlayer attacker, LivingEntity victim, ItemStack weapon, InfusionType type,
                    boolean thrown, Entity spear) {
        // The soul variant applies only to IGNIS while the attacker has SOUL_PHASE.
        boolean soul = type == InfusionType.IGNIS && attacker.m_21023_(Infusions.SOUL_PHASE.get());
        // One seed per hit, sent to every receiver so all clients draw identical randomised
        // effects.
        long seed = attacker.m_217043_().m_188505_();
        Audience audience = audience(thrown, spear);
        if (thrown) {
            // Impact from the spear's position, or from the attacker's eye when there is no spear.
            Vec3 from = spear != null ? spear.m_20182_() : attacker.m_146892_();
            send(new Sent(new InfusionFxPacket(InfusionFxPacket.Kind.IMPACT, attacker.m_19879_(),
                    hitPoint(victim, from), type.index(), soul, seed), audience,
                    spear != null ? spear : victim));
        } else {
            send(new Sent(new InfusionFxPacket(meleeKind(weapon), attacker.m_19879_(),
                    hitPoint(victim, attacker.m_146892_()), type.index(), soul, seed), audience, attacker));
        }
    }

    static void send(Sent sent) {
        // Read once into a local so a concurrent reset cannot null it between the check and the
        // call.
        Consumer<Sent> tapped = tap;
        // The tap sees each send before it goes out and does not stop it.
        if (tapped != null) {
            tapped.accept(sent);
        }
        Entity source = sent.source();
        PacketDistributor.PacketTarget target = sent.audience() == Audience.OTHERS_TRACKING_ATTACKER
                ? PacketDistributor.TRACKING_ENTITY.with(() -> source)
                : PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> source);
        TojiNetwork.CHANNEL.send(target, sent.packet());
    }
}
