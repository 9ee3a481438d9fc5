/*
 * Forge event handlers at the highest priority that cancel attacks, item use, block and entity
 * interaction, mining and block breaking when the player's stack is a kit item that KitInventory
 * marks as bound but not usable by that player. On each player tick in the END phase, blocked
 * items in the four armor slots are taken off and put back into the inventory or passed to
 * m_36176_, and using a blocked item is stopped. techniqueBreak sets a thread-local player for the
 * length of an action, and breakBlock lets that player's break through.
 */
package nl.dorranor.toji.kit;

import java.util.function.IntSupplier;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class KitUseGuard {
    // Player whose block break is done by a technique and must not be cancelled
    private static final ThreadLocal<Player> TECHNIQUE_BREAK = new ThreadLocal<>();

    /**
     * The earlier value is saved and restored in finally, so nested calls work and an exception
     * cannot leave the exemption in place; the action's int result is passed through.
     */
    public static int techniqueBreak(Player p, IntSupplier action) {
        Player old = TECHNIQUE_BREAK.get();
        TECHNIQUE_BREAK.set(p);
        try { return action.getAsInt(); }
        finally {
            if (old == null) TECHNIQUE_BREAK.remove();
            else TECHNIQUE_BREAK.set(old);
        }
    }

    public static boolean blocked(Player p, ItemStack stack) {
        return KitInventory.bound(stack) && !KitInventory.usable(p, stack);
    }

    /**
     * Highest priority makes these cancels happen before listeners at lower priorities see the
     * event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(net.minecraftforge.event.entity.player.AttackEntityEvent e) {
        if (blocked(e.getEntity(), e.getEntity().m_21205_())) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void use(PlayerInteractEvent.RightClickItem e) {
        if (!blocked(e.getEntity(), e.getItemStack())) return;
        // The cancelled event hands back FAIL as its interaction result.
        e.setCancellationResult(net.minecraft.world.InteractionResult.FAIL);
        e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void block(PlayerInteractEvent.RightClickBlock e) {
        if (!blocked(e.getEntity(), e.getItemStack())) return;
        e.setCancellationResult(net.minecraft.world.InteractionResult.FAIL);
        e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void entity(PlayerInteractEvent.EntityInteract e) {
        if (blocked(e.getEntity(), e.getItemStack())) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void specific(PlayerInteractEvent.EntityInteractSpecific e) {
        if (blocked(e.getEntity(), e.getItemStack())) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void speed(PlayerEvent.BreakSpeed e) {
        if (!blocked(e.getEntity(), e.getEntity().m_21205_())) return;
        // The speed is set to zero and the event cancelled, so mining with the item makes no
        // progress.
        e.setNewSpeed(0.0F);
        e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void breakBlock(BlockEvent.BreakEvent e) {
        // Identity check against this thread's value, so only the player inside techniqueBreak is
        // exempt, and only for that action.
        if (TECHNIQUE_BREAK.get() == e.getPlayer()) return;
        if (blocked(e.getPlayer(), e.getPlayer().m_21205_())) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void equipment(TickEvent.PlayerTickEvent e) {
        // Runs once per tick in the END phase and returns when the level's f_46443_ flag is set.
        if (e.phase != TickEvent.Phase.END || e.player.m_9236_().f_46443_) return;
        for (var slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD,
                EquipmentSlot.CHEST,
                EquipmentSlot.LEGS,
                EquipmentSlot.FEET}) {
            ItemStack stack = e.player.m_6844_(slot);
            if (!blocked(e.player, stack)) continue;
            // The slot is cleared before the stack is re-added, so the item is not in two places;
            // if m_36054_ returns false the stack goes to m_36176_.
            e.player.m_8061_(slot, ItemStack.f_41583_);
            if (!e.player.m_150109_().m_36054_(stack)) e.player.m_36176_(stack, false);
        }
        // An ongoing use of a blocked item is ended through m_5810_.
        if (e.player.m_6117_() && blocked(e.player, e.player.m_21211_())) e.player.m_5810_();
    }
}
