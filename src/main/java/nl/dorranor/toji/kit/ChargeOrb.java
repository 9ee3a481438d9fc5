/*
 * A synced orb entity that sits 2.4 blocks out along an owner's look direction and carries a
 * charge level, a colour and a pink flag. Server code calls maintain repeatedly while charging, as
 * the stick's use tick does. maintain reuses the owner's orb with the same pink flag within 12
 * blocks, or spawns a new one, then writes the colour, the clamped charge and the current game
 * time. The server tick discards the orb once its caster is missing, fails m_6084_, is in another
 * level, or has gone more than 5 ticks without a maintain call. The orb writes no save data, and
 * loading it discards it.
 */
package nl.dorranor.toji.kit;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

import nl.dorranor.toji.TojiContent;

public final class ChargeOrb extends Entity {
    private static final EntityDataAccessor<Integer> OWNER =
            SynchedEntityData.m_135353_(ChargeOrb.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> COLOR =
            SynchedEntityData.m_135353_(ChargeOrb.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> CHARGE =
            SynchedEntityData.m_135353_(ChargeOrb.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> PINK =
            SynchedEntityData.m_135353_(ChargeOrb.class, EntityDataSerializers.f_135035_);

    /**
     * Game time of the last maintain call; the server tick compares it with the current time to
     * notice that refreshing has stopped.
     */
    private long lastUpdate;
    /**
     * Assigned only by maintain when it spawns the orb, so an orb built through the constructor
     * alone keeps null here, which the server tick treats as a reason to discard it.
     */
    private LivingEntity caster;

    public ChargeOrb(EntityType<? extends ChargeOrb> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(OWNER, 0);
        // The default colour 2 is the same value the stick passes to maintain.
        this.f_19804_.m_135372_(COLOR, 2);
        this.f_19804_.m_135372_(CHARGE, 0F);
        this.f_19804_.m_135372_(PINK, false);
    }

    public float charge() {return this.f_19804_.m_135370_(CHARGE);}
    public int color() {return this.f_19804_.m_135370_(COLOR);}
    public boolean pink() {return this.f_19804_.m_135370_(PINK);}
    public int ownerId() {return this.f_19804_.m_135370_(OWNER);}
    /**
     * The radius grows linearly with charge: 0.25 at charge 0, 0.525 at 0.5 and 0.8 at 1.
     */
    public double radius() {return 0.25D + 0.55D * this.charge();}

    public static ChargeOrb maintain(LivingEntity owner, int color, float charge, boolean pink) {
        ChargeOrb orb = ((ServerLevel) owner.m_9236_()).m_6443_(
                ChargeOrb.class,
                owner.m_20191_().m_82400_(12D),
                e -> e.ownerId() == owner.m_19879_() && e.pink() == pink
        ).stream().findFirst().orElse(null);

        // A reused orb keeps its original caster and owner id. A new orb is positioned before it
        // is added, so it starts in front of the owner.
        if (orb == null) {
            orb = new ChargeOrb(TojiContent.CHARGE_ORB.get(), owner.m_9236_());
            orb.caster = owner;
            orb.f_19804_.m_135381_(OWNER, owner.m_19879_());
            orb.f_19804_.m_135381_(PINK, pink);
            orb.m_146884_(owner.m_146892_().m_82549_(owner.m_20154_().m_82490_(2.4D)));
            ((ServerLevel) owner.m_9236_()).m_7967_(orb);
        }

        orb.f_19804_.m_135381_(COLOR, color);
        // Clamping keeps the radius between 0.25 and 0.8 even if a caller passes, for example, 1.7
        // or a negative value.
        orb.f_19804_.m_135381_(CHARGE, Mth.m_14036_(charge, 0F, 1F));
        // Refreshing this timestamp is what keeps the orb alive between calls.
        orb.lastUpdate = ((ServerLevel) owner.m_9236_()).m_46467_();
        orb.m_146884_(owner.m_146892_().m_82549_(owner.m_20154_().m_82490_(2.4D)));
        return orb;
    }

    /**
     * Searches a wider 16-block box than maintain's 12 and discards every matching orb, not just
     * the first.
     */
    public static void remove(LivingEntity owner, boolean pink) {
        ((ServerLevel) owner.m_9236_()).m_6443_(
                ChargeOrb.class,
                owner.m_20191_().m_82400_(16D),
                e -> e.ownerId() == owner.m_19879_() && e.pink() == pink
        ).forEach(Entity::m_146870_);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            // This branch has no caster reference, so it resolves the owner from the synced id and
            // leaves the orb where it is if no entity has that id.
            Entity owner = this.m_9236_().m_6815_(this.ownerId());
            if (owner != null) this.m_146884_(owner.m_146892_().m_82549_(owner.m_20154_().m_82490_(2.4D)));
            return;
        }
        // For example, an orb last maintained at time 100 survives through time 105 and is
        // discarded at 106.
        if (this.caster == null || !this.caster.m_6084_() || this.caster.m_9236_() != this.m_9236_()
                || this.m_9236_().m_46467_() - this.lastUpdate > 5L) {
            this.m_146870_();
            return;
        }
        this.m_146884_(this.caster.m_146892_().m_82549_(this.caster.m_20154_().m_82490_(2.4D)));
    }

    /**
     * Nothing is saved, and loading discards the orb, so orbs never survive a save and reload.
     */
    @Override protected void m_7380_(CompoundTag tag) {}
    @Override protected void m_7378_(CompoundTag tag) { this.m_146870_(); }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
