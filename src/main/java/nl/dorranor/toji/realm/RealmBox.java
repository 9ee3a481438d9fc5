package nl.dorranor.toji.realm;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import nl.dorranor.toji.TojiContent;

/** Geometry of the 163-block cube of shell blocks enclosing a realm. */
final class RealmBox {

    /**
     * HALF 81 gives SIDE 163. The walls use 161, which is SIDE - 2, so edge blocks are not counted
     * twice.
     */
    static final int HALF = 81;
    private static final int SIDE = HALF * 2 + 1;
    private static final int PLANE = SIDE * SIDE;
    private static final int WALL_X = 2 * 161 * SIDE;
    private static final int WALL_Z = 2 * 161 * 161;
    /**
     * 2*26569 + 52486 + 51842 = 157466, which is exactly 163^3 - 161^3, so each shell block has
     * exactly one index.
     */
    static final int SIZE = (2 * PLANE + WALL_X + WALL_Z);

    /**
     * One block above the realm centre. With Y 64 the middle is at 65, so floorY is 65 - 81 = -16.
     */
    static BlockPos middle(PrisonRealmData.Owner o) { return o.center().m_7494_(); }

    /** Y of the box's floor. */
    static int floorY(PrisonRealmData.Owner o) { return middle(o).m_123342_() - HALF; }

    /** Whether the state is one of the box's shell blocks. */
    static boolean shellBlock(BlockState state) {
        return state.m_60713_(TojiContent.DOMAIN_BLOCK.get())
                || state.m_60713_(TojiContent.PRISON_REALM_BARRIER.get());
    }

    /** Maps an index below SIZE to a shell block: floor and roof first, then
     *  the two X walls, then the two Z walls. */
    static BlockPos position(PrisonRealmData.Owner o, int n) {
        BlockPos m = middle(o);
        int lo = -HALF;
        if (n < 2 * PLANE) {
            int plane = n / PLANE;
            int i = n % PLANE;
            // Floor and roof cover the full 163 by 163 square. Index 0 is the corner at (-81, -81,
            // -81) from the middle.
            return m.m_7918_(lo + i % SIDE, plane == 0 ? -HALF : HALF, lo + i / SIDE);
        }
        n -= 2 * PLANE;
        if (n < WALL_X) {
            int wall = n / (161 * SIDE);
            int i = n % (161 * SIDE);
            // X walls skip the floor and roof rows, so they are 161 tall and 163 long in Z.
            return m.m_7918_(wall == 0 ? -HALF : HALF, lo + 1 + i % 161, lo + i / 161);
        }
        n -= WALL_X;
        int wall = n / (161 * 161);
        int i = n % (161 * 161);
        // Z walls also skip the columns the X walls already cover, leaving 161 by 161.
        return m.m_7918_(lo + 1 + i % 161, lo + 1 + i / 161, wall == 0 ? -HALF : HALF);
    }

    private RealmBox() {}
}
