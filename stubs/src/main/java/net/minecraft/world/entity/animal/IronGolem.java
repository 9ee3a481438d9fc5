// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.animal;

import java.util.UUID;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.level.Level;

public class IronGolem extends AbstractGolem implements NeutralMob {
    private int angerTime;
    private UUID angerTarget;

    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
    }

    @Override
    public int m_6784_() {
        return angerTime;
    }

    @Override
    public void m_7870_(int time) {
        this.angerTime = time;
    }

    @Override
    public UUID m_6120_() {
        return angerTarget;
    }

    @Override
    public void m_6925_(UUID target) {
        this.angerTarget = target;
    }
}
