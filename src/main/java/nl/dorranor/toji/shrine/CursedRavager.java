/*
 * Boss ravager for the shrine trials. It owns a red progress boss bar and sets the bar's progress
 * each server tick from m_21223_() / m_21233_(). Two player callbacks add the player to the bar
 * and remove them from it. It drops one Binding Vow on top of its normal loot, and its tick, melee
 * and ally handling go through TrialCurse like the other trial mobs.
 */
package nl.dorranor.toji.shrine;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.level.Level;

import nl.dorranor.toji.TojiContent;

/**
 * The trial's boss. Armoured, hits hard, shows a boss bar to nearby players
 * and drops the Binding Vow.
 */
public final class CursedRavager extends Ravager implements CursedTrialMob {

    /**
     * Each ravager creates its own bar; the title is a literal string, not a translation key.
     */
    private final ServerBossEvent bar = new ServerBossEvent(
            Component.m_237113_("Cursed Ravager"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);

    public CursedRavager(EntityType<? extends Ravager> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        // Overrides three values on the vanilla ravager base: 200, 18.0 and 8.0.
        return Ravager.m_33371_().m_22268_(Attributes.f_22276_, 200).m_22268_(Attributes.f_22281_, 18.0D)
                .m_22268_(Attributes.f_22284_, 8.0D);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        TrialCurse.tick(this);
        if (m_9236_().f_46443_) {
            return;
        }
        // Only the server reaches this line, and the ratio is rewritten every tick; for example,
        // 100 / 200 sets progress to 0.5.
        bar.m_142711_(m_21223_() / m_21233_());
    }

    @Override
    public boolean m_7327_(Entity target) {
        return TrialCurse.bite(this, target, super.m_7327_(target));
    }

    @Override
    public boolean m_7307_(Entity other) {
        return TrialCurse.allied(this, other) || super.m_7307_(other);
    }

    // Trial mobs never despawn.
    public void m_6043_() {}

    @Override
    public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        // Pairs with the removal in m_6452_, so the bar's audience follows these two callbacks.
        bar.m_6543_(player);
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        bar.m_6539_(player);
    }

    @Override
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
        super.m_7472_(source, looting, recentlyHit);
        // This extra drop comes after the vanilla drops and does not depend on looting or
        // recentlyHit.
        m_19998_(TojiContent.BINDING_VOW.get());
    }
}
