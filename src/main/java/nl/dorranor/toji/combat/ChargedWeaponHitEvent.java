package nl.dorranor.toji.combat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

/** Charged weapon hit on a living target. The weapon is a copy of the main-hand stack at hit time. */
public final class ChargedWeaponHitEvent extends Event {
    public final ServerPlayer player;
    public final LivingEntity target;
    public final ItemStack weapon;

    public ChargedWeaponHitEvent(ServerPlayer player, LivingEntity target) {
        this.player = player;
        this.target = target;
        // Copied so listeners see the stack as it was at the hit, even if the main-hand stack
        // later changes or is used up.
        this.weapon = player.m_21205_().m_41777_();
    }
}
