/*
 * A projectile type whose instances never last. create() sends new shots to MimicCopies.fire with
 * a fallback for the kind, and any instance that exists runs the superclass tick once and is then
 * removed on the server.
 */
package nl.dorranor.toji.compat;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

import nl.dorranor.toji.abilities.gojo.MimicCopies;

/** Deprecated counter projectile; removes itself on the server and hands new shots to MimicCopies. */
@Deprecated
public final class MimicCounterProjectile extends Projectile {
    public MimicCounterProjectile(EntityType<? extends MimicCounterProjectile> type, Level level) {
        super(type, level);
    }

    /**
     * Never constructs this entity; the shot comes entirely from MimicCopies.
     */
    public static void create(LivingEntity cube, LivingEntity target, String kind) {
        MimicCopies.fire(cube, target, MimicCopies.fallback(kind));
    }

    @Override protected void m_8097_() { }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_9236_().f_46443_) m_146870_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Forge spawn packet that lets clients create the entity.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
