/*
 * Keeps a boolean hat flag in the innkeeper's synced entity data, registered as false and read
 * through witchHat. On the server it is recomputed from PersonalQuests.apprentice now and then.
 */
package nl.dorranor.toji.guild;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * An innkeeper with a synced witch's hat, worn while {@link PersonalQuests#apprentice} says so.
 * The server re-checks this every 100 ticks.
 */
public final class Barmaid extends Innkeeper {

    private static final EntityDataAccessor<Boolean> WITCH_HAT = SynchedEntityData.m_135353_(Barmaid.class, EntityDataSerializers.f_135035_);

    public Barmaid(EntityType<? extends Barmaid> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(WITCH_HAT, false);
    }

    public boolean witchHat() {
        return this.f_19804_.m_135370_(WITCH_HAT);
    }

    void refreshHat() {
        this.f_19804_.m_135381_(WITCH_HAT, PersonalQuests.apprentice(this));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Two conditions must hold: the level flag f_46443_ must be false, and the counter
        // f_19797_ must leave remainder 7 modulo 100. So refreshHat runs at counts 7, 107, 207 and
        // so on, not on every call.
        if (!this.m_9236_().f_46443_ && this.f_19797_ % 100 == 7) {
            this.refreshHat();
        }
    }
}
