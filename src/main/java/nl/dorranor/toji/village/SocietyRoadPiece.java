/*
 * Plans and builds a settlement's road network as one structure piece. plan maps relative road
 * cells to world columns and fits a height to each column between terrain, building floors and
 * pinned anchors. It then has SocietyTerrain plan the grading and picks lantern spots, returning
 * null whenever a constraint fails. The piece saves its cells, graded positions and lanterns as
 * flat x,y,z int triples and reloads them with size checks. Chunk post-processing grades the
 * ground, lays road blocks or stairs, clears headroom, fills beneath and places lantern templates,
 * all limited to the chunk being generated.
 */
package nl.dorranor.toji.village;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class SocietyRoadPiece extends StructurePiece {
    /**
     * Only written to the save tag and used to pick the lantern template; JUJUTSU applies until
     * theme(...) is called or a saved theme is read.
     */
    private VillageTheme theme = VillageTheme.JUJUTSU;
    /**
     * Road surface blocks in ascending packed-column order when built by plan, one per column
     * since plan rejects duplicates.
     */
    private final List<BlockPos> cells;
    private final List<BlockPos> grading;
    /**
     * Minimum-x, minimum-z corner of each 3x3 lantern footprint; stays empty unless plan or a save
     * tag fills it.
     */
    private List<BlockPos> lanterns = List.of();
    /**
     * Packed column key to road surface y, shared by protects and the stair test in
     * post-processing.
     */
    private final Map<Long, Integer> heights = new HashMap<>();
    /**
     * Queue entry for envelope; an entry whose height no longer matches the result map is stale
     * and skipped.
     */
    private record Step(long key,int height){}

    /**
     * The box spans the grading positions when there are any, else the cells, and runs from 32
     * below the lowest to 64 above the highest y.
     */
    private SocietyRoadPiece(List<BlockPos> cells,List<BlockPos> grading){super(SocietyWorldgen.ROAD.get(),0,bounds(grading.isEmpty()?cells:grading));this.cells=List.copyOf(cells);this.grading=List.copyOf(grading);cells.forEach(p->heights.put(ChunkPos.m_45589_(p.m_123341_(),p.m_123343_()),p.m_123342_()));}
    /**
     * Cells must be a non-empty multiple of three holding at most 8192 positions, and Grading a
     * multiple of three with at most 65536, or loading throws. Bad lantern data is instead dropped
     * silently, leaving no lanterns.
     */
    public SocietyRoadPiece(CompoundTag tag){super(SocietyWorldgen.ROAD.get(),tag);theme=VillageTheme.saved(tag.m_128461_("VillageTheme"));List<BlockPos> restored=new ArrayList<>();int[] saved=tag.m_128465_("Cells");if(saved.length==0||saved.length%3!=0||saved.length>8192*3)throw new IllegalArgumentException("Invalid saved Society roads");for(int i=0;i<saved.length;i+=3){BlockPos p=new BlockPos(saved[i],saved[i+1],saved[i+2]);restored.add(p);heights.put(ChunkPos.m_45589_(p.m_123341_(),p.m_123343_()),p.m_123342_());}this.cells=List.copyOf(restored);int[] terrain=tag.m_128465_("Grading");if(terrain.length%3!=0||terrain.length>65536*3)throw new IllegalArgumentException("Invalid saved Society terrain");List<BlockPos> restoredTerrain=new ArrayList<>();for(int i=0;i<terrain.length;i+=3)restoredTerrain.add(new BlockPos(terrain[i],terrain[i+1],terrain[i+2]));this.grading=List.copyOf(restoredTerrain);List<BlockPos> lamps=new ArrayList<>();int[] savedLamps=tag.m_128465_("Lanterns");if(savedLamps.length%3==0&&savedLamps.length<=96*3)for(int i=0;i<savedLamps.length;i+=3)lamps.add(new BlockPos(savedLamps[i],savedLamps[i+1],savedLamps[i+2]));this.lanterns=List.copyOf(lamps);}
    public List<BlockPos> cells(){return cells;}
    public List<BlockPos> grading(){return grading;}
    /**
     * True only for road columns, from the surface y up to 64 above it, the same span
     * post-processing clears.
     */
    public boolean protects(BlockPos at){Integer ground=heights.get(ChunkPos.m_45589_(at.m_123341_(),at.m_123343_()));return ground!=null&&at.m_123342_()>=ground&&at.m_123342_()<=ground+64;}
    public void theme(VillageTheme theme){this.theme=theme;}
    /**
     * Folds the list into its extremes and pads y by 32 below and 64 above.
     */
    private static BoundingBox bounds(List<BlockPos> cells){int minX=Integer.MAX_VALUE,minY=Integer.MAX_VALUE,minZ=Integer.MAX_VALUE,maxX=Integer.MIN_VALUE,maxY=Integer.MIN_VALUE,maxZ=Integer.MIN_VALUE;for(BlockPos p:cells){minX=Math.min(minX,p.m_123341_());maxX=Math.max(maxX,p.m_123341_());minY=Math.min(minY,p.m_123342_());maxY=Math.max(maxY,p.m_123342_());minZ=Math.min(minZ,p.m_123343_());maxZ=Math.max(maxZ,p.m_123343_());}return new BoundingBox(minX,minY-32,minZ,maxX,maxY+64,maxZ);}

    /**
     * Returns null rather than a partial road whenever a cell overlaps another or a building
     * forbids it, no cell is anchored, the bounds conflict, the surface leaves the build height,
     * or grading fails.
     */
    static SocietyRoadPiece plan(Structure.GenerationContext context,List<SocietyStructure.RoadCell> plan,BlockPos center,Rotation rotation,List<SocietyBuildingPiece> buildings,Map<Long,Integer> samples){
        Map<Long,Integer> preferred=new HashMap<>();Map<Long,Integer> anchors=new HashMap<>();Map<Long,Double> smooth=new HashMap<>();
        // A cell inside a building's horizontal footprint must be allowed by that building and is
        // pinned to its ground level (box minimum y plus groundOffset).
        for(SocietyStructure.RoadCell cell:plan){BlockPos p=center.m_121955_(new BlockPos(cell.x(),0,cell.z()).m_7954_(rotation));long key=ChunkPos.m_45589_(p.m_123341_(),p.m_123343_());if(preferred.containsKey(key))return null;for(SocietyBuildingPiece building:buildings){BoundingBox box=building.m_73547_();if(p.m_123341_()>=box.m_162395_()&&p.m_123341_()<=box.m_162399_()&&p.m_123343_()>=box.m_162398_()&&p.m_123343_()<=box.m_162401_()){if(!building.permitsRoad(p))return null;anchors.put(key,box.m_162396_()+building.groundOffset());}}
            // An explicit anchor is written after the footprint pin, so it wins for the same cell.
            preferred.put(key,terrain(context,p.m_123341_(),p.m_123343_(),samples));if(cell.anchor()>=0)anchors.put(key,buildings.get(cell.anchor()).m_73547_().m_162396_()+cell.floorY());}
        if(anchors.isEmpty())return null;
        // Each of 256 passes replaces every unpinned cell by the mean of its existing horizontal
        // neighbours from the previous pass, while pinned cells hold their anchor; a cell with no
        // neighbours keeps its value.
        for(int pass=0;pass<256;pass++){Map<Long,Double> next=new HashMap<>();if(pass==0)preferred.forEach((k,v)->smooth.put(k,(double)v));for(Long l:preferred.keySet()){long key=l;if(anchors.containsKey(key)){next.put(key,(double)anchors.get(key));continue;}int x=ChunkPos.m_45592_(key),z=ChunkPos.m_45602_(key);int count=0;double total=0;for(Direction d:Direction.Plane.HORIZONTAL){Double y=smooth.get(ChunkPos.m_45589_(x+d.m_122429_(),z+d.m_122431_()));if(y!=null){total+=y;count++;}}next.put(key,count==0?smooth.get(key):total/count);}smooth.clear();smooth.putAll(next);}
        preferred.replaceAll((k,v)->(int)Math.round(smooth.get(k)));
        Map<Long,Integer> lowerSeeds=new HashMap<>();Map<Long,Integer> negativeUpperSeeds=new HashMap<>();
        // Each building limits a cell to its floor plus or minus the Manhattan distance to the
        // footprint, zero inside it. With floor 64 and a cell 3 blocks east of the box, the range
        // is 61 to 67; an anchor narrows it to one value.
        for(Long l:preferred.keySet()){long key=l;int x=ChunkPos.m_45592_(key),z=ChunkPos.m_45602_(key),low=Integer.MIN_VALUE,high=Integer.MAX_VALUE;for(SocietyBuildingPiece building:buildings){BoundingBox box=building.m_73547_();int distance=Math.max(0,Math.max(box.m_162395_()-x,x-box.m_162399_()))+Math.max(0,Math.max(box.m_162398_()-z,z-box.m_162401_()));int floor=box.m_162396_()+building.groundOffset();low=Math.max(low,floor-distance);high=Math.min(high,floor+distance);}if(anchors.containsKey(key)){low=Math.max(low,anchors.get(key));high=Math.min(high,anchors.get(key));}lowerSeeds.put(key,low);negativeUpperSeeds.put(key,-high);}
        // envelope spreads each lower bound outward, dropping by one per step. Negating the upper
        // bounds lets the same max-spread tighten them as a minimum that rises by one per step.
        Map<Long,Integer> lower=envelope(preferred,lowerSeeds),upperNegative=envelope(preferred,negativeUpperSeeds);
        if(lower.size()!=preferred.size()||upperNegative.size()!=preferred.size())return null;
        // A cell whose spread bounds cross cannot be fitted; otherwise the smoothed height is
        // clamped into the range.
        for(Map.Entry<Long,Integer> entry:preferred.entrySet()){long key=entry.getKey();int low=lower.get(key),high=-upperNegative.get(key);if(low>high)return null;entry.setValue(Math.max(low,Math.min(high,entry.getValue())));}
        // Spreading the heights over themselves lifts low cells until neighbours differ by at most
        // one; a row 70, 66, 66 becomes 70, 69, 68. Cells at or below the minimum build height, or
        // within 4 blocks of the top, reject the whole road.
        Map<Long,Integer> surface=envelope(preferred,preferred);List<BlockPos> cells=new ArrayList<>();for(long key:surface.keySet().stream().sorted().toList()){int y=surface.get(key);if(y<=context.f_226629_().m_141937_()||y+4>=context.f_226629_().m_151558_())return null;cells.add(new BlockPos(ChunkPos.m_45592_(key),y,ChunkPos.m_45602_(key)));}
        List<BlockPos> grading=SocietyTerrain.plan(context,cells,buildings,samples);
        if(grading==null)return null;SocietyRoadPiece piece=new SocietyRoadPiece(cells,grading);piece.lanterns=planLanterns(cells,grading,buildings);return piece;
    }

    /**
     * Tries at most one lantern per road cell and stops at 32. The floorMod test keeps roughly one
     * cell in thirteen; for x=1, z=2, 31+34=65 passes. For each side in turn, the 3x3 square
     * centred 3 blocks away must be fully graded and free of road. It must also lie at a squared
     * distance of at least 144 from earlier lanterns and clear every building box by 2; the first
     * side that passes wins.
     */
    private static List<BlockPos> planLanterns(List<BlockPos> roads,List<BlockPos> grading,List<SocietyBuildingPiece> buildings){Map<Long,Integer> heights=new HashMap<>();grading.forEach(p->heights.put(ChunkPos.m_45589_(p.m_123341_(),p.m_123343_()),p.m_123342_()));Set<Long> roadKeys=new HashSet<>();roads.forEach(p->roadKeys.add(ChunkPos.m_45589_(p.m_123341_(),p.m_123343_())));List<BlockPos> result=new ArrayList<>();for(BlockPos road:roads){if(result.size()>=32)break;if(Math.floorMod(road.m_123341_()*31+road.m_123343_()*17,13)!=0)continue;for(Direction direction:Direction.Plane.HORIZONTAL){BlockPos center=road.m_5484_(direction,3);Integer y=heights.get(ChunkPos.m_45589_(center.m_123341_(),center.m_123343_()));if(y==null)continue;BlockPos anchor=new BlockPos(center.m_123341_()-1,y,center.m_123343_()-1);boolean clear=true;for(int x=0;x<3&&clear;x++)for(int z=0;z<3;z++)if(roadKeys.contains(ChunkPos.m_45589_(anchor.m_123341_()+x,anchor.m_123343_()+z))||!heights.containsKey(ChunkPos.m_45589_(anchor.m_123341_()+x,anchor.m_123343_()+z)))clear=false;if(!clear)continue;if(result.stream().anyMatch(p->p.m_123331_(anchor)<144)||buildings.stream().anyMatch(b->anchor.m_123341_()<=b.m_73547_().m_162399_()+2&&anchor.m_123341_()+2>=b.m_73547_().m_162395_()-2&&anchor.m_123343_()<=b.m_73547_().m_162401_()+2&&anchor.m_123343_()+2>=b.m_73547_().m_162398_()-2))continue;result.add(anchor);break;}}return List.copyOf(result);}

    public List<BlockPos> lanterns(){return lanterns;}
    /**
     * Finds the nearest road cell to the footprint centre by horizontal distance, breaking ties by
     * smaller x then z, and faces along the larger offset axis. Equal offsets pick the z axis, so
     * dx=3, dz=-1 gives EAST. With no cells the fallback is one block north, giving NORTH.
     */
    public Direction lanternFacing(BlockPos anchor){BlockPos center=anchor.m_7918_(1,0,1);BlockPos closest=cells.stream().min(Comparator.comparingDouble((BlockPos p)->(double)(p.m_123341_()-center.m_123341_())*(p.m_123341_()-center.m_123341_())+(double)(p.m_123343_()-center.m_123343_())*(p.m_123343_()-center.m_123343_())).thenComparingInt(Vec3i::m_123341_).thenComparingInt(Vec3i::m_123343_)).orElse(center.m_122012_());int dx=closest.m_123341_()-center.m_123341_(),dz=closest.m_123343_()-center.m_123343_();return Math.abs(dx)>Math.abs(dz)?dx>0?Direction.EAST:Direction.WEST:dz>0?Direction.SOUTH:Direction.NORTH;}

    // Spreads each seed height through the domain, dropping by one per step and keeping the highest value per cell.
    static Map<Long,Integer> envelope(Map<Long,Integer> domain,Map<Long,Integer> seeds){Map<Long,Integer> result=new HashMap<>(seeds);PriorityQueue<Step> queue=new PriorityQueue<>(Comparator.comparingInt(Step::height).reversed());seeds.forEach((k,v)->queue.add(new Step(k,v)));while(!queue.isEmpty()){Step step=queue.remove();if(step.height()!=result.get(step.key()))continue;int x=ChunkPos.m_45592_(step.key()),z=ChunkPos.m_45602_(step.key());for(Direction d:Direction.Plane.HORIZONTAL){long next=ChunkPos.m_45589_(x+d.m_122429_(),z+d.m_122431_());int height=step.height()-1;if(domain.containsKey(next)&&height>result.getOrDefault(next,Integer.MIN_VALUE)){result.put(next,height);queue.add(new Step(next,height));}}}return result;}

    /**
     * Bilinearly blends the cached heights at the four corners of the enclosing 8-block grid
     * square and rounds up. floorDiv keeps negatives correct: x=-3 uses corner -8 with weight 5/8.
     */
    static int terrain(Structure.GenerationContext c,int x,int z,Map<Long,Integer> samples){int ax=Math.floorDiv(x,8)*8,az=Math.floorDiv(z,8)*8;double fx=(x-ax)/8d,fz=(z-az)/8d;double north=sample(c,ax,az,samples)*(1-fx)+sample(c,ax+8,az,samples)*fx,south=sample(c,ax,az+8,samples)*(1-fx)+sample(c,ax+8,az+8,samples)*fx;return(int)Math.ceil(north*(1-fz)+south*fz);}
    /**
     * One below the WORLD_SURFACE_WG base height is the top block; results are cached in the
     * caller's map, which plan also hands to SocietyTerrain.
     */
    private static int sample(Structure.GenerationContext c,int x,int z,Map<Long,Integer> samples){return samples.computeIfAbsent(ChunkPos.m_45589_(x,z),ignored->c.f_226622_().m_214096_(x,z,Heightmap.Types.WORLD_SURFACE_WG,c.f_226629_(),c.f_226624_())-1);}

    /**
     * Sea-floor height of one column, cached per column in its own samples map. Like sample, one
     * below the heightmap value is the floor block itself.
     */
    static int floor(Structure.GenerationContext c,int x,int z,Map<Long,Integer> samples){return samples.computeIfAbsent(ChunkPos.m_45589_(x,z),ignored->c.f_226622_().m_214096_(x,z,Heightmap.Types.OCEAN_FLOOR_WG,c.f_226629_(),c.f_226624_())-1);}

    /**
     * Writes each list in its stored order so the loading constructor rebuilds it exactly.
     */
    @Override protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag){tag.m_128359_("VillageTheme",theme.m_7912_());int[] data=new int[cells.size()*3];for(int i=0;i<cells.size();i++){BlockPos p=cells.get(i);data[i*3]=p.m_123341_();data[i*3+1]=p.m_123342_();data[i*3+2]=p.m_123343_();}tag.m_128385_("Cells",data);int[] terrain=new int[grading.size()*3];for(int i=0;i<grading.size();i++){BlockPos p=grading.get(i);terrain[i*3]=p.m_123341_();terrain[i*3+1]=p.m_123342_();terrain[i*3+2]=p.m_123343_();}tag.m_128385_("Grading",terrain);int[] lamps=new int[lanterns.size()*3];for(int i=0;i<lanterns.size();i++){BlockPos p=lanterns.get(i);lamps[i*3]=p.m_123341_();lamps[i*3+1]=p.m_123342_();lamps[i*3+2]=p.m_123343_();}tag.m_128385_("Lanterns",lamps);}

    @Override public void m_213694_(WorldGenLevel level,StructureManager structures,ChunkGenerator generator,RandomSource random,BoundingBox chunkBounds,ChunkPos chunk,BlockPos pivot){
        // Grading runs first, so road blocks and clearing written afterwards win in shared
        // columns.
        for(BlockPos p:grading)if(chunkBounds.m_71051_(p))SocietyTerrain.gradeColumn(level,p);
        // A cell becomes a stair only when exactly one horizontal neighbour road is one block
        // lower, facing away from that side; two such neighbours fall back to the plain block. The
        // four blocks above are always cleared, and higher ones up to 64 only when both nature
        // checks agree. Below, up to 16 blocks are filled, a different block after the third,
        // stopping at the build floor or at the first block that passes both state checks.
        for(BlockPos p:this.cells){if(!chunkBounds.m_71051_(p))continue;BlockState state=Blocks.f_50222_.m_49966_();Direction down=null;for(Direction d:Direction.Plane.HORIZONTAL){Integer y=heights.get(ChunkPos.m_45589_(p.m_123341_()+d.m_122429_(),p.m_123343_()+d.m_122431_()));if(y!=null&&y==p.m_123342_()-1){if(down!=null){down=null;break;}down=d;}}if(down!=null)state=Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_,down.m_122424_());SocietyTerrain.foundation(level,p);level.m_7731_(p,state,2);for(int y=1;y<=64&&p.m_123342_()+y<level.m_151558_();y++){BlockPos above=p.m_6630_(y);if(y<=4||VillageNatureProtection.nature(level.m_8055_(above))&&VillageNatureProtection.forbidden(level,above,level.m_8055_(above)))level.m_7731_(above,Blocks.f_50016_.m_49966_(),2);}for(int depth=1;depth<=16&&p.m_123342_()-depth>level.m_141937_();depth++){BlockPos below=p.m_6625_(depth);BlockState old=level.m_8055_(below);if(old.m_280296_()&&old.m_60819_().m_76178_())break;level.m_7731_(below,depth<=3?Blocks.f_50493_.m_49966_():Blocks.f_50069_.m_49966_(),2);}}
        // The footprint box is 3 by 6 by 3. The unrotated template counts as facing east, and
        // rotating about (1,0,1) turns it around the centre column so the footprint stays put.
        // Foundations and template placement are clipped to the current chunk.
        StructureTemplate lamp=level.m_6018_().m_215082_().m_230359_(theme.template("path_lantern"));for(BlockPos at:lanterns){BoundingBox box=new BoundingBox(at.m_123341_(),at.m_123342_(),at.m_123343_(),at.m_123341_()+2,at.m_123342_()+5,at.m_123343_()+2);if(!box.m_71049_(chunkBounds))continue;Rotation rotation=switch(lanternFacing(at)){case SOUTH->Rotation.CLOCKWISE_90;case WEST->Rotation.CLOCKWISE_180;case NORTH->Rotation.COUNTERCLOCKWISE_90;default->Rotation.NONE;};StructurePlaceSettings settings=new StructurePlaceSettings().m_74379_(rotation).m_74385_(new BlockPos(1,0,1)).m_74381_(chunkBounds).m_74402_(true).m_74392_(true);for(int x=0;x<3;x++)for(int z=0;z<3;z++){BlockPos floor=at.m_7918_(x,0,z);if(chunkBounds.m_71051_(floor))SocietyTerrain.foundation(level,floor);}lamp.m_230328_(level,at,at,settings,random,2);}
    }
}
