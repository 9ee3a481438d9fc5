package nl.dorranor.toji.guild;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The personal town quest log a guild receptionist hands out. Its tag names the owner, the town and
 * the dimension; using it opens the log on the owner's screen.
 */
public final class QuestLogItem extends Item {
    public QuestLogItem() {
        super(new Item.Properties().m_41487_(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The server checks the tag and sends the log view; the client only spends the click.
        if (player instanceof ServerPlayer server) GuildService.openLog(server, stack);
        return InteractionResultHolder.m_19096_(stack);
    }
}
