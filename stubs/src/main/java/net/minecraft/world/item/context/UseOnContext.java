// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A right-click of an item on a block face. */
public class UseOnContext {
    private final Player player;
    private final InteractionHand hand;
    private final BlockHitResult hitResult;
    private final Level level;
    private final ItemStack itemStack;

    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hit) {
        this(player.m_9236_(), player, hand, player.m_21120_(hand), hit);
    }

    public UseOnContext(Level level, Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        this.player = player;
        this.hand = hand;
        this.hitResult = hit;
        this.itemStack = stack;
        this.level = level;
    }

    protected final BlockHitResult m_43718_() {
        return hitResult;
    }

    public BlockPos m_8083_() {
        return hitResult.m_82425_();
    }

    public BlockPos getClickedPos() {
        return m_8083_();
    }

    public Direction m_43719_() {
        return hitResult.m_82434_();
    }

    public Direction getClickedFace() {
        return m_43719_();
    }

    public ItemStack m_43722_() {
        return itemStack;
    }

    public ItemStack getItemInHand() {
        return m_43722_();
    }

    public Player m_43723_() {
        return player;
    }

    public Player getPlayer() {
        return m_43723_();
    }

    public InteractionHand m_43724_() {
        return hand;
    }

    public Level m_43725_() {
        return level;
    }

    public Level getLevel() {
        return m_43725_();
    }

    /** The horizontal direction the player faces. */
    public Direction m_8125_() {
        if (player == null) return Direction.NORTH;
        int quarter = (int) Math.floor(player.m_146908_() / 90.0 + 0.5) & 3;
        return switch (quarter) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }
}
