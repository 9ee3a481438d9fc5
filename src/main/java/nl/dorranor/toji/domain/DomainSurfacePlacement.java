package nl.dorranor.toji.domain;

import java.util.function.Predicate;

/** Finds a floor position whose body bounds stay inside the domain interior. */
public final class DomainSurfacePlacement {
    public record Point(double x,double y,double z){}

    public record Bounds(double minX,double minY,double minZ,double maxX,double maxY,double maxZ){
        public Bounds move(Point p){return new Bounds(minX+p.x,minY+p.y,minZ+p.z,maxX+p.x,maxY+p.y,maxZ+p.z);}
    }

    /**
     * A cell counts as interior only if it is at y >= 0 and it and all six face neighbours are in
     * the layout. This keeps the body off the outermost cells.
     */
    private static boolean interior(int radius,int x,int y,int z){
        if(y<0)return false;
        return DomainLayout.contains(radius,x,y,z)&&DomainLayout.contains(radius,x-1,y,z)&&DomainLayout.contains(radius,x+1,y,z)&&DomainLayout.contains(radius,x,y-1,z)&&DomainLayout.contains(radius,x,y+1,z)&&DomainLayout.contains(radius,x,y,z-1)&&DomainLayout.contains(radius,x,y,z+1);
    }

    /** Checks that every corner cell of the body lies in the interior, with all six neighbours inside the domain. */
    public static boolean fits(int radius,Bounds body){
        // The 1.0E-6 nudge keeps a max edge lying on a block boundary out of the next cell: maxX
        // 3.0 maps to cell 2.
        int[]xs={(int)Math.floor(body.minX),(int)Math.floor(body.maxX-1.0E-6)};
        int[]ys={(int)Math.floor(body.minY),(int)Math.floor(body.maxY-1.0E-6)};
        int[]zs={(int)Math.floor(body.minZ),(int)Math.floor(body.maxZ-1.0E-6)};
        for(int x:xs)for(int y:ys)for(int z:zs)if(!interior(radius,x,y,z))return false;
        return true;
    }

    /** Searches square rings around the preferred spot, then around the centre; returns null if nothing fits. */
    public static Point find(int radius,double preferredX,double preferredZ,Bounds relative,Predicate<Point>safe){
        // The search centre is clamped two cells inside the radius: radius 10 with preferredX 15.3
        // gives 8.
        int cx=(int)Math.max(-radius+2,Math.min(radius-2,Math.floor(preferredX)));
        int cz=(int)Math.max(-radius+2,Math.min(radius-2,Math.floor(preferredZ)));
        // Pass 0 tries rings 0..6 around the clamped spot, and pass 1 tries rings 0..4 around the
        // centre. Only cells at exactly the ring distance are tested, so each cell is tried once
        // per pass. Points sit at cell centres 0.001 above y 0, and the first point that fits and
        // passes safe wins.
        for(int pass=0;pass<2;pass++){int ox=pass==0?cx:0,oz=pass==0?cz:0,range=pass==0?6:4;for(int ring=0;ring<=range;ring++)for(int x=-ring;x<=ring;x++)for(int z=-ring;z<=ring;z++){if(Math.max(Math.abs(x),Math.abs(z))!=ring)continue;Point at=new Point(ox+x+.5,.001,oz+z+.5);if(fits(radius,relative.move(at))&&safe.test(at))return at;}}
        return null;
    }

    private DomainSurfacePlacement(){}
}
