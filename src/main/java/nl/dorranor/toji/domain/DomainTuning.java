package nl.dorranor.toji.domain;

/** Shared domain range and bounded tick-work budgets. */
public final class DomainTuning {
    /**
     * A requested radius of 10 becomes 7.0, and a radius of 1 stays 1 because of the floor in
     * radius().
     */
    public static final double RANGE_SCALE=.7;
    /**
     * In budget(), BUILDING at relativeWork 0.5 gives speed 1, which allows 12288 reads, 768
     * writes and 4 ms. RESTORING_BLOCKS at 0.5 gives speed 2 and doubles all three, staying under
     * the 16 ms restore cap. The floors are 64 reads, 16 writes and 0.5 ms.
     */
    public record Budget(int reads,int writes,long nanos){}

    /** Scales a requested domain radius of 1..32 by the global range factor. */
    public static double radius(double requested){if(!Double.isFinite(requested)||requested<1||requested>32)throw new IllegalArgumentException("Domain radius must be 1..32");return Math.max(1,requested*RANGE_SCALE);}

    /** Counts the rasterized cells of a physical domain radius. */
    public static int cells(int radius){if(radius<3||radius>46)throw new IllegalArgumentException("Physical domain radius must be 3..46");int count=0;for(int y=-1;y<=radius;y++)for(int x=-radius;x<=radius;x++){double left=radius*radius-x*x-(y+.45)*(y+.45);if(left>=0)count+=2*(int)Math.floor(Math.sqrt(left))+1;}return count;}

    /** Ratio of cell counts between the scaled and the unscaled radius. */
    public static double relativeWork(double requested){return (double)cells(DomainLayout.physicalRadius(radius(requested)))/cells(DomainLayout.physicalRadius(requested));}

    /** Per-tick read, write and time limits for a phase, scaled by the relative work. */
    public static Budget budget(DomainWork.Phase phase,double relativeWork){boolean restoring=phase==DomainWork.Phase.RESTORING_BLOCKS||phase==DomainWork.Phase.RESTORING_DATA||phase==DomainWork.Phase.RESTORING_BOUNDARY||phase==DomainWork.Phase.BOUNDARY_DATA||phase==DomainWork.Phase.VERIFYING||phase==DomainWork.Phase.COMMITTING;boolean blocks=phase==DomainWork.Phase.BUILDING||phase==DomainWork.Phase.JOURNAL||phase==DomainWork.Phase.RESTORING_BLOCKS||phase==DomainWork.Phase.RESTORING_BOUNDARY;double speed=relativeWork*(restoring?4:2);int reads=blocks?12_288:8192,writes=blocks?768:512;long nanos=blocks?4_000_000L:3_000_000L;return new Budget(Math.max(64,(int)Math.ceil(reads*speed)),Math.max(16,(int)Math.ceil(writes*speed)),Math.max(500_000L,Math.min(restoring?16_000_000L:8_000_000L,(long)Math.ceil(nanos*speed))));}
    private DomainTuning(){}
}
