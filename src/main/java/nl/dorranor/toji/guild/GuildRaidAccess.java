/*
 * Exposes one method that yields a Raid from a block position and a numeric id.
 */
package nl.dorranor.toji.guild;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.raid.Raid;

public interface GuildRaidAccess {
    /**
     * Implementers supply the Raid for the given center and id.
     */
    Raid toji$guildRaid(BlockPos center, long id);
}
