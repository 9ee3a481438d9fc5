/*
 * Captures a domain's block volume into a palette-indexed snapshot and writes it to NBT journal
 * data. Callers fill it cell by cell with capture, gather pending block and fluid ticks with
 * captureTicks and persist it through encode. decode rebuilds a snapshot after validating every
 * field, and restoreTicks reschedules the saved ticks. Each states entry is an index into palette,
 * and paletteIds maps a state back to that index so repeated states share one entry.
 */
package nl.dorranor.toji.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.TickContainerAccess;
import net.minecraft.world.ticks.TickPriority;

/**
 * Cell indexes are positions in layout.cells(); states, the blockEntities keys and position(index)
 * all share that numbering.
 */
final class DomainSnapshot {
    /**
     * decode refuses any journal whose Format differs from this value.
     */
    static final int FORMAT=1;
    final UUID id; final ResourceLocation dimension; final BlockPos origin; final DomainLayout layout; final int[]states;
    final List<BlockState>palette=new ArrayList<>(); final Map<BlockState,Integer>paletteIds=new HashMap<>();
    /**
     * blockEntities holds entries only for cells that had a block entity, keyed by cell index;
     * ticks holds one tag per saved tick in the layout built by tick.
     */
    final Map<Integer,CompoundTag>blockEntities=new HashMap<>(); final List<CompoundTag>ticks=new ArrayList<>();
    DomainSnapshot(UUID id,ServerLevel level,BlockPos origin,DomainLayout layout){this(id,level.m_46472_().m_135782_(),origin,layout);}
    /**
     * Every states entry starts at -1, marking a cell not yet captured; the array length is the
     * layout's cell count, which decode checks against the saved States.
     */
    private DomainSnapshot(UUID id,ResourceLocation dimension,BlockPos origin,DomainLayout layout){this.id=id;this.dimension=dimension;this.origin=origin.m_7949_();this.layout=layout;states=new int[layout.cells().size()];Arrays.fill(states,-1);}
    BlockPos position(int index){DomainLayout.Cell c=layout.cells().get(index);return origin.m_7918_(c.x(),c.y(),c.z());}
    /**
     * Inverse of position: subtracts origin per axis and asks the layout about the relative cell,
     * e.g. origin (10,64,10) and pos (12,65,10) test cell (2,1,0).
     */
    boolean contains(BlockPos pos){return layout.contains(pos.m_123341_()-origin.m_123341_(),pos.m_123342_()-origin.m_123342_(),pos.m_123343_()-origin.m_123343_());}
    /**
     * Reads the cell's state and gives it a palette id: the first new state gets 0, the next new
     * one 1, and repeats reuse theirs. A tag from the cell's block entity is stored under the cell
     * index. A state for which the predicate holds but with no block entity throws, and the map is
     * capped at 8192 block entities.
     */
    void capture(ServerLevel level,int index){BlockPos pos=position(index);BlockState state=level.m_8055_(pos);states[index]=paletteIds.computeIfAbsent(state,s->{palette.add(s);return palette.size()-1;});BlockEntity be=level.m_7702_(pos);if(state.m_155947_()&&be==null)throw new IllegalStateException("Missing block entity at "+pos);if(be!=null){if(blockEntities.size()>=8192)throw new IllegalStateException("Too many block entities in one domain");blockEntities.put(index,be.m_187480_().m_6426_());}}
    /**
     * Valid only once the cell has been captured or decoded; an index still at -1 has no palette
     * entry.
     */
    BlockState state(int index){return palette.get(states[index]);}
    /**
     * Only LevelChunkTicks containers are accepted, because the tick methods below are called on
     * that type; any other container throws.
     */
    private static <T> LevelChunkTicks<T> chunkTicks(TickContainerAccess<T> access){if(!(access instanceof LevelChunkTicks<T> chunk))throw new IllegalStateException("Unsupported domain chunk tick container: "+access.getClass().getName());return chunk;}
    /** Stores pending block and fluid ticks inside the domain with delays relative to the current game time. */
    void captureTicks(ServerLevel level,List<ChunkPos>chunks){long now=level.m_46467_();for(ChunkPos pos:chunks){LevelChunk chunk=level.m_7726_().m_7131_(pos.f_45578_,pos.f_45579_);if(chunk==null)throw new IllegalStateException("Domain chunk unloaded before snapshot");chunkTicks(chunk.m_183531_()).m_193196_().filter(t->contains(t.f_193377_())).forEach(t->tick(t.f_193377_(),BuiltInRegistries.f_256975_.m_7981_(t.f_193376_()),false,t.f_193378_()-now,t.f_193379_().m_193445_(),t.f_193380_()));chunkTicks(chunk.m_183526_()).m_193196_().filter(t->contains(t.f_193377_())).forEach(t->tick(t.f_193377_(),BuiltInRegistries.f_257020_.m_7981_(t.f_193376_()),true,t.f_193378_()-now,t.f_193379_().m_193445_(),t.f_193380_()));}}
    /**
     * The delay is clamped to 1..Integer.MAX_VALUE before the int cast: a tick already 3 game
     * ticks overdue (delay -3) is saved as 1, and a delay beyond int range saves as
     * Integer.MAX_VALUE instead of wrapping negative.
     */
    private void tick(BlockPos pos,ResourceLocation type,boolean fluid,long delay,int priority,long order){CompoundTag tag=new CompoundTag();tag.m_128356_("Pos",pos.m_121878_());tag.m_128359_("Type",type.toString());tag.m_128379_("Fluid",fluid);tag.m_128405_("Delay",(int)Math.max(1,Math.min(Integer.MAX_VALUE,delay)));tag.m_128405_("Priority",priority);tag.m_128356_("Order",order);ticks.add(tag);}
    /** Drops pending ticks inside the domain and reschedules the saved ones in their original order. */
    void restoreTicks(ServerLevel level,List<ChunkPos>chunks){for(ChunkPos pos:chunks){LevelChunk chunk=level.m_7726_().m_7131_(pos.f_45578_,pos.f_45579_);if(chunk==null)throw new IllegalStateException("Domain chunk unloaded during restore");chunkTicks(chunk.m_183531_()).m_193183_(t->contains(t.f_193377_()));chunkTicks(chunk.m_183526_()).m_193183_(t->contains(t.f_193377_()));}List<CompoundTag>ordered=new ArrayList<>(ticks);ordered.sort(Comparator.comparingInt((CompoundTag t)->t.m_128451_("Delay")).thenComparingInt(t->t.m_128451_("Priority")).thenComparingLong(t->t.m_128454_("Order")));for(CompoundTag tag:ordered){BlockPos pos=BlockPos.m_122022_(tag.m_128454_("Pos"));ResourceLocation type=new ResourceLocation(tag.m_128461_("Type"));int delay=tag.m_128451_("Delay");TickPriority priority=TickPriority.m_193446_(tag.m_128451_("Priority"));if(tag.m_128471_("Fluid")){Fluid fluid=BuiltInRegistries.f_257020_.m_6612_(type).orElseThrow(()->new IllegalStateException("Missing saved fluid "+type));level.m_186473_(pos,fluid,delay,priority);} else {Block block=BuiltInRegistries.f_256975_.m_6612_(type).orElseThrow(()->new IllegalStateException("Missing saved tick block "+type));level.m_186464_(pos,block,delay,priority);}}}
    /**
     * Palette entries are written in id order so the States indices keep pointing at the same
     * states. Radius is always written, but decode uses it only when no four-element Box is
     * present.
     */
    CompoundTag encode(){CompoundTag tag=new CompoundTag();tag.m_128405_("Format",FORMAT);tag.m_128362_("Id",id);tag.m_128359_("Dimension",dimension.toString());tag.m_128356_("Origin",origin.m_121878_());tag.m_128405_("Radius",layout.radius());tag.m_128385_("States",states);if(layout.box()!=null)tag.m_128385_("Box",layout.box());ListTag colors=new ListTag();for(BlockState state:palette)colors.add(NbtUtils.m_129202_(state));tag.m_128365_("Palette",colors);ListTag entities=new ListTag();for(Map.Entry<Integer,CompoundTag>entry:blockEntities.entrySet()){CompoundTag b=new CompoundTag();b.m_128405_("Index",entry.getKey());b.m_128365_("Data",entry.getValue().m_6426_());entities.add(b);}tag.m_128365_("BlockEntities",entities);ListTag scheduled=new ListTag();for(CompoundTag tick:ticks)scheduled.add(tick.m_6426_());tag.m_128365_("Ticks",scheduled);return tag;}
    /**
     * Throws IllegalArgumentException on the first problem: wrong Format or missing Id, a Box not
     * of length 4, an empty palette or one above 65536 entries, an unregistered palette block, a
     * States length differing from the layout's cell count, a state id outside the palette, and a
     * block entity with an out-of-range or duplicate index or on a state failing capture's
     * block-entity predicate. A tick positioned outside the domain also throws.
     */
    static DomainSnapshot decode(CompoundTag tag){if(tag.m_128451_("Format")!=FORMAT||!tag.m_128403_("Id"))throw new IllegalArgumentException("Unsupported domain journal");int[]box=tag.m_128465_("Box");if(tag.m_128441_("Box")&&box.length!=4)throw new IllegalArgumentException("Invalid arena box");DomainLayout layout=box.length==4?DomainLayout.box(box[0],box[1],box[2],box[3]):DomainLayout.create(tag.m_128451_("Radius"));DomainSnapshot snapshot=new DomainSnapshot(tag.m_128342_("Id"),new ResourceLocation(tag.m_128461_("Dimension")),BlockPos.m_122022_(tag.m_128454_("Origin")),layout);ListTag palette=tag.m_128437_("Palette",Tag.TAG_COMPOUND);if(palette.isEmpty()||palette.size()>65536)throw new IllegalArgumentException("Invalid domain palette");for(Tag raw:palette){CompoundTag state=(CompoundTag)raw;ResourceLocation id=new ResourceLocation(state.m_128461_("Name"));if(!BuiltInRegistries.f_256975_.m_7804_(id))throw new IllegalArgumentException("Missing journal block "+id);snapshot.palette.add(NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(),state));}int[]states=tag.m_128465_("States");if(states.length!=snapshot.states.length)throw new IllegalArgumentException("Invalid domain volume");for(int i=0;i<states.length;i++){if(states[i]<0||states[i]>=snapshot.palette.size())throw new IllegalArgumentException("Invalid domain state");snapshot.states[i]=states[i];}for(Tag raw:tag.m_128437_("BlockEntities",Tag.TAG_COMPOUND)){CompoundTag b=(CompoundTag)raw;int index=b.m_128451_("Index");if(index<0||index>=states.length||!snapshot.state(index).m_155947_()||snapshot.blockEntities.put(index,b.m_128469_("Data").m_6426_())!=null)throw new IllegalArgumentException("Invalid saved block entity");}for(Tag raw:tag.m_128437_("Ticks",Tag.TAG_COMPOUND)){CompoundTag tick=(CompoundTag)raw;if(!snapshot.contains(BlockPos.m_122022_(tick.m_128454_("Pos"))))throw new IllegalArgumentException("Scheduled tick outside domain");snapshot.ticks.add(tick.m_6426_());}return snapshot;}
}
