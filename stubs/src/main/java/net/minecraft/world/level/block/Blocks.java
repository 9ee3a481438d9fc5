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
    public static final Block f_49991_ = register("lava", new LiquidBlock(Fluids.LAVA, BlockBehaviour.Properties.m_284310_().m_60910_().m_60978_(100.0F)));
    public static final Block f_49992_ = register("sand", new Block(solid()));
    public static final Block f_49994_ = register("gravel", new Block(solid()));
    public static final Block f_49996_ = register("iron_ore", new Block(solid()));
    public static final Block f_49997_ = register("coal_ore", new Block(solid()));
    public static final Block f_49999_ = register("oak_log", new RotatedPillarBlock(solid()));
    public static final Block f_50000_ = register("spruce_log", new RotatedPillarBlock(solid()));
    public static final Block f_50001_ = register("birch_log", new RotatedPillarBlock(solid()));
    public static final Block f_50002_ = register("jungle_log", new RotatedPillarBlock(solid()));
    public static final Block f_50004_ = register("dark_oak_log", new RotatedPillarBlock(solid()));
    /**
     * Registered, but kept out of the logs tag bound below, whereas vanilla's logs tag holds the
     * stripped logs too.
     */
    public static final Block f_50005_ = register("stripped_spruce_log", new RotatedPillarBlock(solid()));
    /**
     * Minecraft's cobweb lets things pass through it slowly; here it is a plain solid Block.
     */
    public static final Block f_50033_ = register("cobweb", new Block(solid()));
    public static final Block f_50034_ = register("grass", new BushBlock(plant()));
    public static final Block f_50035_ = register("fern", new BushBlock(plant()));
    public static final Block f_50036_ = register("dead_bush", new BushBlock(plant()));
    public static final Block f_50037_ = register("seagrass", new BushBlock(plant()));
    public static final Block f_50038_ = register("tall_seagrass", new DoublePlantBlock(plant()));
    public static final Block f_50041_ = register("white_wool", new Block(solid()));
    public static final Block f_50042_ = register("orange_wool", new Block(solid()));
    public static final Block f_50050_ = register("oak_leaves", new LeavesBlock(solid()));
    public static final Block f_50051_ = register("spruce_leaves", new LeavesBlock(solid()));
    public static final Block f_50058_ = register("glass", new Block(solid()));
    public static final Block f_50061_ = register("dispenser", new Block(solid()));
    public static final Block f_50062_ = register("sandstone", new Block(solid()));
    public static final Block f_50069_ = register("stone", new Block(solid()));
    public static final Block f_50071_ = register("lily_of_the_valley", new BushBlock(plant()));
    public static final Block f_50072_ = register("brown_mushroom", new BushBlock(plant()));
    public static final Block f_50073_ = register("red_mushroom", new BushBlock(plant()));
    public static final Block f_50074_ = register("gold_block", new Block(solid()));
    public static final Block f_50079_ = register("mossy_cobblestone", new Block(solid()));
    public static final Block f_50080_ = register("obsidian", new Block(solid().m_60913_(50.0F, 1200.0F)));
    public static final Block f_50084_ = register("soul_fire", new BaseFireBlock(plant(), 2.0F));
    public static final Block f_50087_ = register("chest", new ChestBlock(solid()));
    public static final Block f_50098_ = register("f_50098_", new Block(solid()));
    public static final Block f_50106_ = register("f_50106_", new Block(solid()));
    public static final Block f_50111_ = register("dandelion", new BushBlock(plant()));
    public static final Block f_50112_ = register("poppy", new BushBlock(plant()));
    public static final Block f_50113_ = register("blue_orchid", new BushBlock(plant()));
    public static final Block f_50114_ = register("allium", new BushBlock(plant()));
    public static final Block f_50115_ = register("azure_bluet", new BushBlock(plant()));
    public static final Block f_50116_ = register("red_tulip", new BushBlock(plant()));
    public static final Block f_50117_ = register("orange_tulip", new BushBlock(plant()));
    public static final Block f_50118_ = register("white_tulip", new BushBlock(plant()));
    public static final Block f_50119_ = register("pink_tulip", new BushBlock(plant()));
    public static final Block f_50120_ = register("oxeye_daisy", new BushBlock(plant()));
    public static final Block f_50121_ = register("cornflower", new BushBlock(plant()));
    public static final Block f_50122_ = register("granite", new Block(solid()));
    public static final Block f_50125_ = register("snow", new SnowLayerBlock(solid()));
    public static final Block f_50126_ = register("ice", new Block(solid()));
    public static final Block f_50127_ = register("snow_block", new Block(solid()));
    /**
     * A plain solid Block here: it does not hurt what touches it as Minecraft's cactus does.
     */
    public static final Block f_50128_ = register("cactus", new Block(solid()));
    public static final Block f_50129_ = register("clay", new Block(solid()));
    /**
     * Minecraft's sugar cane has no collision; built from solid() here, it is not marked without
     * collision.
     */
    public static final Block f_50130_ = register("sugar_cane", new Block(solid()));
    public static final Block f_50132_ = register("oak_fence", new Block(solid()));
    public static final Block f_50133_ = register("pumpkin", new Block(solid()));
    /**
     * Minecraft's ladder is a thin, wall-mounted LadderBlock; here it is a plain solid Block.
     */
    public static final Block f_50155_ = register("ladder", new Block(solid()));
    public static final Block f_50166_ = register("iron_door", new DoorBlock(solid()));
    public static final Block f_50180_ = register("f_50180_", new Block(solid()));
    public static final Block f_50181_ = register("f_50181_", new Block(solid()));
    public static final Block f_50182_ = register("f_50182_", new Block(solid()));
    public static final Block f_50183_ = register("f_50183_", new Block(solid()));
    public static final Block f_50184_ = register("chain", new RotatedPillarBlock(solid()));
    public static final Block f_50186_ = register("melon", new Block(solid()));
    public static final Block f_50191_ = register("vine", new VineBlock(plant()));
    public static final Block f_50194_ = register("stone_brick_stairs", new StairBlock(solid()));
    public static final Block f_50196_ = register("lily_pad", new BushBlock(plant()));
    public static final Block f_50203_ = register("white_stained_glass", new Block(solid()));
    public static final Block f_50207_ = register("yellow_stained_glass", new Block(solid()));
    public static final Block f_50209_ = register("pink_stained_glass", new Block(solid()));
    public static final Block f_50211_ = register("light_gray_stained_glass", new Block(solid()));
    public static final Block f_50215_ = register("brown_stained_glass", new Block(solid()));
    public static final Block f_50222_ = register("stone_bricks", new Block(solid()));
    public static final Block f_50223_ = register("mossy_stone_bricks", new Block(solid()));
    public static final Block f_50224_ = register("cracked_stone_bricks", new Block(solid()));
    public static final Block f_50225_ = register("chiseled_stone_bricks", new Block(solid()));
    public static final Block f_50228_ = register("diorite", new Block(solid()));
    public static final Block f_50256_ = register("f_50256_", new Block(solid()));
    public static final Block f_50261_ = register("redstone_lamp", new RedstoneLampBlock(solid()));
    public static final Block f_50281_ = register("polished_diorite", new Block(solid()));
    public static final Block f_50283_ = register("f_50283_", new Block(solid()));
    public static final Block f_50287_ = register("white_terracotta", new Block(solid()));
    public static final Block f_50291_ = register("yellow_terracotta", new Block(solid()));
    public static final Block f_50325_ = register("trapped_chest", new ChestBlock(solid()));
    public static final Block f_50333_ = register("f_50333_", new Block(solid()));
    public static final Block f_50334_ = register("andesite", new Block(solid()));
    public static final Block f_50335_ = register("hay_block", new Block(solid()));
    public static final Block f_50340_ = register("yellow_carpet", new Block(solid()));
    public static final Block f_50350_ = register("red_carpet", new Block(solid()));
    public static final Block f_50352_ = register("terracotta", new Block(solid()));
    public static final Block f_50354_ = register("packed_ice", new Block(solid()));
    public static final Block f_50356_ = register("lilac", new DoublePlantBlock(plant()));
    public static final Block f_50357_ = register("rose_bush", new DoublePlantBlock(plant()));
    public static final Block f_50358_ = register("peony", new DoublePlantBlock(plant()));
    public static final Block f_50359_ = register("tall_grass", new DoublePlantBlock(plant()));
    public static final Block f_50360_ = register("large_fern", new DoublePlantBlock(plant()));
    public static final Block f_50386_ = register("sea_lantern", new Block(solid()));
    public static final Block f_50387_ = register("polished_andesite", new Block(solid()));
    public static final Block f_50399_ = register("spruce_slab", new SlabBlock(solid()));
    public static final Block f_50403_ = register("dark_oak_slab", new SlabBlock(solid()));
    public static final Block f_50405_ = register("smooth_stone_slab", new SlabBlock(solid()));
    public static final Block f_50409_ = register("cobblestone_slab", new SlabBlock(solid()));
    public static final Block f_50411_ = register("stone_brick_slab", new SlabBlock(solid()));
    public static final Block f_50418_ = register("yellow_banner", new BannerBlock(solid()));
    public static final Block f_50440_ = register("grass_block", new Block(solid()));
    /**
     * A plain Block here, so standing on it does no harm, unlike Minecraft's magma block.
     */
    public static final Block f_50450_ = register("magma_block", new Block(solid()));
    public static final Block f_50454_ = register("structure_void", new Block(solid()));
    public static final Block f_50470_ = register("smooth_stone", new Block(solid()));
    public static final Block f_50472_ = register("f_50472_", new Block(solid()));
    public static final Block f_50479_ = register("spruce_fence", new Block(solid()));
    public static final Block f_50481_ = register("jungle_fence", new Block(solid()));
    public static final Block f_50483_ = register("dark_oak_fence", new Block(solid()));
    public static final Block f_50489_ = register("f_50489_", new Block(solid()));
    public static final Block f_50493_ = register("dirt", new Block(solid()));
    public static final Block f_50494_ = register("yellow_concrete", new Block(solid()));
    public static final Block f_50495_ = register("lime_concrete", new Block(solid()));
    public static final Block f_50496_ = register("pink_concrete", new Block(solid()));
    public static final Block f_50497_ = register("gray_concrete", new Block(solid()));
    public static final Block f_50498_ = register("light_gray_concrete", new Block(solid()));
    public static final Block f_50499_ = register("cyan_concrete", new Block(solid()));
    public static final Block f_50501_ = register("blue_concrete", new Block(solid()));
    public static final Block f_50504_ = register("red_concrete", new Block(solid()));
    public static final Block f_50505_ = register("black_concrete", new Block(solid()));
    public static final Block f_50542_ = register("white_concrete", new Block(solid()));
    public static final Block f_50543_ = register("orange_concrete", new Block(solid()));
    public static final Block f_50546_ = register("coarse_dirt", new Block(solid()));
    public static final Block f_50567_ = register("sea_pickle", new Block(solid()));
    public static final Block f_50568_ = register("blue_ice", new Block(solid()));
    public static final Block f_50571_ = register("bamboo", new BambooStalkBlock(solid()));
    /**
     * Vanilla's dirt tag includes podzol, coarse dirt, rooted dirt, moss block and mud; the dirt
     * tag bound below holds only dirt and grass block.
     */
    public static final Block f_50599_ = register("podzol", new Block(solid()));
    public static final Block f_50607_ = register("f_50607_", new Block(solid()));
    public static final Block f_50609_ = register("stone_brick_wall", new Block(solid()));
    public static final Block f_50611_ = register("f_50611_", new Block(solid()));
    public static final Block f_50618_ = register("barrel", new BarrelBlock(solid()));
    public static final Block f_50621_ = register("f_50621_", new Block(solid()));
    public static final Block f_50645_ = register("f_50645_", new Block(solid()));
    public static final Block f_50652_ = register("cobblestone", new Block(solid()));
    public static final Block f_50677_ = register("structure_block", new StructureBlock(solid()));
    public static final Block f_50680_ = register("bell", new BellBlock(solid()));
    public static final Block f_50681_ = register("lantern", new Block(solid()));
    public static final Block f_50682_ = register("soul_lantern", new Block(solid()));
    public static final Block f_50683_ = register("campfire", new CampfireBlock(solid()));
    public static final Block f_50684_ = register("soul_campfire", new CampfireBlock(solid()));
    public static final Block f_50685_ = register("sweet_berry_bush", new SweetBerryBushBlock(plant().m_60977_()));
    public static final Block f_50701_ = register("f_50701_", new Block(solid()));
    public static final Block f_50711_ = register("f_50711_", new Block(solid()));
    public static final Block f_50716_ = register("target", new Block(solid()));
    public static final Block f_50734_ = register("polished_blackstone", new Block(solid()));
    public static final Block f_50735_ = register("polished_blackstone_bricks", new Block(solid()));
    public static final Block f_50737_ = register("chiseled_polished_blackstone", new Block(solid()));
    public static final Block f_50741_ = register("spruce_planks", new Block(solid()));
    /**
     * Minecraft's bedrock cannot be broken (hardness -1); solid() gives it hardness 1 here, like
     * the other solid blocks.
     */
    public static final Block f_50752_ = register("bedrock", new Block(solid()));
    public static final Block f_152468_ = register("deepslate_iron_ore", new Block(solid()));
    public static final Block f_152469_ = register("deepslate_coal_ore", new Block(solid()));
    public static final Block f_152470_ = register("azalea_leaves", new LeavesBlock(solid()));
    public static final Block f_152471_ = register("flowering_azalea_leaves", new LeavesBlock(solid()));
    public static final Block f_152475_ = register("glow_lichen", new MultifaceBlock(plant()));
    public static final Block f_152480_ = register("f_152480_", new Block(solid()));
    public static final Block f_152481_ = register("dirt_path", new Block(solid()));
    public static final Block f_152496_ = register("tuff", new Block(solid()));
    public static final Block f_152497_ = register("calcite", new Block(solid()));
    public static final Block f_152498_ = register("tinted_glass", new Block(solid()));
    public static final Block f_152499_ = register("powder_snow", new PowderSnowBlock(plant().m_60978_(0.25F)));
    public static final Block f_152505_ = register("copper_ore", new Block(solid()));
    public static final Block f_152506_ = register("deepslate_copper_ore", new Block(solid()));
    public static final Block f_152537_ = register("dripstone_block", new Block(solid()));
    public static final Block f_152538_ = register("cave_vines", new Block(solid()));
    public static final Block f_152539_ = register("cave_vines_plant", new Block(solid()));
    public static final Block f_152540_ = register("spore_blossom", new Block(solid()));
    public static final Block f_152541_ = register("azalea", new BushBlock(plant()));
    public static final Block f_152542_ = register("flowering_azalea", new BushBlock(plant()));
    public static final Block f_152543_ = register("moss_carpet", new Block(solid()));
    public static final Block f_152544_ = register("moss_block", new Block(solid()));
    public static final Block f_152548_ = register("hanging_roots", new Block(solid()));
    public static final Block f_152549_ = register("rooted_dirt", new Block(solid()));
    public static final Block f_152550_ = register("deepslate", new Block(solid()));
    public static final Block f_152551_ = register("cobbled_deepslate", new Block(solid()));
    public static final Block f_152555_ = register("f_152555_", new Block(solid()));
    public static final Block f_152559_ = register("f_152559_", new Block(solid()));
    public static final Block f_152587_ = register("lightning_rod", new Block(solid()));
    public static final Block f_152588_ = register("pointed_dripstone", new PointedDripstoneBlock(solid()));
    public static final Block f_152593_ = register("f_152593_", new Block(solid()));
    public static final Block f_220833_ = register("f_220833_", new Block(solid()));
    public static final Block f_220843_ = register("f_220843_", new Block(solid()));
    public static final Block f_220855_ = register("sculk", new Block(solid()));
    public static final Block f_220856_ = register("sculk_vein", new MultifaceBlock(plant()));
    public static final Block f_220859_ = register("ochre_froglight", new Block(solid()));
    public static final Block f_220861_ = register("pearlescent_froglight", new Block(solid()));
    public static final Block f_220864_ = register("mud", new Block(solid()));
    public static final Block f_271115_ = register("cherry_leaves", new LeavesBlock(solid()));
    public static final Block f_271170_ = register("cherry_log", new RotatedPillarBlock(solid()));
    public static final Block f_271301_ = register("f_271301_", new Block(solid()));
    public static final Block f_271304_ = register("f_271304_", new Block(solid()));
    public static final Block f_271326_ = register("f_271326_", new Block(solid()));
    public static final Block f_271445_ = register("pink_petals", new PinkPetalsBlock(plant()));
    /** A bed, in vanilla's beds tag; the mod finds beds by that tag (set one from the console). */
    public static final Block RED_BED = register("red_bed", new BedBlock(solid()));
    public static final Block ANVIL = register("anvil", new AnvilBlock(solid()));
    public static final Block LECTERN = register("lectern", new LecternBlock(solid()));
    public static final Block CHISELED_BOOKSHELF = register("chiseled_bookshelf", new ChiseledBookShelfBlock(solid()));
    /** A stair and a slab, seats of a tavern (set them from the console). */
    public static final Block OAK_STAIRS = register("oak_stairs", new StairBlock(solid()));
    public static final Block OAK_SLAB = register("oak_slab", new SlabBlock(solid()));
    /** The woods of the trees that the biomes' decoration grows (forest, taiga, jungle, ... as `--biome` worlds show). */
    public static final Block OAK_LOG = f_49999_;
    public static final Block OAK_LEAVES = f_50050_;
    public static final Block BIRCH_LOG = f_50001_;
    public static final Block BIRCH_LEAVES = register("birch_leaves", new LeavesBlock(solid()));
    public static final Block SPRUCE_LOG = f_50000_;
    public static final Block SPRUCE_LEAVES = f_50051_;
    public static final Block DARK_OAK_LOG = f_50004_;
    public static final Block DARK_OAK_LEAVES = register("dark_oak_leaves", new LeavesBlock(solid()));
    public static final Block JUNGLE_LOG = f_50002_;
    public static final Block JUNGLE_LEAVES = register("jungle_leaves", new LeavesBlock(solid()));
    public static final Block ACACIA_LOG = register("acacia_log", new RotatedPillarBlock(solid()));
    public static final Block ACACIA_LEAVES = register("acacia_leaves", new LeavesBlock(solid()));
    public static final Block CHERRY_LOG = f_271170_;
    public static final Block CHERRY_LEAVES = f_271115_;
    public static final Block MANGROVE_LOG = register("mangrove_log", new RotatedPillarBlock(solid()));
    public static final Block MANGROVE_LEAVES = register("mangrove_leaves", new LeavesBlock(solid()));

    static {
        // Vanilla's beds tag holds the beds of all sixteen colours; only the red bed is bound
        // here.
        BuiltInRegistries.f_256975_.bindTag(net.minecraft.tags.BlockTags.f_13038_, java.util.List.of(RED_BED));
        // Vanilla's logs and leaves tags (the mod reads f_13035_ as leaves, f_13106_ as logs).
        BuiltInRegistries.f_256975_.bindTag(net.minecraft.tags.BlockTags.f_13106_, java.util.List.of(OAK_LOG, BIRCH_LOG, SPRUCE_LOG,
                DARK_OAK_LOG, JUNGLE_LOG, ACACIA_LOG, CHERRY_LOG, MANGROVE_LOG));
        // Vanilla's leaves tag also holds azalea and flowering azalea leaves, which are registered
        // above but left out here.
        BuiltInRegistries.f_256975_.bindTag(net.minecraft.tags.BlockTags.f_13035_, java.util.List.of(OAK_LEAVES, BIRCH_LEAVES,
                SPRUCE_LEAVES, DARK_OAK_LEAVES, JUNGLE_LEAVES, ACACIA_LEAVES, CHERRY_LEAVES, MANGROVE_LEAVES));
        // The dirt tag (f_144274_), and the small flowers (f_13037_) and flowers (f_13041_): those the village gardens and Elowen's grow.
        BuiltInRegistries.f_256975_.bindTag(net.minecraft.tags.BlockTags.f_144274_, java.util.List.of(f_50493_, f_50440_));
        // Vanilla's small flowers tag also holds the four tulips, which are registered above but
        // left out of this list.
        java.util.List<Block> flowers = java.util.List.of(f_50111_, f_50112_, f_50113_, f_50114_, f_50115_, f_50120_, f_50121_, f_50071_);
        BuiltInRegistries.f_256975_.bindTag(net.minecraft.tags.BlockTags.f_13037_, flowers);
        // Vanilla's flowers tag is wider than its small flowers tag, adding tall flowers such as
        // lilac, rose bush and peony, plus cherry leaves and pink petals; here both tags get the
        // same eight blocks.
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
        // Every block built from solid() gets hardness 1 here; Minecraft gives each its own (stone
        // 1.5, dirt 0.5, glass 0.3).
        return BlockBehaviour.Properties.m_284310_().m_60978_(1.0F);
    }
}
