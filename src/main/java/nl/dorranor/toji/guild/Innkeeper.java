/*
 * Interaction handler for a GuildClerk entity that opens InnService for a player who interacts
 * with it.
 */
package nl.dorranor.toji.guild;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Innkeeper extends GuildClerk {
    public Innkeeper(EntityType<? extends Innkeeper> type, Level level) { super(type, level); }
    @Override public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Only ServerPlayer instances reach InnService.open; other Player objects skip the call.
        if (player instanceof ServerPlayer p) InnService.open(this, p, 0, "");
        // The result depends only on a flag of this entity's level, so it is the same whether or
        // not the service opened.
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }
}
