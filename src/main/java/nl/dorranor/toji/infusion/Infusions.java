/*
 * Declares the mod's deferred registers for blocks, items, menus, mob effects and loot modifier
 * codecs, and the registry objects created through them. Entries are suppliers, so nothing is
 * built until Forge fires the matching registry event after register attaches each register to the
 * mod bus. The materials map gets one item per InfusionType from the static block. The creative
 * tab lists the table first, then those materials. register has to run during mod construction,
 * before those events fire.
 */
package nl.dorranor.toji.infusion;

import com.mojang.serialization.Codec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.infusion.client.InfusionClient;

/** Registers the infusion table, materials, menu, effects and loot modifier. */
public final class Infusions {
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "tojisurvival");
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "tojisurvival");
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "tojisurvival");
    private static final DeferredRegister<MobEffect> EFFECTS =
        DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "tojisurvival");
    private static final DeferredRegister<Codec<? extends IGlobalLootModifier>> LOOT =
        DeferredRegister.create(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "tojisurvival");

    public static final RegistryObject<Block> TABLE = BLOCKS.register("infusion_table", InfusionTableBlock::new);
    /**
     * The supplier calls TABLE.get() lazily, which works only because Forge fills the block
     * registry before the item registry.
     */
    public static final RegistryObject<Item> TABLE_ITEM = ITEMS.register("infusion_table",
        () -> new BlockItem(TABLE.get(), new Item.Properties().m_41497_(Rarity.RARE)));

    /**
     * The EnumMap keeps its keys in enum order. It is filled by the static block below, which runs
     * after this initializer because static initializers run in source order.
     */
    public static final Map<InfusionType, RegistryObject<Item>> MATERIALS = new EnumMap<>(InfusionType.class);
    public static final RegistryObject<MenuType<InfusionMenu>> MENU = MENUS.register("infusion_table",
        () -> new MenuType<>(InfusionMenu::new, FeatureFlags.f_244332_));

    /**
     * Dot takes a 0xRRGGBB colour, a name in the same form as the damage strings passed to
     * InfusionDamage.deal, a persistent-data key and an amount. The two Dots differ in key and in
     * amount, 0.25 versus 1.
     */
    public static final RegistryObject<MobEffect> SEARING = EFFECTS.register("searing",
        () -> new InfusionEffects.Dot(0xE1A61D, "infusion_heat", "TojiSearingBy", 0.25F));
    public static final RegistryObject<MobEffect> BLAZING_BRAND = EFFECTS.register("blazing_brand",
        () -> new InfusionEffects.Dot(0xFFD740, "infusion_flame", "TojiBrandBy", 1F));
    public static final RegistryObject<MobEffect> SOUL_PHASE = EFFECTS.register("soul_phase",
        () -> new InfusionEffects.Marker(MobEffectCategory.BENEFICIAL, 0x53EFF4));
    public static final RegistryObject<MobEffect> TARGET_LOCK = EFFECTS.register("target_lock",
        () -> new InfusionEffects.Marker(MobEffectCategory.HARMFUL, 0xE83B3B));
    /**
     * MULTIPLY_TOTAL with -0.15 scales the attribute's final value by 0.85, so 0.1 becomes 0.085.
     */
    public static final RegistryObject<MobEffect> ABYSSAL_PRESSURE = EFFECTS.register("abyssal_pressure",
        () -> new InfusionEffects.Marker(MobEffectCategory.HARMFUL, 0x6500FF)
            .m_19472_(Attributes.f_22279_, InfusionEffects.PRESSURE_ID.toString(),
                -0.15, AttributeModifier.Operation.MULTIPLY_TOTAL));
    /**
     * ADDITION applies a flat -1 before multipliers, so a value of 4 becomes 3.
     */
    public static final RegistryObject<MobEffect> SAND_EROSION = EFFECTS.register("sand_erosion",
        () -> new InfusionEffects.Marker(MobEffectCategory.HARMFUL, 0xB7B196)
            .m_19472_(Attributes.f_22284_, InfusionEffects.EROSION_ID.toString(),
                -1, AttributeModifier.Operation.ADDITION));
    public static final RegistryObject<MobEffect> SANDSTONE_SHELL = EFFECTS.register("sandstone_shell",
        () -> new InfusionEffects.Shell(0xDC780A));
    public static final RegistryObject<MobEffect> VENGEANCE = EFFECTS.register("vengeance",
        () -> new InfusionEffects.Marker(MobEffectCategory.BENEFICIAL, 0x3FD4B4));
    public static final RegistryObject<MobEffect> STATIC_CHARGE = EFFECTS.register("static_charge",
        () -> new InfusionEffects.Marker(MobEffectCategory.HARMFUL, 0x63C2C9));
    public static final RegistryObject<Codec<? extends IGlobalLootModifier>> DROP =
        LOOT.register("infusion_drop", () -> InfusionDropModifier.CODEC);

    static {
        // Each type registers an item named infusion_ plus its key; the lambda captures its own
        // type, so each item is built for its type.
        for (InfusionType type : InfusionType.values()) {
            MATERIALS.put(type, ITEMS.register("infusion_" + type.key, () -> new InfusionMaterialItem(type)));
        }
    }

    private Infusions() { }

    /**
     * The listeners have to be attached before registry events fire. Client setup runs only on the
     * client distribution, so server-side loading never reaches client classes.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        MENUS.register(modBus);
        EFFECTS.register(modBus);
        LOOT.register(modBus);
        modBus.addListener(Infusions::creativeTab);
        InfusionClientConfig.register();
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> InfusionClient.init(modBus));
    }

    private static void creativeTab(BuildCreativeModeTabContentsEvent event) {
        // Every other tab is ignored.
        if (!event.getTabKey().equals(TojiContent.CREATIVE_TAB.getKey())) return;
        event.m_246326_(TABLE_ITEM.get());
        for (InfusionType type : InfusionType.values()) event.m_246326_(MATERIALS.get(type).get());
    }
}
