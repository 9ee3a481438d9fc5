/*
 * Builds immutable, ordered lists of cells, each marked AIR or DOMAIN_BLOCK. create builds a dome
 * around the origin with a floor at y = -1. box builds an axis-aligned box whose lowest
 * floorLayers layers are DOMAIN_BLOCK. Both sort cells by distance from the center and then by y,
 * x and z, which fixes the order completely. The instance contains method uses the box bounds when
 * a box was built and the dome test otherwise.
 */
package nl.dorranor.toji.domain;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Builds the block layout of a domain: either a dome with a floor around its
 * center, or a bounded box. Cells are ordered outward from the center.
 */
public final class DomainLayout {
    public enum Material { AIR, DOMAIN_BLOCK }

    public record Cell(int x, int y, int z, Material material) {
        public int distanceSquared() { return x * x + y * y + z * z; }
    }

    private final int radius;
    private final List<Cell> cells;
    /**
     * This is null for domes. For boxes it holds sizeX, sizeY, sizeZ and floorLayers, in that
     * order.
     */
    private final int[] box;

    private DomainLayout(int radius, List<Cell> cells) { this(radius, cells, null); }

    private DomainLayout(int radius, List<Cell> cells, int[] box) {
        this.radius = radius;
        // List.copyOf makes the list unmodifiable, so cells() can return it directly.
        this.cells = List.copyOf(cells);
        this.box = box;
    }

    /**
     * A bounded box region anchored at its corner, with the given number of
     * floor layers; cells are ordered outward from its horizontal center.
     */
    public static DomainLayout box(int sizeX, int sizeY, int sizeZ, int floorLayers) {
        // floorLayers may equal sizeY, which makes every cell DOMAIN_BLOCK, or be 0, which makes
        // every cell air.
        if (sizeX < 3 || sizeZ < 3 || sizeY < 2 || sizeX > 96 || sizeZ > 96 || sizeY > 96
                || floorLayers < 0 || floorLayers > sizeY) {
            throw new IllegalArgumentException("Arena box must be 3..96 wide and 2..96 tall");
        }
        ArrayList<Cell> cells = new ArrayList<>(sizeX * sizeY * sizeZ);
        for (int x = 0; x < sizeX; x++) for (int z = 0; z < sizeZ; z++) {
            for (int y = 0; y < sizeY; y++) {
                Material material = y < floorLayers ? Material.DOMAIN_BLOCK : Material.AIR;
                cells.add(new Cell(x, y, z, material));
            }
        }
        // Doubled coordinates keep the center exact for even sizes. With sizeX=4, cx2=3, and both
        // x=1 and x=2 give |2x-3| = 1, so the two middle columns tie as nearest.
        int cx2 = sizeX - 1, cz2 = sizeZ - 1;
        cells.sort(Comparator.comparingInt((Cell c) ->
                (2 * c.x() - cx2) * (2 * c.x() - cx2) + (2 * c.z() - cz2) * (2 * c.z() - cz2))
                .thenComparingInt(Cell::y).thenComparingInt(Cell::x).thenComparingInt(Cell::z));
        // The radius is half the larger horizontal side, rounded down. For example, a 5x9 box
        // gives 4.
        return new DomainLayout(Math.max(sizeX, sizeZ) / 2, cells,
                new int[]{sizeX, sizeY, sizeZ, floorLayers});
    }

    /**
     * Returning a clone keeps callers from altering the layout's own array.
     */
    public int[] box() { return box == null ? null : box.clone(); }

    /** Physical dome stored in blocks; effect radius remains the gameplay radius. */
    public static int physicalRadius(double effectRadius) {
        if (!Double.isFinite(effectRadius) || effectRadius < 1.0 || effectRadius > 32.0) {
            throw new IllegalArgumentException("Domain radius must be 1..32");
        }
        // For example, 8.0 gives ceil(10.8)+2 = 13. The largest input, 32.0, gives ceil(43.2)+2 =
        // 46, which is exactly the upper bound in create.
        return (int) Math.ceil(effectRadius * 1.35) + 2;
    }

    public static boolean contains(int radius, int x, int y, int z) {
        // The +0.45 shifts the sphere's center below y = 0, and y below -1 is always excluded.
        // With radius 3 at x=z=0, y=2 gives 6.0 ≤ 9 and is inside, while y=3 gives 11.9 and is
        // outside.
        return y >= -1 && x * x + (y + 0.45) * (y + 0.45) + z * z <= radius * radius;
    }

    public static DomainLayout create(int radius) {
        if (radius < 3 || radius > 46) {
            throw new IllegalArgumentException("Physical domain radius must be 3..46");
        }
        ArrayList<Cell> cells = new ArrayList<>();
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                for (int y = -1; y <= radius; y++) {
                    if (!contains(radius, x, y, z)) continue;
                    // The floor layer and the outer surface become domain
                    // blocks; the inside stays air.
                    boolean shell = y == -1 || !contains(radius, x + 1, y, z)
                            || !contains(radius, x - 1, y, z)
                            || !contains(radius, x, y + 1, z)
                            || !contains(radius, x, y - 1, z)
                            || !contains(radius, x, y, z + 1)
                            || !contains(radius, x, y, z - 1);
                    cells.add(new Cell(x, y, z, shell ? Material.DOMAIN_BLOCK : Material.AIR));
                }
            }
        }
        // Sorts by squared distance from the origin, and breaks ties by y, then x, then z.
        cells.sort(Comparator.comparingInt(Cell::distanceSquared)
                .thenComparingInt(Cell::y).thenComparingInt(Cell::x).thenComparingInt(Cell::z));
        return new DomainLayout(radius, cells);
    }

    public int radius() { return radius; }
    public List<Cell> cells() { return cells; }

    public boolean contains(int x, int y, int z) {
        // Box coordinates start at the corner (0,0,0), while dome coordinates are centered on the
        // origin.
        return box != null ? x >= 0 && y >= 0 && z >= 0 && x < box[0]
                && y < box[1] && z < box[2] : contains(radius, x, y, z);
    }
}
