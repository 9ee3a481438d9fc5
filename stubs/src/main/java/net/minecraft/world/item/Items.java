// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.item;

import net.minecraftforge.registries.ForgeRegistries;

/**
 * The vanilla items the mod names. Those whose id the mod's own code, data or jobs make plain (its names, comments,
 * lists) are registered under it; the others stand in without an id.
 */
public final class Items {
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    public static final Item f_41837_ = register("oak_log", new Item(new Item.Properties()));
    public static final Item f_41876_ = new Item(new Item.Properties());
    public static final Item f_41902_ = register("sponge", new Item(new Item.Properties()));
    public static final Item f_41904_ = register("glass", new Item(new Item.Properties()));
    public static final Item f_41911_ = register("bamboo", new Item(new Item.Properties()));
    public static final Item f_41912_ = new Item(new Item.Properties());
    public static final Item f_41939_ = new Item(new Item.Properties());
    public static final Item f_41940_ = new Item(new Item.Properties());
    public static final Item f_41941_ = new Item(new Item.Properties());
    public static final Item f_41942_ = new Item(new Item.Properties());
    public static final Item f_41943_ = new Item(new Item.Properties());
    public static final Item f_41944_ = new Item(new Item.Properties());
    public static final Item f_41945_ = new Item(new Item.Properties());
    public static final Item f_41946_ = new Item(new Item.Properties());
    public static final Item f_41947_ = new Item(new Item.Properties());
    public static final Item f_41948_ = new Item(new Item.Properties());
    public static final Item f_41949_ = new Item(new Item.Properties());
    public static final Item f_41950_ = new Item(new Item.Properties());
    public static final Item f_41995_ = new Item(new Item.Properties());
    public static final Item f_42000_ = register("torch", new Item(new Item.Properties()));
    public static final Item f_42129_ = register("hay_block", new Item(new Item.Properties()));
    public static final Item f_42355_ = register("scute", new Item(new Item.Properties()));
    public static final Item f_42383_ = new Item(new Item.Properties());
    public static final Item f_42386_ = new Item(new Item.Properties());
    public static final Item f_42398_ = new Item(new Item.Properties());
    public static final Item f_42401_ = new Item(new Item.Properties());
    public static final Item f_42402_ = new Item(new Item.Properties());
    public static final Item f_42403_ = new Item(new Item.Properties());
    public static final Item f_42406_ = register("bread", new Item(new Item.Properties()));
    public static final Item f_42410_ = new Item(new Item.Properties());
    public static final Item f_42412_ = register("arrow", new Item(new Item.Properties()));
    public static final Item f_42413_ = register("coal", new Item(new Item.Properties()));
    public static final Item f_42415_ = register("diamond", new Item(new Item.Properties()));
    public static final Item f_42416_ = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item f_42417_ = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item f_42418_ = new Item(new Item.Properties());
    public static final Item f_42419_ = register("netherite_scrap", new Item(new Item.Properties().m_41486_()));
    public static final Item f_42436_ = new Item(new Item.Properties());
    public static final Item f_42437_ = new Item(new Item.Properties());
    public static final Item f_42438_ = new Item(new Item.Properties());
    public static final Item f_42450_ = register("saddle", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42451_ = register("redstone", new Item(new Item.Properties()));
    public static final Item f_42454_ = register("leather", new Item(new Item.Properties()));
    public static final Item f_42459_ = register("tropical_fish", new Item(new Item.Properties()));
    public static final Item f_42468_ = new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.HELMET, new Item.Properties());
    public static final Item f_42469_ = new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.CHESTPLATE, new Item.Properties());
    public static final Item f_42470_ = new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.LEGGINGS, new Item.Properties());
    public static final Item f_42471_ = new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.BOOTS, new Item.Properties());
    public static final Item f_42486_ = new Item(new Item.Properties());
    public static final Item f_42500_ = register("bone", new Item(new Item.Properties()));
    public static final Item f_42501_ = register("sugar", new Item(new Item.Properties()));
    public static final Item f_42502_ = new Item(new Item.Properties());
    public static final Item f_42503_ = new Item(new Item.Properties());
    public static final Item f_42516_ = register("paper", new Item(new Item.Properties()));
    public static final Item f_42517_ = register("book", new Item(new Item.Properties()));
    public static final Item f_42518_ = register("slime_ball", new Item(new Item.Properties()));
    public static final Item f_42525_ = new Item(new Item.Properties());
    public static final Item f_42526_ = new Item(new Item.Properties());
    public static final Item f_42527_ = new Item(new Item.Properties());
    public static final Item f_42528_ = new Item(new Item.Properties());
    public static final Item f_42530_ = new Item(new Item.Properties());
    public static final Item f_42531_ = new Item(new Item.Properties());
    public static final Item f_42532_ = register("ink_sac", new Item(new Item.Properties()));
    public static final Item f_42534_ = register("lapis_lazuli", new Item(new Item.Properties()));
    public static final Item f_42572_ = new Item(new Item.Properties());
    public static final Item f_42580_ = new Item(new Item.Properties());
    public static final Item f_42581_ = new Item(new Item.Properties());
    public static final Item f_42582_ = new Item(new Item.Properties());
    public static final Item f_42583_ = register("rotten_flesh", new Item(new Item.Properties()));
    public static final Item f_42584_ = register("ender_pearl", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42585_ = register("blaze_rod", new Item(new Item.Properties()));
    public static final Item f_42586_ = register("ghast_tear", new Item(new Item.Properties()));
    public static final Item f_42587_ = register("gold_nugget", new Item(new Item.Properties()));
    public static final Item f_42588_ = new Item(new Item.Properties());
    public static final Item f_42589_ = register("potion", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42590_ = new Item(new Item.Properties());
    public static final Item f_42591_ = register("spider_eye", new Item(new Item.Properties()));
    public static final Item f_42594_ = register("cobblestone", new Item(new Item.Properties()));
    public static final Item f_42612_ = register("glass_bottle", new Item(new Item.Properties()));
    public static final Item f_42613_ = new Item(new Item.Properties());
    public static final Item f_42615_ = register("written_book", new Item(new Item.Properties()));
    public static final Item f_42616_ = register("emerald", new Item(new Item.Properties()));
    public static final Item f_42619_ = new Item(new Item.Properties());
    public static final Item f_42620_ = new Item(new Item.Properties());
    public static final Item f_42648_ = new Item(new Item.Properties());
    public static final Item f_42649_ = new Item(new Item.Properties());
    public static final Item f_42651_ = new Item(new Item.Properties());
    public static final Item f_42654_ = register("leather_horse_armor", new DyeableHorseArmorItem(new Item.Properties().m_41487_(1)));
    public static final Item f_42655_ = register("lead", new Item(new Item.Properties()));
    public static final Item f_42656_ = register("name_tag", new Item(new Item.Properties()));
    public static final Item f_42659_ = new Item(new Item.Properties());
    public static final Item f_42664_ = new Item(new Item.Properties());
    public static final Item f_42674_ = new Item(new Item.Properties());
    public static final Item f_42676_ = register("map", new Item(new Item.Properties()));
    public static final Item f_42677_ = register("carrot", new Item(new Item.Properties()));
    public static final Item f_42679_ = register("wither_skeleton_skull", new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42687_ = new Item(new Item.Properties());
    public static final Item f_42688_ = register("firework_rocket", new Item(new Item.Properties()));
    public static final Item f_42690_ = register("enchanted_book", new EnchantedBookItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42692_ = register("quartz", new Item(new Item.Properties()));
    public static final Item f_42696_ = new Item(new Item.Properties());
    public static final Item f_42698_ = new Item(new Item.Properties());
    public static final Item f_42713_ = register("trident", new TridentItem(new Item.Properties().m_41503_(250)));
    public static final Item f_42714_ = new Item(new Item.Properties());
    public static final Item f_42715_ = register("nautilus_shell", new Item(new Item.Properties()));
    public static final Item f_42716_ = register("heart_of_the_sea", new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42729_ = register("end_crystal", new Item(new Item.Properties()));
    public static final Item f_42732_ = new Item(new Item.Properties());
    public static final Item f_42735_ = register("dragon_breath", new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42736_ = register("splash_potion", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42737_ = register("spectral_arrow", new Item(new Item.Properties()));
    public static final Item f_42739_ = register("lingering_potion", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42740_ = new Item(new Item.Properties());
    public static final Item f_42747_ = register("totem_of_undying", new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42750_ = new Item(new Item.Properties());
    public static final Item f_42777_ = new Item(new Item.Properties());
    public static final Item f_42778_ = register("lantern", new Item(new Item.Properties()));
    public static final Item f_42780_ = new Item(new Item.Properties());
    public static final Item f_42787_ = register("honey_bottle", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42791_ = register("netherite_block", new Item(new Item.Properties().m_41486_()));
    public static final Item f_42800_ = new Item(new Item.Properties());
    public static final Item f_151016_ = new Item(new Item.Properties());
    public static final Item f_151049_ = register("amethyst_shard", new Item(new Item.Properties()));
    public static final Item f_151056_ = register("glow_ink_sac", new Item(new Item.Properties()));
    public static final Item f_151059_ = register("spyglass", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_220224_ = register("echo_shard", new Item(new Item.Properties()));
    public static final Item f_271090_ = new Item(new Item.Properties());
    public static final Item f_271209_ = register("pink_petals", new Item(new Item.Properties()));
    public static final Item f_271375_ = new Item(new Item.Properties());
    public static final Item ELYTRA = register("elytra", new ElytraItem(new Item.Properties().m_41503_(432)));

    static {
        // The vanilla items the mod's data names (its loot tables and guild quests), under those ids.
        for (String id : java.util.List.of("apple", "bone_meal", "bow", "candle", "charcoal", "cookie", "cooked_beef", "feather",
                "flint", "glistering_melon_slice", "golden_carrot", "iron_nugget", "iron_sword", "oak_planks", "poppy", "potato",
                "stick", "string", "wheat", "wheat_seeds", "white_wool", "wooden_sword", "writable_book")) register(id, new Item(new Item.Properties()));
        // Vanilla's tags of logs and of stone for crafting (the guild's timber and stone) hold the logs and the cobblestone.
        net.minecraft.core.Registry.of(net.minecraft.core.registries.Registries.f_256913_).bindTag(net.minecraft.tags.ItemTags.f_13182_, java.util.List.of(f_41837_));
        net.minecraft.core.Registry.of(net.minecraft.core.registries.Registries.f_256913_).bindTag(net.minecraft.tags.ItemTags.f_13166_, java.util.List.of(f_42594_));
    }

    private Items() {
    }

    private static Item register(String name, Item item) {
        ForgeRegistries.ITEMS.register("minecraft:" + name, item);
        return item;
    }
}
