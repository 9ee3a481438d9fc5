/*
 * Lets a raid report society membership and carry its site id and centre.
 */
package nl.dorranor.toji.raids;

import net.minecraft.core.BlockPos;

public interface SocietyRaid {
    boolean toji$isSociety();
    long toji$site();
    void toji$site(long site);
    void toji$center(BlockPos center);
}
