/*
 * Records whether a player's attack is fully charged. begin pushes a scope with readiness computed
 * at that moment, the charged checks read the top scope, and end pops it, so begin and end must be
 * paired on the same thread. Projectiles hit after the scope is gone, so snapshot stores their own
 * flag in persistent data. guarded selects which items get charged-attack treatment.
 */
package nl.dorranor.toji.combat;

import java.util.ArrayDeque;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import nl.dorranor.toji.combat.mixin.AttackTickerAccessor;

/** Fully charged weapon attack state, tracked per thread as a stack of attack scopes. */
public final class WeaponEffects {
    private record Attack(Player player, boolean charged) {}
    private static final ThreadLocal<ArrayDeque<Attack>> CONTEXT =
            ThreadLocal.withInitial(ArrayDeque::new);
    public static final TagKey<Item> CHARGED_EFFECTS = TagKey.m_203882_(Registries.f_256913_,
            new ResourceLocation("tojisurvival", "charged_weapon_effects"));

    public static void begin(Player player) {
        CONTEXT.get().push(new Attack(player, ready(player)));
    }
    /**
     * A zero delay gives false. With a delay of 12.5 ticks, a ticker of 13 is ready and 12 is not.
     */
    public static boolean ready(Player player) {
        float delay = player.m_36333_();
        int ticker = ((AttackTickerAccessor) player).toji$attackTicker();
        return delay > 0 && ticker >= delay;
    }
    /** Projectile entities can outlive the synchronous attack scope. */
    public static void snapshot(Projectile shot, Player player) {
        shot.getPersistentData().m_128379_("TojiChargedWeaponEffects", ready(player));
    }
    public static boolean charged(Projectile shot) {
        // A projectile never snapshotted reads false.
        return shot.getPersistentData().m_128471_("TojiChargedWeaponEffects");
    }
    public static void end(Player player) {
        ArrayDeque<Attack> stack = CONTEXT.get();
        // A mismatched player leaves the stack untouched, and the thread-local is dropped once it
        // is empty.
        if (!stack.isEmpty() && stack.peek().player == player) stack.pop();
        if (stack.isEmpty()) CONTEXT.remove();
    }
    public static boolean charged(Player player) {
        ArrayDeque<Attack> stack = CONTEXT.get();
        // Only the top scope counts, so a different player's hit during a nested scope reads
        // false.
        return !stack.isEmpty() && stack.peek().player == player && stack.peek().charged;
    }
    public static boolean charged(DamageSource source) {
        // The direct entity of a projectile hit is the projectile, so this is false for shots; use
        // charged(Projectile) for those.
        return source.m_7640_() instanceof ServerPlayer player && charged(player);
    }
    /** Items in the charged-effects tag or from this mod. */
    public static boolean guarded(ItemStack stack) {
        // An unregistered item has a null id and is matched by the tag alone.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return stack.m_204117_(CHARGED_EFFECTS)
                || id != null && id.m_135827_().equals("tojisurvival");
    }
    private WeaponEffects() {}
}
