/*
 * Spawn egg whose use on a block starts the boss fight on the server. It picks the block to spawn
 * in, refuses while another fight is active or when the ground below is unsuitable, and hatches
 * the boss through SukunaFight. It takes one egg outside creative mode and announces the fight to
 * players within 96 blocks, and using it in the air does nothing.
 */
package nl.dorranor.toji.boss;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeSpawnEggItem;

import nl.dorranor.toji.TojiContent;

/** Hatches the colossal shell and immediately starts the arena fight. */
public final class SukunaSpawnEggItem extends ForgeSpawnEggItem {
    public SukunaSpawnEggItem() {
        super(TojiContent.SUKUNA, 0x1B0F12, 0xC8102E,
                new Item.Properties().rarity(Rarity.EPIC));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level uncheckedLevel = context.getLevel();
        // On the client it only reports success, and every check and spawn happens on the server.
        if (!(uncheckedLevel instanceof ServerLevel level))
            return InteractionResult.SUCCESS;
        // Without a server player, for example on a use with no player, it fails before touching
        // the world.
        if (!(context.getPlayer() instanceof ServerPlayer player)) return InteractionResult.FAIL;

        BlockPos clicked = context.getClickedPos();
        // A clicked block with no collision shape is used as the spawn spot itself; otherwise the
        // spot is the neighbour on the clicked face.
        BlockPos at = level.getBlockState(clicked).getCollisionShape(level, clicked).isEmpty()
                ? clicked : clicked.relative(context.getClickedFace());
        BlockPos under = at.below();
        // Only one fight may run at a time, and the ground below must be suitable.
        SukunaFight.Record live = SukunaFight.active(level.getServer());
        // An active fight takes priority and names its arena center; otherwise unsuitable returns
        // a message or null when the ground below is acceptable.
        Component rejection = live != null
                ? Component.translatable("sukuna.tojisurvival.blocked_alive",
                        live.plan.cx, live.plan.cz)
                : SukunaFight.unsuitable(level, under);
        if (rejection != null) {
            player.displayClientMessage(rejection.copy().withStyle(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }
        SukunaBoss boss = SukunaFight.hatch(level, under, Vec3.atCenterOf(at),
                player.getYRot() + 180f, player);
        if (boss == null) {
            player.displayClientMessage(Component.translatable("sukuna.tojisurvival.egg_failed")
                    .withStyle(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }
        // The egg is used up only after hatch succeeds, so a refused or failed spawn keeps it.
        if (!player.isCreative()) context.getItemInHand().shrink(1);

        MutableComponent announcement = Component.translatable("sukuna.tojisurvival.swallow", boss.vesselName())
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC);
        for (ServerPlayer nearby : level.players()) {
            // Compares squared distances, so 96 × 96 is a 96-block radius.
            if (nearby.distanceToSqr(boss) < 96.0 * 96.0)
                nearby.sendSystemMessage(announcement);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Using it in the air passes, so a fight can only start from a clicked block.
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }
}
