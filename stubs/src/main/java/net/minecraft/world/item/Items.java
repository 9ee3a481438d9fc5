// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The vanilla items the mod names, each under the vanilla id that its callers make plain (their names, comments, lists, the
 * mod's data); an item of a block that the mod names places that block.
 */
public final class Items {
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    public static final Item f_41837_ = register("oak_log", new BlockItem(Blocks.f_49999_, new Item.Properties()));
    public static final Item f_41876_ = register("white_wool", new BlockItem(Blocks.f_50041_, new Item.Properties()));
    /**
     * Sponge, bricks, torch, oak sign, cake, white bed, yellow banner, wither skeleton skull,
     * netherite block and both saplings are plain items here, registered before the static block
     * so its loop skips their ids; unlike the game's, none of them places a block.
     */
    public static final Item f_41902_ = register("sponge", new Item(new Item.Properties()));
    public static final Item f_41904_ = register("glass", new BlockItem(Blocks.f_50058_, new Item.Properties()));
    public static final Item f_41911_ = register("bamboo", new BlockItem(Blocks.f_50571_, new Item.Properties()));
    public static final Item f_41912_ = register("gold_block", new BlockItem(Blocks.f_50074_, new Item.Properties()));
    public static final Item f_41939_ = register("dandelion", new BlockItem(Blocks.f_50111_, new Item.Properties()));
    public static final Item f_41940_ = register("poppy", new BlockItem(Blocks.f_50112_, new Item.Properties()));
    public static final Item f_41941_ = register("blue_orchid", new BlockItem(Blocks.f_50113_, new Item.Properties()));
    public static final Item f_41942_ = register("allium", new BlockItem(Blocks.f_50114_, new Item.Properties()));
    public static final Item f_41943_ = register("azure_bluet", new BlockItem(Blocks.f_50115_, new Item.Properties()));
    public static final Item f_41944_ = register("red_tulip", new BlockItem(Blocks.f_50116_, new Item.Properties()));
    public static final Item f_41945_ = register("orange_tulip", new BlockItem(Blocks.f_50117_, new Item.Properties()));
    public static final Item f_41946_ = register("white_tulip", new BlockItem(Blocks.f_50118_, new Item.Properties()));
    public static final Item f_41947_ = register("pink_tulip", new BlockItem(Blocks.f_50119_, new Item.Properties()));
    public static final Item f_41948_ = register("oxeye_daisy", new BlockItem(Blocks.f_50120_, new Item.Properties()));
    public static final Item f_41949_ = register("cornflower", new BlockItem(Blocks.f_50121_, new Item.Properties()));
    public static final Item f_41950_ = register("lily_of_the_valley", new BlockItem(Blocks.f_50071_, new Item.Properties()));
    public static final Item f_41995_ = register("bricks", new Item(new Item.Properties()));
    public static final Item f_42000_ = register("torch", new Item(new Item.Properties()));
    public static final Item f_42129_ = register("hay_block", new BlockItem(Blocks.f_50335_, new Item.Properties()));
    public static final Item f_42355_ = register("scute", new Item(new Item.Properties()));
    /**
     * Unlike the game's sword and axe, these have no durability or attack damage and stack to 64.
     */
    public static final Item f_42383_ = register("iron_sword", new Item(new Item.Properties()));
    public static final Item f_42386_ = register("iron_axe", new Item(new Item.Properties()));
    public static final Item f_42398_ = register("stick", new Item(new Item.Properties()));
    public static final Item f_42401_ = register("string", new Item(new Item.Properties()));
    public static final Item f_42402_ = register("feather", new Item(new Item.Properties()));
    public static final Item f_42403_ = register("gunpowder", new Item(new Item.Properties()));
    /**
     * No food here carries food properties, so bread, the fish, meats, fruit, golden apples and
     * the rest cannot be eaten, unlike in the game.
     */
    public static final Item f_42406_ = register("bread", new Item(new Item.Properties()));
    public static final Item f_42410_ = register("apple", new Item(new Item.Properties()));
    public static final Item f_42412_ = register("arrow", new Item(new Item.Properties()));
    public static final Item f_42413_ = register("coal", new Item(new Item.Properties()));
    public static final Item f_42415_ = register("diamond", new Item(new Item.Properties()));
    public static final Item f_42416_ = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item f_42417_ = register("gold_ingot", new Item(new Item.Properties()));
    /**
     * The game makes the netherite ingot fire-resistant too.
     */
    public static final Item f_42418_ = register("netherite_ingot", new Item(new Item.Properties()));
    public static final Item f_42419_ = register("netherite_scrap", new Item(new Item.Properties().m_41486_()));
    /**
     * The game gives the golden apple rare and the enchanted one epic rarity; both are common
     * here.
     */
    public static final Item f_42436_ = register("golden_apple", new Item(new Item.Properties()));
    public static final Item f_42437_ = register("enchanted_golden_apple", new Item(new Item.Properties()));
    public static final Item f_42438_ = register("oak_sign", new Item(new Item.Properties()));
    public static final Item f_42450_ = register("saddle", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42451_ = register("redstone", new Item(new Item.Properties()));
    public static final Item f_42454_ = register("leather", new Item(new Item.Properties()));
    public static final Item f_42459_ = register("tropical_fish_bucket", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42468_ = register("leather_helmet", new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.HELMET, new Item.Properties()));
    public static final Item f_42469_ = register("leather_chestplate", new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.CHESTPLATE, new Item.Properties()));
    public static final Item f_42470_ = register("leather_leggings", new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.LEGGINGS, new Item.Properties()));
    public static final Item f_42471_ = register("leather_boots", new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.BOOTS, new Item.Properties()));
    public static final Item f_42486_ = register("cooked_porkchop", new Item(new Item.Properties()));
    public static final Item f_42500_ = register("bone", new Item(new Item.Properties()));
    public static final Item f_42501_ = register("sugar", new Item(new Item.Properties()));
    public static final Item f_42502_ = register("cake", new Item(new Item.Properties()));
    public static final Item f_42503_ = register("white_bed", new Item(new Item.Properties()));
    public static final Item f_42516_ = register("paper", new Item(new Item.Properties()));
    public static final Item f_42517_ = register("book", new Item(new Item.Properties()));
    public static final Item f_42518_ = register("slime_ball", new Item(new Item.Properties()));
    public static final Item f_42525_ = register("glowstone_dust", new Item(new Item.Properties()));
    public static final Item f_42526_ = register("cod", new Item(new Item.Properties()));
    public static final Item f_42527_ = register("salmon", new Item(new Item.Properties()));
    public static final Item f_42528_ = register("tropical_fish", new Item(new Item.Properties()));
    public static final Item f_42530_ = register("cooked_cod", new Item(new Item.Properties()));
    public static final Item f_42531_ = register("cooked_salmon", new Item(new Item.Properties()));
    public static final Item f_42532_ = register("ink_sac", new Item(new Item.Properties()));
    public static final Item f_42534_ = register("lapis_lazuli", new Item(new Item.Properties()));
    public static final Item f_42572_ = register("cookie", new Item(new Item.Properties()));
    public static final Item f_42580_ = register("cooked_beef", new Item(new Item.Properties()));
    public static final Item f_42581_ = register("chicken", new Item(new Item.Properties()));
    public static final Item f_42582_ = register("cooked_chicken", new Item(new Item.Properties()));
    public static final Item f_42583_ = register("rotten_flesh", new Item(new Item.Properties()));
    public static final Item f_42584_ = register("ender_pearl", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42585_ = register("blaze_rod", new Item(new Item.Properties()));
    public static final Item f_42586_ = register("ghast_tear", new Item(new Item.Properties()));
    public static final Item f_42587_ = register("gold_nugget", new Item(new Item.Properties()));
    public static final Item f_42588_ = register("nether_wart", new Item(new Item.Properties()));
    public static final Item f_42589_ = register("potion", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42590_ = register("glass_bottle", new Item(new Item.Properties()));
    public static final Item f_42591_ = register("spider_eye", new Item(new Item.Properties()));
    public static final Item f_42594_ = register("cobblestone", new BlockItem(Blocks.f_50652_, new Item.Properties()));
    public static final Item f_42612_ = register("experience_bottle", new Item(new Item.Properties()));
    public static final Item f_42613_ = register("fire_charge", new Item(new Item.Properties()));
    public static final Item f_42615_ = register("written_book", new Item(new Item.Properties()));
    public static final Item f_42616_ = register("emerald", new Item(new Item.Properties()));
    public static final Item f_42619_ = register("carrot", new Item(new Item.Properties()));
    public static final Item f_42620_ = register("potato", new Item(new Item.Properties()));
    public static final Item f_42648_ = register("rabbit_foot", new Item(new Item.Properties()));
    public static final Item f_42649_ = register("rabbit_hide", new Item(new Item.Properties()));
    /**
     * The game caps iron horse armour, the shield, cake, beds and the knowledge book at 1 and
     * signs, banners and the written book at 16; here they stack to 64, and the shield has no
     * durability.
     */
    public static final Item f_42651_ = register("iron_horse_armor", new Item(new Item.Properties()));
    public static final Item f_42654_ = register("leather_horse_armor", new DyeableHorseArmorItem(new Item.Properties().m_41487_(1)));
    public static final Item f_42655_ = register("lead", new Item(new Item.Properties()));
    public static final Item f_42656_ = register("name_tag", new Item(new Item.Properties()));
    public static final Item f_42659_ = register("cooked_mutton", new Item(new Item.Properties()));
    public static final Item f_42664_ = register("yellow_banner", new Item(new Item.Properties()));
    public static final Item f_42674_ = register("baked_potato", new Item(new Item.Properties()));
    public static final Item f_42676_ = register("map", new Item(new Item.Properties()));
    public static final Item f_42677_ = register("golden_carrot", new Item(new Item.Properties()));
    public static final Item f_42679_ = register("wither_skeleton_skull", new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42687_ = register("pumpkin_pie", new Item(new Item.Properties()));
    public static final Item f_42688_ = register("firework_rocket", new Item(new Item.Properties()));
    public static final Item f_42690_ = register("enchanted_book", new EnchantedBookItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42692_ = register("quartz", new Item(new Item.Properties()));
    public static final Item f_42696_ = register("prismarine_crystals", new Item(new Item.Properties()));
    public static final Item f_42698_ = register("cooked_rabbit", new Item(new Item.Properties()));
    public static final Item f_42713_ = register("trident", new TridentItem(new Item.Properties().m_41503_(250)));
    public static final Item f_42714_ = register("phantom_membrane", new Item(new Item.Properties()));
    public static final Item f_42715_ = register("nautilus_shell", new Item(new Item.Properties()));
    public static final Item f_42716_ = register("heart_of_the_sea", new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42729_ = register("end_crystal", new Item(new Item.Properties()));
    public static final Item f_42732_ = register("beetroot", new Item(new Item.Properties()));
    public static final Item f_42735_ = register("dragon_breath", new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42736_ = register("splash_potion", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42737_ = register("spectral_arrow", new Item(new Item.Properties()));
    public static final Item f_42739_ = register("lingering_potion", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42740_ = register("shield", new Item(new Item.Properties()));
    public static final Item f_42747_ = register("totem_of_undying", new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42750_ = register("knowledge_book", new Item(new Item.Properties()));
    public static final Item f_42777_ = register("bell", new BlockItem(Blocks.f_50680_, new Item.Properties()));
    public static final Item f_42778_ = register("lantern", new BlockItem(Blocks.f_50681_, new Item.Properties()));
    public static final Item f_42780_ = register("sweet_berries", new Item(new Item.Properties()));
    public static final Item f_42787_ = register("honey_bottle", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42791_ = register("netherite_block", new Item(new Item.Properties().m_41486_()));
    public static final Item f_42800_ = register("spruce_sapling", new Item(new Item.Properties()));
    public static final Item f_151016_ = register("moss_block", new BlockItem(Blocks.f_152544_, new Item.Properties()));
    public static final Item f_151049_ = register("amethyst_shard", new Item(new Item.Properties()));
    public static final Item f_151056_ = register("glow_ink_sac", new Item(new Item.Properties()));
    public static final Item f_151059_ = register("spyglass", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_220224_ = register("echo_shard", new Item(new Item.Properties()));
    public static final Item f_271090_ = register("cherry_log", new BlockItem(Blocks.f_271170_, new Item.Properties()));
    public static final Item f_271209_ = register("pink_petals", new BlockItem(Blocks.f_271445_, new Item.Properties()));
    public static final Item f_271375_ = register("cherry_sapling", new Item(new Item.Properties()));
    /**
     * The game's elytra, like its experience bottle, is of uncommon rarity; both are common here.
     */
    public static final Item ELYTRA = register("elytra", new ElytraItem(new Item.Properties().m_41503_(432)));

    static {
        // The vanilla items the mod's data names (its loot tables and guild quests) and its desk icons, under those ids.
        for (String id : java.util.List.of("barrier", "bone_meal", "bow", "brewing_stand", "candle", "charcoal", "clock", "compass", "filled_map",
                "flint", "glistering_melon_slice", "iron_nugget", "oak_planks", "sunflower", "wheat", "wheat_seeds", "wooden_sword",
                "writable_book")) register(id, new Item(new Item.Properties()));
        // Every other vanilla block with its id (but liquids and fire) has a block item of that id that places it.
        for (Block block : BuiltInRegistries.f_256975_) {
            // Ids already taken, including brewing stand, candle, oak planks, sunflower and
            // barrier from the list above, stay plain items that place nothing; unlike the game,
            // where some blocks have no item and some are placed by an item of another id, each
            // block passing these checks gets a block item of its own id.
            ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(block);
            if (id.m_135827_().equals("minecraft") && !id.m_135815_().startsWith("f_") && !ForgeRegistries.ITEMS.containsKey(id)
                    && !(block instanceof LiquidBlock) && !(block instanceof BaseFireBlock)) register(id.m_135815_(), new BlockItem(block, new Item.Properties()));
        }
        // Vanilla's tags of logs and of stone for crafting (the guild's timber and stone) hold the logs and the cobblestone.
        net.minecraft.core.Registry.of(net.minecraft.core.registries.Registries.f_256913_).bindTag(net.minecraft.tags.ItemTags.f_13182_, java.util.List.of(f_41837_, f_271090_));
        // These tags hold only the items bound here; the game's also hold its other logs and
        // woods, and blackstone and cobbled deepslate.
        net.minecraft.core.Registry.of(net.minecraft.core.registries.Registries.f_256913_).bindTag(net.minecraft.tags.ItemTags.f_13166_, java.util.List.of(f_42594_));
    }

    private Items() {
    }

    private static Item register(String name, Item item) {
        ForgeRegistries.ITEMS.register("minecraft:" + name, item);
        return item;
    }
}
