// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;

/** The game's own blocks that the mod names. */
public class Blocks {
    public static final Block f_50016_ = register("air", new AirBlock(BlockBehaviour.Properties.m_284310_().m_60910_()));
    public static final Block f_49990_ = register("water", new LiquidBlock(Fluids.WATER, BlockBehaviour.Properties.m_284310_().m_60910_().m_60978_(100.0F)));
    public static final Block f_49991_ = register("f_49991_", new Block(solid()));
    public static final Block f_49992_ = register("sand", new Block(solid()));
    public static final Block f_49994_ = register("f_49994_", new Block(solid()));
    public static final Block f_49996_ = register("f_49996_", new Block(solid()));
    public static final Block f_49997_ = register("f_49997_", new Block(solid()));
    public static final Block f_49999_ = register("f_49999_", new Block(solid()));
    public static final Block f_50000_ = register("f_50000_", new RotatedPillarBlock(solid()));
    public static final Block f_50001_ = register("f_50001_", new Block(solid()));
    public static final Block f_50002_ = register("f_50002_", new Block(solid()));
    public static final Block f_50004_ = register("f_50004_", new Block(solid()));
    public static final Block f_50005_ = register("f_50005_", new RotatedPillarBlock(solid()));
    public static final Block f_50033_ = register("f_50033_", new Block(solid()));
    public static final Block f_50034_ = register("f_50034_", new Block(solid()));
    public static final Block f_50035_ = register("f_50035_", new Block(solid()));
    public static final Block f_50036_ = register("f_50036_", new Block(solid()));
    public static final Block f_50037_ = register("f_50037_", new Block(solid()));
    public static final Block f_50038_ = register("f_50038_", new DoublePlantBlock(plant()));
    public static final Block f_50041_ = register("f_50041_", new Block(solid()));
    public static final Block f_50042_ = register("f_50042_", new Block(solid()));
    public static final Block f_50050_ = register("f_50050_", new Block(solid()));
    public static final Block f_50051_ = register("f_50051_", new Block(solid()));
    public static final Block f_50058_ = register("f_50058_", new Block(solid()));
    public static final Block f_50061_ = register("f_50061_", new Block(solid()));
    public static final Block f_50062_ = register("f_50062_", new Block(solid()));
    public static final Block f_50069_ = register("stone", new Block(solid()));
    public static final Block f_50071_ = register("f_50071_", new Block(solid()));
    public static final Block f_50072_ = register("f_50072_", new Block(solid()));
    public static final Block f_50073_ = register("f_50073_", new Block(solid()));
    public static final Block f_50074_ = register("f_50074_", new Block(solid()));
    public static final Block f_50079_ = register("f_50079_", new Block(solid()));
    public static final Block f_50080_ = register("obsidian", new Block(solid().m_60913_(50.0F, 1200.0F)));
    public static final Block f_50084_ = register("f_50084_", new Block(solid()));
    public static final Block f_50087_ = register("chest", new ChestBlock(solid()));
    public static final Block f_50098_ = register("f_50098_", new Block(solid()));
    public static final Block f_50106_ = register("f_50106_", new Block(solid()));
    public static final Block f_50111_ = register("f_50111_", new Block(solid()));
    public static final Block f_50112_ = register("f_50112_", new Block(solid()));
    public static final Block f_50113_ = register("f_50113_", new Block(solid()));
    public static final Block f_50114_ = register("f_50114_", new Block(solid()));
    public static final Block f_50115_ = register("f_50115_", new Block(solid()));
    public static final Block f_50116_ = register("f_50116_", new Block(solid()));
    public static final Block f_50117_ = register("f_50117_", new Block(solid()));
    public static final Block f_50118_ = register("f_50118_", new Block(solid()));
    public static final Block f_50119_ = register("f_50119_", new Block(solid()));
    public static final Block f_50120_ = register("f_50120_", new Block(solid()));
    public static final Block f_50121_ = register("f_50121_", new Block(solid()));
    public static final Block f_50122_ = register("f_50122_", new Block(solid()));
    public static final Block f_50125_ = register("f_50125_", new SnowLayerBlock(solid()));
    public static final Block f_50126_ = register("f_50126_", new Block(solid()));
    public static final Block f_50127_ = register("f_50127_", new Block(solid()));
    public static final Block f_50128_ = register("f_50128_", new Block(solid()));
    public static final Block f_50129_ = register("f_50129_", new Block(solid()));
    public static final Block f_50130_ = register("f_50130_", new Block(solid()));
    public static final Block f_50132_ = register("f_50132_", new Block(solid()));
    public static final Block f_50133_ = register("f_50133_", new Block(solid()));
    public static final Block f_50155_ = register("f_50155_", new Block(solid()));
    public static final Block f_50166_ = register("iron_door", new DoorBlock(solid()));
    public static final Block f_50180_ = register("f_50180_", new Block(solid()));
    public static final Block f_50181_ = register("f_50181_", new Block(solid()));
    public static final Block f_50182_ = register("f_50182_", new Block(solid()));
    public static final Block f_50183_ = register("f_50183_", new Block(solid()));
    public static final Block f_50184_ = register("f_50184_", new RotatedPillarBlock(solid()));
    public static final Block f_50186_ = register("f_50186_", new Block(solid()));
    public static final Block f_50191_ = register("f_50191_", new VineBlock(plant()));
    public static final Block f_50194_ = register("f_50194_", new StairBlock(solid()));
    public static final Block f_50196_ = register("f_50196_", new Block(solid()));
    public static final Block f_50203_ = register("f_50203_", new Block(solid()));
    public static final Block f_50207_ = register("f_50207_", new Block(solid()));
    public static final Block f_50209_ = register("f_50209_", new Block(solid()));
    public static final Block f_50211_ = register("f_50211_", new Block(solid()));
    public static final Block f_50215_ = register("f_50215_", new Block(solid()));
    public static final Block f_50222_ = register("f_50222_", new Block(solid()));
    public static final Block f_50223_ = register("f_50223_", new Block(solid()));
    public static final Block f_50224_ = register("f_50224_", new Block(solid()));
    public static final Block f_50225_ = register("f_50225_", new Block(solid()));
    public static final Block f_50228_ = register("f_50228_", new Block(solid()));
    public static final Block f_50256_ = register("f_50256_", new Block(solid()));
    public static final Block f_50261_ = register("f_50261_", new Block(solid()));
    public static final Block f_50281_ = register("f_50281_", new Block(solid()));
    public static final Block f_50283_ = register("f_50283_", new Block(solid()));
    public static final Block f_50287_ = register("f_50287_", new Block(solid()));
    public static final Block f_50291_ = register("f_50291_", new Block(solid()));
    public static final Block f_50325_ = register("trapped_chest", new ChestBlock(solid()));
    public static final Block f_50333_ = register("f_50333_", new Block(solid()));
    public static final Block f_50334_ = register("f_50334_", new Block(solid()));
    public static final Block f_50335_ = register("f_50335_", new Block(solid()));
    public static final Block f_50340_ = register("f_50340_", new Block(solid()));
    public static final Block f_50350_ = register("f_50350_", new Block(solid()));
    public static final Block f_50352_ = register("f_50352_", new Block(solid()));
    public static final Block f_50354_ = register("f_50354_", new Block(solid()));
    public static final Block f_50356_ = register("f_50356_", new Block(solid()));
    public static final Block f_50357_ = register("f_50357_", new Block(solid()));
    public static final Block f_50358_ = register("f_50358_", new Block(solid()));
    public static final Block f_50359_ = register("f_50359_", new DoublePlantBlock(plant()));
    public static final Block f_50360_ = register("f_50360_", new Block(solid()));
    public static final Block f_50386_ = register("f_50386_", new Block(solid()));
    public static final Block f_50387_ = register("f_50387_", new Block(solid()));
    public static final Block f_50399_ = register("f_50399_", new SlabBlock(solid()));
    public static final Block f_50403_ = register("f_50403_", new Block(solid()));
    public static final Block f_50405_ = register("f_50405_", new SlabBlock(solid()));
    public static final Block f_50409_ = register("f_50409_", new Block(solid()));
    public static final Block f_50411_ = register("f_50411_", new Block(solid()));
    public static final Block f_50418_ = register("f_50418_", new BannerBlock(solid()));
    public static final Block f_50440_ = register("grass_block", new Block(solid()));
    public static final Block f_50450_ = register("f_50450_", new Block(solid()));
    public static final Block f_50454_ = register("f_50454_", new Block(solid()));
    public static final Block f_50470_ = register("f_50470_", new Block(solid()));
    public static final Block f_50472_ = register("f_50472_", new Block(solid()));
    public static final Block f_50479_ = register("f_50479_", new Block(solid()));
    public static final Block f_50481_ = register("f_50481_", new Block(solid()));
    public static final Block f_50483_ = register("f_50483_", new Block(solid()));
    public static final Block f_50489_ = register("f_50489_", new Block(solid()));
    public static final Block f_50493_ = register("dirt", new Block(solid()));
    public static final Block f_50494_ = register("f_50494_", new Block(solid()));
    public static final Block f_50495_ = register("f_50495_", new Block(solid()));
    public static final Block f_50496_ = register("f_50496_", new Block(solid()));
    public static final Block f_50497_ = register("f_50497_", new Block(solid()));
    public static final Block f_50498_ = register("f_50498_", new Block(solid()));
    public static final Block f_50499_ = register("f_50499_", new Block(solid()));
    public static final Block f_50501_ = register("f_50501_", new Block(solid()));
    public static final Block f_50504_ = register("f_50504_", new Block(solid()));
    public static final Block f_50505_ = register("f_50505_", new Block(solid()));
    public static final Block f_50542_ = register("f_50542_", new Block(solid()));
    public static final Block f_50543_ = register("f_50543_", new Block(solid()));
    public static final Block f_50546_ = register("f_50546_", new Block(solid()));
    public static final Block f_50567_ = register("f_50567_", new Block(solid()));
    public static final Block f_50568_ = register("f_50568_", new Block(solid()));
    public static final Block f_50571_ = register("bamboo", new BambooStalkBlock(solid()));
    public static final Block f_50599_ = register("f_50599_", new Block(solid()));
    public static final Block f_50607_ = register("f_50607_", new Block(solid()));
    public static final Block f_50609_ = register("f_50609_", new Block(solid()));
    public static final Block f_50611_ = register("f_50611_", new Block(solid()));
    public static final Block f_50618_ = register("barrel", new BarrelBlock(solid()));
    public static final Block f_50621_ = register("f_50621_", new Block(solid()));
    public static final Block f_50645_ = register("f_50645_", new Block(solid()));
    public static final Block f_50652_ = register("f_50652_", new Block(solid()));
    public static final Block f_50677_ = register("structure_block", new StructureBlock(solid()));
    public static final Block f_50680_ = register("f_50680_", new Block(solid()));
    public static final Block f_50681_ = register("f_50681_", new Block(solid()));
    public static final Block f_50682_ = register("f_50682_", new Block(solid()));
    public static final Block f_50683_ = register("f_50683_", new CampfireBlock(solid()));
    public static final Block f_50684_ = register("f_50684_", new Block(solid()));
    public static final Block f_50685_ = register("sweet_berry_bush", new SweetBerryBushBlock(plant().m_60977_()));
    public static final Block f_50701_ = register("f_50701_", new Block(solid()));
    public static final Block f_50711_ = register("f_50711_", new Block(solid()));
    public static final Block f_50716_ = register("f_50716_", new Block(solid()));
    public static final Block f_50734_ = register("f_50734_", new Block(solid()));
    public static final Block f_50735_ = register("f_50735_", new Block(solid()));
    public static final Block f_50737_ = register("f_50737_", new Block(solid()));
    public static final Block f_50741_ = register("f_50741_", new Block(solid()));
    public static final Block f_50752_ = register("f_50752_", new Block(solid()));
    public static final Block f_152468_ = register("f_152468_", new Block(solid()));
    public static final Block f_152469_ = register("f_152469_", new Block(solid()));
    public static final Block f_152470_ = register("f_152470_", new Block(solid()));
    public static final Block f_152471_ = register("f_152471_", new Block(solid()));
    public static final Block f_152475_ = register("f_152475_", new MultifaceBlock(plant()));
    public static final Block f_152480_ = register("f_152480_", new Block(solid()));
    public static final Block f_152481_ = register("f_152481_", new Block(solid()));
    public static final Block f_152496_ = register("tuff", new Block(solid()));
    public static final Block f_152497_ = register("f_152497_", new Block(solid()));
    public static final Block f_152498_ = register("f_152498_", new Block(solid()));
    public static final Block f_152499_ = register("powder_snow", new PowderSnowBlock(plant().m_60978_(0.25F)));
    public static final Block f_152505_ = register("f_152505_", new Block(solid()));
    public static final Block f_152506_ = register("f_152506_", new Block(solid()));
    public static final Block f_152537_ = register("f_152537_", new Block(solid()));
    public static final Block f_152538_ = register("f_152538_", new Block(solid()));
    public static final Block f_152539_ = register("f_152539_", new Block(solid()));
    public static final Block f_152540_ = register("f_152540_", new Block(solid()));
    public static final Block f_152541_ = register("f_152541_", new Block(solid()));
    public static final Block f_152542_ = register("f_152542_", new Block(solid()));
    public static final Block f_152543_ = register("f_152543_", new Block(solid()));
    public static final Block f_152544_ = register("f_152544_", new Block(solid()));
    public static final Block f_152548_ = register("f_152548_", new Block(solid()));
    public static final Block f_152549_ = register("f_152549_", new Block(solid()));
    public static final Block f_152550_ = register("f_152550_", new Block(solid()));
    public static final Block f_152551_ = register("f_152551_", new Block(solid()));
    public static final Block f_152555_ = register("f_152555_", new Block(solid()));
    public static final Block f_152559_ = register("f_152559_", new Block(solid()));
    public static final Block f_152587_ = register("f_152587_", new Block(solid()));
    public static final Block f_152588_ = register("f_152588_", new PointedDripstoneBlock(solid()));
    public static final Block f_152593_ = register("f_152593_", new Block(solid()));
    public static final Block f_220833_ = register("f_220833_", new Block(solid()));
    public static final Block f_220843_ = register("f_220843_", new Block(solid()));
    public static final Block f_220855_ = register("f_220855_", new Block(solid()));
    public static final Block f_220856_ = register("f_220856_", new MultifaceBlock(plant()));
    public static final Block f_220859_ = register("f_220859_", new Block(solid()));
    public static final Block f_220861_ = register("f_220861_", new Block(solid()));
    public static final Block f_220864_ = register("f_220864_", new Block(solid()));
    public static final Block f_271115_ = register("f_271115_", new Block(solid()));
    public static final Block f_271170_ = register("f_271170_", new Block(solid()));
    public static final Block f_271301_ = register("f_271301_", new Block(solid()));
    public static final Block f_271304_ = register("f_271304_", new Block(solid()));
    public static final Block f_271326_ = register("f_271326_", new Block(solid()));
    public static final Block f_271445_ = register("f_271445_", new PinkPetalsBlock(plant()));
    /** A bed, in vanilla's beds tag; the mod finds beds by that tag (set one from the console). */
    public static final Block RED_BED = register("red_bed", new BedBlock(solid()));
    public static final Block ANVIL = register("anvil", new AnvilBlock(solid()));
    public static final Block LECTERN = register("lectern", new LecternBlock(solid()));
    public static final Block CHISELED_BOOKSHELF = register("chiseled_bookshelf", new ChiseledBookShelfBlock(solid()));
    /** A stair and a slab, seats of a tavern (set them from the console). */
    public static final Block OAK_STAIRS = register("oak_stairs", new StairBlock(solid()));
    public static final Block OAK_SLAB = register("oak_slab", new SlabBlock(solid()));
    /** The woods of the trees that the biomes' decoration grows (forest, taiga, jungle, ... as `--biome` worlds show). */
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock(solid()));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(solid()));
    public static final Block BIRCH_LOG = register("birch_log", new RotatedPillarBlock(solid()));
    public static final Block BIRCH_LEAVES = register("birch_leaves", new LeavesBlock(solid()));
    public static final Block SPRUCE_LOG = register("spruce_log", new RotatedPillarBlock(solid()));
    public static final Block SPRUCE_LEAVES = register("spruce_leaves", new LeavesBlock(solid()));
    public static final Block DARK_OAK_LOG = register("dark_oak_log", new RotatedPillarBlock(solid()));
    public static final Block DARK_OAK_LEAVES = register("dark_oak_leaves", new LeavesBlock(solid()));
    public static final Block JUNGLE_LOG = register("jungle_log", new RotatedPillarBlock(solid()));
    public static final Block JUNGLE_LEAVES = register("jungle_leaves", new LeavesBlock(solid()));
    public static final Block ACACIA_LOG = register("acacia_log", new RotatedPillarBlock(solid()));
    public static final Block ACACIA_LEAVES = register("acacia_leaves", new LeavesBlock(solid()));
    public static final Block CHERRY_LOG = register("cherry_log", new RotatedPillarBlock(solid()));
    public static final Block CHERRY_LEAVES = register("cherry_leaves", new LeavesBlock(solid()));
    public static final Block MANGROVE_LOG = register("mangrove_log", new RotatedPillarBlock(solid()));
    public static final Block MANGROVE_LEAVES = register("mangrove_leaves", new LeavesBlock(solid()));

    static {
        BuiltInRegistries.f_256975_.bindTag(net.minecraft.tags.BlockTags.f_13038_, java.util.List.of(RED_BED));
        // Vanilla's logs and leaves tags (the mod reads f_13035_ as leaves, f_13106_ as logs).
        BuiltInRegistries.f_256975_.bindTag(net.minecraft.tags.BlockTags.f_13106_, java.util.List.of(OAK_LOG, BIRCH_LOG, SPRUCE_LOG,
                DARK_OAK_LOG, JUNGLE_LOG, ACACIA_LOG, CHERRY_LOG, MANGROVE_LOG));
        BuiltInRegistries.f_256975_.bindTag(net.minecraft.tags.BlockTags.f_13035_, java.util.List.of(OAK_LEAVES, BIRCH_LEAVES,
                SPRUCE_LEAVES, DARK_OAK_LEAVES, JUNGLE_LEAVES, ACACIA_LEAVES, CHERRY_LEAVES, MANGROVE_LEAVES));
        // The dirt tag (f_144274_), and the small flowers (f_13037_) and flowers (f_13041_): those the village gardens and Elowen's grow.
        BuiltInRegistries.f_256975_.bindTag(net.minecraft.tags.BlockTags.f_144274_, java.util.List.of(f_50493_, f_50440_));
        java.util.List<Block> flowers = java.util.List.of(f_50111_, f_50112_, f_50113_, f_50114_, f_50115_, f_50120_, f_50121_, f_50071_);
        BuiltInRegistries.f_256975_.bindTag(net.minecraft.tags.BlockTags.f_13037_, flowers);
        BuiltInRegistries.f_256975_.bindTag(net.minecraft.tags.BlockTags.f_13041_, flowers);
    }

    /**
     * Registers a block under its game id; blocks whose id the stand-in does not know are
     * registered under their field name, so they still save and load.
     */
    private static Block register(String name, Block block) {
        BuiltInRegistries.f_256975_.register(new ResourceLocation(name), block);
        return block;
    }

    private static BlockBehaviour.Properties plant() {
        return BlockBehaviour.Properties.m_284310_().m_60910_().m_60978_(0.0F);
    }

    private static BlockBehaviour.Properties solid() {
        return BlockBehaviour.Properties.m_284310_().m_60978_(1.0F);
    }
}
