/*
 * Holds the content registered under the "tojisurvival" namespace as RegistryObject handles:
 * entity types, a loot modifier codec, mob effects, items, particle types, blocks, a block entity
 * type, a menu type and a creative tab, spread over nine DeferredRegisters. The handles are
 * created when the class initialises, but each supplier runs only when Forge fires the registry
 * event for its kind, and only for registers that register(bus) has attached. Other code reads the
 * built objects through get(), which works only after that event. Several suppliers call get() on
 * handles from other registers, or pass a handle along to be read later, so they depend on that
 * event order. Static fields initialise top to bottom, so each DeferredRegister must be declared
 * above the first field that registers through it.
 */
package nl.dorranor.toji;

import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * All members are static. The public RegistryObject fields are the handles the rest of the mod
 * reads. The private DeferredRegisters leave the class only through register(bus), and ITEMS also
 * through itemEntries.
 */
public final class TojiContent {
    /**
     * Declared first because every entity type field uses it. If a register were declared below
     * its first user, it would still be null when that user's initialiser ran, and class
     * initialisation would fail.
     */
    private static final DeferredRegister<net.minecraft.world.entity.EntityType<?>> ENTITIES = DeferredRegister.create(net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES, "tojisurvival");
    /**
     * Every entity entry follows one pattern. The lambda passes the entity class's constructor
     * reference and a MobCategory to m_20704_, chains the numeric settings, and ends with m_20712_
     * given the same string as the registry id, so the full id becomes
     * tojisurvival:blue_projectile. The lambda body runs during entity type registration, not
     * here.
     */
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.abilities.gojo.BlueProjectile>> BLUE_PROJECTILE = ENTITIES.register("blue_projectile",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.abilities.gojo.BlueProjectile>m_20704_(nl.dorranor.toji.abilities.gojo.BlueProjectile::new, net.minecraft.world.entity.MobCategory.MISC)
            .m_20699_(2.0F, 2.0F).m_20702_(128).m_20717_(1).m_20712_("blue_projectile"));

    /**
     * Same settings as PURPLE_PROJECTILE. BLUE_PROJECTILE differs from both only in its m_20699_
     * arguments, 2.0F instead of 2.5F.
     */
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.abilities.gojo.RedProjectile>> RED_PROJECTILE = ENTITIES.register("red_projectile",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.abilities.gojo.RedProjectile>m_20704_(nl.dorranor.toji.abilities.gojo.RedProjectile::new, net.minecraft.world.entity.MobCategory.MISC)
            .m_20699_(2.5F, 2.5F).m_20702_(128).m_20717_(1).m_20712_("red_projectile"));

    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.abilities.gojo.PurpleProjectile>> PURPLE_PROJECTILE = ENTITIES.register("purple_projectile",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.abilities.gojo.PurpleProjectile>m_20704_(nl.dorranor.toji.abilities.gojo.PurpleProjectile::new, net.minecraft.world.entity.MobCategory.MISC)
            .m_20699_(2.5F, 2.5F).m_20702_(128).m_20717_(1).m_20712_("purple_projectile"));

    /**
     * Uses 64 for m_20702_ where the three projectiles above use 128. Most kit, compat and
     * companion projectiles below share that 64.
     */
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.kit.ChargeOrb>> CHARGE_ORB = ENTITIES.register("charge_orb",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.kit.ChargeOrb>m_20704_(nl.dorranor.toji.kit.ChargeOrb::new, net.minecraft.world.entity.MobCategory.MISC)
            .m_20699_(1.6F, 1.6F).m_20702_(64).m_20717_(1).m_20712_("charge_orb"));

    /**
     * Same settings as MIMIC_COUNTER and COMPANION_WEAPON below. Only the class and the id differ.
     */
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.kit.SpearProjectile>> SPEAR_PROJECTILE = ENTITIES.register("spear_projectile",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.kit.SpearProjectile>m_20704_(nl.dorranor.toji.kit.SpearProjectile::new, net.minecraft.world.entity.MobCategory.MISC)
            .m_20699_(0.5F, 0.5F).m_20702_(64).m_20717_(1).m_20712_("spear_projectile"));

    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.compat.MimicCounterProjectile>> MIMIC_COUNTER = ENTITIES.register("mimic_counter",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.compat.MimicCounterProjectile>m_20704_(nl.dorranor.toji.compat.MimicCounterProjectile::new, net.minecraft.world.entity.MobCategory.MISC)
            .m_20699_(0.5F, 0.5F).m_20702_(64).m_20717_(1).m_20712_("mimic_counter"));

    /**
     * A CREATURE rather than MISC. LIZZY_SPAWN_EGG and LIZZY_OUTFIT both receive this handle
     * itself and read it later, so they need it to exist only as a field, not as a registered
     * type.
     */
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.village.Lizzy>> LIZZY = ENTITIES.register("lizzy",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.village.Lizzy>m_20704_(nl.dorranor.toji.village.Lizzy::new, net.minecraft.world.entity.MobCategory.CREATURE)
            .m_20699_(0.65F, 1.9F).m_20702_(10).m_20717_(2).m_20712_("lizzy"));

    /**
     * Its constructor reference comes from the village package, like LIZZY's, though the settings
     * match the spear projectile's.
     */
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.village.CompanionWeaponProjectile>> COMPANION_WEAPON = ENTITIES.register("companion_weapon",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.village.CompanionWeaponProjectile>m_20704_(nl.dorranor.toji.village.CompanionWeaponProjectile::new, net.minecraft.world.entity.MobCategory.MISC)
            .m_20699_(0.5F, 0.5F).m_20702_(64).m_20717_(1).m_20712_("companion_weapon"));

    /**
     * Shares the id "horserer_axe" with HORSERER_AXE_ITEM. Ids are scoped per registry, so an
     * entity type and an item can carry the same name without clashing.
     */
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.village.HorsererAxe>> HORSERER_AXE = ENTITIES.register("horserer_axe",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.village.HorsererAxe>m_20704_(nl.dorranor.toji.village.HorsererAxe::new, net.minecraft.world.entity.MobCategory.MISC)
            .m_20699_(0.35F, 0.35F).m_20702_(64).m_20717_(1).m_20712_("horserer_axe"));

    /**
     * Entries in this register are codecs, not modifier instances. Declared directly above
     * HUMAN_LUCK, its only user.
     */
    private static final DeferredRegister<com.mojang.serialization.Codec<? extends net.minecraftforge.common.loot.IGlobalLootModifier>> LOOT = DeferredRegister.create(net.minecraftforge.registries.ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "tojisurvival");
    /**
     * The supplier returns the existing static HumanLuckLootModifier.CODEC, so the registered
     * value and that field are the same object. Loot modifier data naming tojisurvival:human_luck
     * as its type is decoded with it.
     */
    public static final RegistryObject<com.mojang.serialization.Codec<? extends net.minecraftforge.common.loot.IGlobalLootModifier>> HUMAN_LUCK = LOOT.register("human_luck", () -> nl.dorranor.toji.abilities.human.HumanLuckLootModifier.CODEC);

    /**
     * Goes through ENTITIES again after the LOOT lines. Entity fields can sit anywhere below
     * ENTITIES, because that register is already initialised.
     */
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.abilities.gojo.MaxPurple>> MAX_PURPLE = ENTITIES.register("max_purple",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.abilities.gojo.MaxPurple>m_20704_(nl.dorranor.toji.abilities.gojo.MaxPurple::new, net.minecraft.world.entity.MobCategory.MISC)
            .m_20699_(1.0F, 1.0F).m_20702_(128).m_20717_(1).m_20712_("max_purple"));

    /**
     * JUJUTSU_SORCERER and MEIDENLIFE_SORCERER share every builder setting. They differ only in
     * class and id, and each has its own spawn egg further down.
     */
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.village.JujutsuSorcerer>> JUJUTSU_SORCERER = ENTITIES.register("jujutsu_sorcerer",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.village.JujutsuSorcerer>m_20704_(nl.dorranor.toji.village.JujutsuSorcerer::new, net.minecraft.world.entity.MobCategory.CREATURE)
            .m_20699_(0.6F, 1.95F).m_20702_(10).m_20717_(2).m_20712_("jujutsu_sorcerer"));
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.village.MeidenlifeSorcerer>> MEIDENLIFE_SORCERER = ENTITIES.register("meidenlife_sorcerer",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.village.MeidenlifeSorcerer>m_20704_(nl.dorranor.toji.village.MeidenlifeSorcerer::new, net.minecraft.world.entity.MobCategory.CREATURE)
            .m_20699_(0.6F, 1.95F).m_20702_(10).m_20717_(2).m_20712_("meidenlife_sorcerer"));

    /**
     * BARMAID, INNKEEPER and GUILD_CLERK leave out the m_20717_ call that the village creatures
     * above make, so they keep whatever the builder holds by default for it.
     */
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.guild.Barmaid>> BARMAID = ENTITIES.register("barmaid",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.guild.Barmaid>m_20704_(nl.dorranor.toji.guild.Barmaid::new, net.minecraft.world.entity.MobCategory.CREATURE)
            .m_20699_(0.6F, 1.95F).m_20702_(10)
            .m_20712_("barmaid"));

    /**
     * Same builder chain as BARMAID, split over lines the same way.
     */
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.guild.Innkeeper>> INNKEEPER = ENTITIES.register("innkeeper",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.guild.Innkeeper>m_20704_(nl.dorranor.toji.guild.Innkeeper::new, net.minecraft.world.entity.MobCategory.CREATURE)
            .m_20699_(0.6F, 1.95F).m_20702_(10)
            .m_20712_("innkeeper"));
    /**
     * GUILD_CLERK_SPAWN_EGG hands this handle to its egg.
     */
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.guild.GuildClerk>> GUILD_CLERK = ENTITIES.register("guild_clerk",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.guild.GuildClerk>m_20704_(nl.dorranor.toji.guild.GuildClerk::new, net.minecraft.world.entity.MobCategory.CREATURE)
            .m_20699_(0.6F, 1.95F).m_20702_(10)
            .m_20712_("guild_clerk"));
    /**
     * Like the guild entries, this leaves out m_20717_. HORSERER, the next entry, sets it to 2.
     */
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.village.HorsererHealer>> HORSERER_HEALER = ENTITIES.register("horserer_healer",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.village.HorsererHealer>m_20704_(nl.dorranor.toji.village.HorsererHealer::new, net.minecraft.world.entity.MobCategory.CREATURE)
            .m_20699_(0.6F, 1.95F).m_20702_(10).m_20712_("horserer_healer"));
    /**
     * HORSERER_SPAWN_EGG refers to this handle.
     */
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.village.Horserer>> HORSERER = ENTITIES.register("horserer",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.village.Horserer>m_20704_(nl.dorranor.toji.village.Horserer::new, net.minecraft.world.entity.MobCategory.CREATURE)
            .m_20699_(0.6F, 1.95F).m_20702_(10).m_20717_(2).m_20712_("horserer"));
    /**
     * Same m_20699_ pair as MEIDEN_HORSE. The two differ in m_20702_: 10 here, 64 there.
     */
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.village.SorcererHorse>> SORCERER_HORSE = ENTITIES.register("sorcerer_horse",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.village.SorcererHorse>m_20704_(nl.dorranor.toji.village.SorcererHorse::new, net.minecraft.world.entity.MobCategory.CREATURE)
            .m_20699_(1.3964844F, 1.6F).m_20702_(10).m_20717_(1).m_20712_("sorcerer_horse"));
    /**
     * A MISC entry among the village creatures. Its m_20702_ of 10 is far below the 64 or 128 the
     * other projectiles use.
     */
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.village.SorcererBeam>> SORCERER_BEAM = ENTITIES.register("sorcerer_beam",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.village.SorcererBeam>m_20704_(nl.dorranor.toji.village.SorcererBeam::new, net.minecraft.world.entity.MobCategory.MISC)
            .m_20699_(0.15F, 0.15F).m_20702_(10).m_20717_(1).m_20712_("sorcerer_beam"));

    /**
     * Both SORCERER_HEAD_SPAWN_EGG and ROXXY_OUTFIT are bound to this type, so the outfit labelled
     * "Roxxy" fits sorcerer_head entities.
     */
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.village.SorcererHead>> SORCERER_HEAD = ENTITIES.register("sorcerer_head",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.village.SorcererHead>m_20704_(nl.dorranor.toji.village.SorcererHead::new, net.minecraft.world.entity.MobCategory.CREATURE)
            .m_20699_(0.6F, 1.8F).m_20702_(10).m_20717_(2).m_20712_("sorcerer_head"));

    /**
     * The only entity in the class given 3 for m_20717_.
     */
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.village.SorcererDog>> SORCERER_DOG = ENTITIES.register("sorcerer_dog",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.village.SorcererDog>m_20704_(nl.dorranor.toji.village.SorcererDog::new, net.minecraft.world.entity.MobCategory.CREATURE)
            .m_20699_(0.9F, 1.275F).m_20702_(10).m_20717_(3).m_20712_("sorcerer_dog"));

    /**
     * Has the largest m_20699_ pair of any CREATURE entry, 1.4F by 2.8F.
     * MEIDENLIFE_ENFORCER_SPAWN_EGG points at it.
     */
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.village.MeidenlifeEnforcer>> MEIDENLIFE_ENFORCER = ENTITIES.register("meidenlife_enforcer",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.village.MeidenlifeEnforcer>m_20704_(nl.dorranor.toji.village.MeidenlifeEnforcer::new, net.minecraft.world.entity.MobCategory.CREATURE)
            .m_20699_(1.4F, 2.8F).m_20702_(10).m_20717_(2).m_20712_("meidenlife_enforcer"));

    /**
     * Declared above CURSED_BITE, its first user. The two entity fields in between still go
     * through ENTITIES, so they do not need it.
     */
    private static final DeferredRegister<net.minecraft.world.effect.MobEffect> EFFECTS = DeferredRegister.create(net.minecraftforge.registries.ForgeRegistries.MOB_EFFECTS, "tojisurvival");

    /**
     * One of the MONSTER entries. It leaves out m_20717_, as every MONSTER entity here does.
     */
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.raids.CurseUser>> CURSE_USER = ENTITIES.register("curse_user",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.raids.CurseUser>m_20704_(nl.dorranor.toji.raids.CurseUser::new, net.minecraft.world.entity.MobCategory.MONSTER)
            .m_20699_(0.6F, 1.95F).m_20702_(10).m_20712_("curse_user"));

    /**
     * The only MONSTER entry outside the shrine curses that uses 8 for m_20702_.
     */
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.raids.SmallCurse>> SMALL_CURSE = ENTITIES.register("small_curse",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.raids.SmallCurse>m_20704_(nl.dorranor.toji.raids.SmallCurse::new, net.minecraft.world.entity.MobCategory.MONSTER)
            .m_20699_(0.35F, 0.6F).m_20702_(8).m_20712_("small_curse"));

    /**
     * Effects are built by a no-argument constructor inside the supplier, so nothing exists until
     * effect registration runs. Code applying the effect must use CURSED_BITE.get() to reach the
     * registered instance.
     */
    public static final RegistryObject<net.minecraft.world.effect.MobEffect> CURSED_BITE = EFFECTS.register("cursed_bite",
        () -> new nl.dorranor.toji.village.CursedBiteEffect());
    /**
     * COMBAT_STUN and CE_DISRUPTION come from the combat package. SOUL_DAMAGE comes from kit.
     */
    public static final RegistryObject<net.minecraft.world.effect.MobEffect> COMBAT_STUN = EFFECTS.register("combat_stun",
        () -> new nl.dorranor.toji.combat.CombatStun());
    public static final RegistryObject<net.minecraft.world.effect.MobEffect> SOUL_DAMAGE = EFFECTS.register("soul_damage",
        () -> new nl.dorranor.toji.kit.SoulDamageEffect());
    public static final RegistryObject<net.minecraft.world.effect.MobEffect> CE_DISRUPTION = EFFECTS.register("ce_disruption",
        () -> new nl.dorranor.toji.combat.CeDisruptionEffect());

    /**
     * ITEMS also feeds itemEntries, and through it the creative tab, so any item registered here
     * is offered in that tab without further wiring.
     */
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "tojisurvival");
    /**
     * The two numbers add to the tier. With the diamond tier's damage bonus of 3, the bonus 4
     * gives 3 + 4 = 7 on top of the player's base 1, so 8 per hit. An attack speed of 4.0 - 2.8 =
     * 1.2 hits per second.
     */
    public static final RegistryObject<Item> LIZZY_SPEAR = ITEMS.register("lizzy_spear",
        () -> new SwordItem(net.minecraft.world.item.Tiers.DIAMOND, 4, -2.8F, new Item.Properties().m_41487_(1)));
    /**
     * ForgeSpawnEggItem takes the LIZZY handle, not LIZZY.get(). That lets the egg be built during
     * item registration and read the entity type only later. The two int arguments are the egg's
     * two colours.
     */
    public static final RegistryObject<Item> LIZZY_SPAWN_EGG = ITEMS.register("lizzy_spawn_egg",
        () -> new net.minecraftforge.common.ForgeSpawnEggItem(LIZZY, 0xD6BC6E, 0x625939, new Item.Properties()));
    /**
     * A constructor reference used as the Supplier, so QuestLogItem must have a no-argument
     * constructor. The same holds for every entry below written as SomeItem::new.
     */
    public static final RegistryObject<Item> QUEST_LOG = ITEMS.register("quest_log",
        nl.dorranor.toji.guild.QuestLogItem::new);


    /**
     * SukunaFingerItem comes from the item package. Its behaviour lives in that class, not here.
     */
    public static final RegistryObject<Item> SUKUNA_FINGER = ITEMS.register("sukuna_finger",
        nl.dorranor.toji.item.SukunaFingerItem::new);
    /**
     * Returns the handles, not the items. Callers must still call get() on each one, which works
     * only once item registration has run. Being a static method, it forces the class to finish
     * initialising first, so every item field below has already been added to ITEMS.
     */
    public static List<RegistryObject<Item>> itemEntries() {
        // List.copyOf gives an unmodifiable snapshot in the iteration order of ITEMS.getEntries(),
        // so the tab lists items in that order and callers cannot change the register through the
        // result.
        return List.copyOf(ITEMS.getEntries());
    }

    /**
     * Declared above ISA_EXPLOSION, its first user. The item and entity fields in between use
     * registers initialised earlier.
     */
    private static final DeferredRegister<net.minecraft.core.particles.ParticleType<?>> PARTICLES = DeferredRegister.create(net.minecraftforge.registries.ForgeRegistries.PARTICLE_TYPES, "tojisurvival");

    /**
     * Besides being an item, this handle supplies the creative tab's icon stack.
     */
    public static final RegistryObject<Item> INVERTED_SPEAR = ITEMS.register("inverted_spear",
        nl.dorranor.toji.kit.SpearItem::new);

    /**
     * SPLIT_SOUL_KATANA, BLINDFOLD and GIRLY_STICK are all kit items registered by constructor
     * reference.
     */
    public static final RegistryObject<Item> SPLIT_SOUL_KATANA = ITEMS.register("split_soul_katana",
        nl.dorranor.toji.kit.SplitSoulKatanaItem::new);

    public static final RegistryObject<Item> BLINDFOLD = ITEMS.register("blindfold",
        nl.dorranor.toji.kit.BlindfoldItem::new);

    public static final RegistryObject<Item> GIRLY_STICK = ITEMS.register("girly_stick",
        nl.dorranor.toji.kit.GirlyStickItem::new);

    /**
     * Its m_20702_ of 64 is higher than the 10 given to the other CREATURE entries.
     */
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.abilities.meidenlife.MeidenHorse>> MEIDEN_HORSE = ENTITIES.register("meiden_horse",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.abilities.meidenlife.MeidenHorse>m_20704_(nl.dorranor.toji.abilities.meidenlife.MeidenHorse::new, net.minecraft.world.entity.MobCategory.CREATURE)
            .m_20699_(1.3964844F, 1.6F).m_20702_(64).m_20717_(1).m_20712_("meiden_horse"));

    /**
     * Same m_20702_ and m_20717_ as the spear projectile, with a slightly wider m_20699_ pair of
     * 0.25F.
     */
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.abilities.meidenlife.MeidenBeam>> MEIDEN_BEAM = ENTITIES.register("meiden_beam",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.abilities.meidenlife.MeidenBeam>m_20704_(nl.dorranor.toji.abilities.meidenlife.MeidenBeam::new, net.minecraft.world.entity.MobCategory.MISC)
            .m_20699_(0.25F, 0.25F).m_20702_(64).m_20717_(1).m_20712_("meiden_beam"));

    /**
     * A plain Item with default properties and no class of its own. GIRL_EMBLEM, GOJO_EMBLEM,
     * HUMAN_EMBLEM and HEAVENLY_EMBLEM below are built the same way, only with fully qualified
     * names.
     */
    public static final RegistryObject<Item> MEIDENLIFE_EMBLEM = ITEMS.register("meidenlife_emblem",
        () -> new Item(new Item.Properties()));
    /**
     * Same pattern as LIZZY_SPAWN_EGG: the handle is read later, and the two ints are the egg
     * colours. The entries down to SORCERER_HEAD_SPAWN_EGG repeat it for their own types.
     */
    public static final RegistryObject<Item> GUILD_CLERK_SPAWN_EGG = ITEMS.register("guild_clerk_spawn_egg",
        () -> new net.minecraftforge.common.ForgeSpawnEggItem(GUILD_CLERK, 0x364B58, 0xE2C07D, new Item.Properties()));
    public static final RegistryObject<Item> HORSERER_HEALER_SPAWN_EGG = ITEMS.register("horserer_healer_spawn_egg",
        () -> new net.minecraftforge.common.ForgeSpawnEggItem(HORSERER_HEALER, 0xF4EBDF, 0xF1D95C, new Item.Properties()));
    public static final RegistryObject<Item> JUJUTSU_SORCERER_SPAWN_EGG = ITEMS.register("jujutsu_sorcerer_spawn_egg",
        () -> new net.minecraftforge.common.ForgeSpawnEggItem(JUJUTSU_SORCERER, 0x172132, 0x96CA76, new Item.Properties()));
    public static final RegistryObject<Item> MEIDENLIFE_SORCERER_SPAWN_EGG = ITEMS.register("meidenlife_sorcerer_spawn_egg",
        () -> new net.minecraftforge.common.ForgeSpawnEggItem(MEIDENLIFE_SORCERER, 0x26334E, 0xFF85C8, new Item.Properties()));
    public static final RegistryObject<Item> HORSERER_SPAWN_EGG = ITEMS.register("horserer_spawn_egg",
        () -> new net.minecraftforge.common.ForgeSpawnEggItem(HORSERER, 0xE7A1BB, 0xD9BD71, new Item.Properties()));
    public static final RegistryObject<Item> MEIDENLIFE_ENFORCER_SPAWN_EGG = ITEMS.register("meidenlife_enforcer_spawn_egg",
        () -> new net.minecraftforge.common.ForgeSpawnEggItem(MEIDENLIFE_ENFORCER, 0xDAD8CC, 0xF1A0D0, new Item.Properties()));
    public static final RegistryObject<Item> SORCERER_HEAD_SPAWN_EGG = ITEMS.register("sorcerer_head_spawn_egg",
        () -> new net.minecraftforge.common.ForgeSpawnEggItem(SORCERER_HEAD, 0x34241D, 0xA82239, new Item.Properties()));


    /**
     * Shares its first colour with JUJUTSU_SORCERER_SPAWN_EGG, so the two eggs differ only in
     * their second colour.
     */
    public static final RegistryObject<Item> CURSE_USER_SPAWN_EGG = ITEMS.register("curse_user_spawn_egg",
        () -> new net.minecraftforge.common.ForgeSpawnEggItem(CURSE_USER, 0x172132, 0x9361B6, new Item.Properties()));
    /**
     * Comes from the progression package. RIFLE_MACHELBAK below comes from abilities.meidenlife.
     */
    public static final RegistryObject<Item> BINDING_VOW = ITEMS.register("binding_vow",
        nl.dorranor.toji.progression.BindingVowItem::new);
    public static final RegistryObject<Item> RIFLE_MACHELBAK = ITEMS.register("rifle_machelbak",
        nl.dorranor.toji.abilities.meidenlife.RifleMachelbakItem::new);
    /**
     * The only entity in the class given 96 for m_20702_.
     */
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.abilities.meidenlife.RailgunVisual>> RAILGUN_VISUAL = ENTITIES.register("railgun_visual",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.abilities.meidenlife.RailgunVisual>m_20704_(nl.dorranor.toji.abilities.meidenlife.RailgunVisual::new, net.minecraft.world.entity.MobCategory.MISC)
            .m_20699_(0.15F, 0.15F).m_20702_(96).m_20717_(1).m_20712_("railgun_visual"));

    public static final RegistryObject<Item> GIRL_EMBLEM = ITEMS.register("girl_emblem",
        () -> new net.minecraft.world.item.Item(new net.minecraft.world.item.Item.Properties()));
    public static final RegistryObject<Item> GOJO_EMBLEM = ITEMS.register("gojo_emblem",
        () -> new net.minecraft.world.item.Item(new net.minecraft.world.item.Item.Properties()));
    public static final RegistryObject<Item> HUMAN_EMBLEM = ITEMS.register("human_emblem",
        () -> new net.minecraft.world.item.Item(new net.minecraft.world.item.Item.Properties()));
    public static final RegistryObject<Item> HEAVENLY_EMBLEM = ITEMS.register("heavenly_emblem",
        () -> new net.minecraft.world.item.Item(new net.minecraft.world.item.Item.Properties()));
    /**
     * ROYAL_PICKAXE and CROWN both come from abilities.human.rewards.
     */
    public static final RegistryObject<Item> ROYAL_PICKAXE = ITEMS.register("royal_pickaxe",
        nl.dorranor.toji.abilities.human.rewards.RoyalPickaxeItem::new);
    public static final RegistryObject<Item> CROWN = ITEMS.register("crown",
        nl.dorranor.toji.abilities.human.rewards.CrownItem::new);
    /**
     * Every particle type in this class is a SimpleParticleType built with false. Such a type
     * carries no data beyond its id, and each use is spawned by passing the object from get().
     */
    public static final RegistryObject<net.minecraft.core.particles.SimpleParticleType> ISA_EXPLOSION = PARTICLES.register("isa_explosion",
        () -> new net.minecraft.core.particles.SimpleParticleType(false));
    public static final RegistryObject<net.minecraft.core.particles.SimpleParticleType> VOID_MOTE = PARTICLES.register("void_mote",
        () -> new net.minecraft.core.particles.SimpleParticleType(false));

    /**
     * The particle fields run on through WATER_FOOTSTEP in the same form, with only the id
     * changing.
     */
    public static final RegistryObject<net.minecraft.core.particles.SimpleParticleType> GIRL_SHOUT = PARTICLES.register("girl_shout",
        () -> new net.minecraft.core.particles.SimpleParticleType(false));

    public static final RegistryObject<net.minecraft.core.particles.SimpleParticleType> BLACK_FLASH_SMOKE = PARTICLES.register("black_flash_smoke",
        () -> new net.minecraft.core.particles.SimpleParticleType(false));

    public static final RegistryObject<net.minecraft.core.particles.SimpleParticleType> PURPLE_STEAM = PARTICLES.register("purple_steam",
        () -> new net.minecraft.core.particles.SimpleParticleType(false));

    public static final RegistryObject<net.minecraft.core.particles.SimpleParticleType> GROUND_SHOCKWAVE = PARTICLES.register("ground_shockwave",
        () -> new net.minecraft.core.particles.SimpleParticleType(false));

    public static final RegistryObject<net.minecraft.core.particles.SimpleParticleType> DASH_IMPACT = PARTICLES.register("dash_impact",
        () -> new net.minecraft.core.particles.SimpleParticleType(false));

    public static final RegistryObject<net.minecraft.core.particles.SimpleParticleType> GRAPPLE_FLASH = PARTICLES.register("grapple_flash",
        () -> new net.minecraft.core.particles.SimpleParticleType(false));
    public static final RegistryObject<net.minecraft.core.particles.SimpleParticleType> GRAPPLE_SLASH = PARTICLES.register("grapple_slash",
        () -> new net.minecraft.core.particles.SimpleParticleType(false));
    public static final RegistryObject<net.minecraft.core.particles.SimpleParticleType> GRAPPLE_STREAK = PARTICLES.register("grapple_streak",
        () -> new net.minecraft.core.particles.SimpleParticleType(false));

    /**
     * Last particle in this group. EVIL_SHOUT_RED and EVIL_SHOUT_BLACK are registered further down
     * through the same PARTICLES register.
     */
    public static final RegistryObject<net.minecraft.core.particles.SimpleParticleType> WATER_FOOTSTEP = PARTICLES.register("water_footstep",
        () -> new net.minecraft.core.particles.SimpleParticleType(false));

    /**
     * The curse bosses of the raids and the temple, and the shrine trial's curses. The Great Curse
     * is summoned by the Arch Curse User and joins its raid wave.
     */
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.raids.ArchCurseUser>> ARCH_CURSE_USER = ENTITIES.register("arch_curse_user",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.raids.ArchCurseUser>m_20704_(nl.dorranor.toji.raids.ArchCurseUser::new, net.minecraft.world.entity.MobCategory.MONSTER)
            .m_20699_(0.6F, 1.95F).m_20702_(10).m_20712_("arch_curse_user"));
    /**
     * Shares its m_20699_ pair of 1.95F by 2.2F with CURSED_RAVAGER.
     */
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.raids.GreatCurse>> GREAT_CURSE = ENTITIES.register("great_curse",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.raids.GreatCurse>m_20704_(nl.dorranor.toji.raids.GreatCurse::new, net.minecraft.world.entity.MobCategory.MONSTER)
            .m_20699_(1.95F, 2.2F).m_20702_(10).m_20712_("great_curse"));
    /**
     * The shrine curses use 8 for m_20702_, except CURSED_RAVAGER, which uses 10.
     */
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.shrine.CursedCaveSpider>> CURSED_CAVE_SPIDER = ENTITIES.register("cursed_cave_spider",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.shrine.CursedCaveSpider>m_20704_(nl.dorranor.toji.shrine.CursedCaveSpider::new, net.minecraft.world.entity.MobCategory.MONSTER)
            .m_20699_(0.7F, 0.5F).m_20702_(8).m_20712_("cursed_cave_spider"));
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.shrine.CursedSpider>> CURSED_SPIDER = ENTITIES.register("cursed_spider",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.shrine.CursedSpider>m_20704_(nl.dorranor.toji.shrine.CursedSpider::new, net.minecraft.world.entity.MobCategory.MONSTER)
            .m_20699_(1.4F, 0.9F).m_20702_(8).m_20712_("cursed_spider"));
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.shrine.CursedPhantom>> CURSED_PHANTOM = ENTITIES.register("cursed_phantom",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.shrine.CursedPhantom>m_20704_(nl.dorranor.toji.shrine.CursedPhantom::new, net.minecraft.world.entity.MobCategory.MONSTER)
            .m_20699_(0.9F, 0.5F).m_20702_(8).m_20712_("cursed_phantom"));
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.shrine.CursedRavager>> CURSED_RAVAGER = ENTITIES.register("cursed_ravager",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.shrine.CursedRavager>m_20704_(nl.dorranor.toji.shrine.CursedRavager::new, net.minecraft.world.entity.MobCategory.MONSTER)
            .m_20699_(1.95F, 2.2F).m_20702_(10).m_20712_("cursed_ravager"));
    /**
     * The id stays "dismantle": the old "cleave" entity is remapped to it in SlashRegistryMigration.
     */
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.abilities.cursed.DismantleProjectile>> DISMANTLE = ENTITIES.register("dismantle",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.abilities.cursed.DismantleProjectile>m_20704_(nl.dorranor.toji.abilities.cursed.DismantleProjectile::new, net.minecraft.world.entity.MobCategory.MISC)
            .m_20699_(0.5F, 0.5F).m_20702_(128).m_20717_(1).m_20712_("dismantle"));
    /**
     * Same settings as DISMANTLE, including the 128 that the gojo projectiles also use.
     */
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.abilities.cursed.FugaProjectile>> FUGA = ENTITIES.register("fuga",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.abilities.cursed.FugaProjectile>m_20704_(nl.dorranor.toji.abilities.cursed.FugaProjectile::new, net.minecraft.world.entity.MobCategory.MISC)
            .m_20699_(0.5F, 0.5F).m_20702_(128).m_20717_(1).m_20712_("fuga"));
    /**
     * SUKUNA_SPAWN_EGG is its own SukunaSpawnEggItem class rather than a ForgeSpawnEggItem built
     * here.
     */
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.boss.SukunaBoss>> SUKUNA = ENTITIES.register("sukuna",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.boss.SukunaBoss>m_20704_(nl.dorranor.toji.boss.SukunaBoss::new, net.minecraft.world.entity.MobCategory.MONSTER)
            .m_20699_(0.6F, 1.95F).m_20702_(10).m_20712_("sukuna"));
    /**
     * The handle ELOWEN_OUTFIT is bound to.
     */
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.village.ElowenCompanion>> ELOWEN = ENTITIES.register("elowen",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.village.ElowenCompanion>m_20704_(nl.dorranor.toji.village.ElowenCompanion::new, net.minecraft.world.entity.MobCategory.CREATURE)
            .m_20699_(0.6F, 1.8F).m_20702_(10).m_20717_(2).m_20712_("elowen"));
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.village.MeidenlifeAngel>> MEIDENLIFE_ANGEL = ENTITIES.register("meidenlife_angel",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.village.MeidenlifeAngel>m_20704_(nl.dorranor.toji.village.MeidenlifeAngel::new, net.minecraft.world.entity.MobCategory.CREATURE)
            .m_20699_(0.6F, 1.95F).m_20702_(10).m_20712_("meidenlife_angel"));
    /**
     * Its m_20699_ pair, 1.3F by 1.25F, is wider than it is tall, unlike the other people-shaped
     * CREATURE entries.
     */
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.village.SchoolPanda>> SCHOOL_PANDA = ENTITIES.register("school_panda",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.village.SchoolPanda>m_20704_(nl.dorranor.toji.village.SchoolPanda::new, net.minecraft.world.entity.MobCategory.CREATURE)
            .m_20699_(1.3F, 1.25F).m_20702_(10).m_20717_(2).m_20712_("school_panda"));
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.village.SchoolSorcerer>> SCHOOL_SORCERER = ENTITIES.register("school_sorcerer",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.village.SchoolSorcerer>m_20704_(nl.dorranor.toji.village.SchoolSorcerer::new, net.minecraft.world.entity.MobCategory.CREATURE)
            .m_20699_(0.6F, 1.95F).m_20702_(10).m_20717_(2).m_20712_("school_sorcerer"));
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.village.SchoolSpecialist>> SCHOOL_SPECIALIST = ENTITIES.register("school_specialist",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.village.SchoolSpecialist>m_20704_(nl.dorranor.toji.village.SchoolSpecialist::new, net.minecraft.world.entity.MobCategory.CREATURE)
            .m_20699_(0.6F, 1.95F).m_20702_(10).m_20717_(2).m_20712_("school_specialist"));
    /**
     * STAFF_FIGHTER sets m_20717_. WANDERING_MERCHANT and WISE_WITCH after it do not.
     */
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.guild.StaffFighter>> STAFF_FIGHTER = ENTITIES.register("staff_fighter",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.guild.StaffFighter>m_20704_(nl.dorranor.toji.guild.StaffFighter::new, net.minecraft.world.entity.MobCategory.CREATURE)
            .m_20699_(0.6F, 1.95F).m_20702_(10).m_20717_(2).m_20712_("staff_fighter"));
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.guild.WanderingMerchant>> WANDERING_MERCHANT = ENTITIES.register("wandering_merchant",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.guild.WanderingMerchant>m_20704_(nl.dorranor.toji.guild.WanderingMerchant::new, net.minecraft.world.entity.MobCategory.CREATURE)
            .m_20699_(0.6F, 1.95F).m_20702_(10).m_20712_("wandering_merchant"));
    public static final RegistryObject<net.minecraft.world.entity.EntityType<nl.dorranor.toji.guild.WiseWitch>> WISE_WITCH = ENTITIES.register("wise_witch",
        () -> net.minecraft.world.entity.EntityType.Builder.<nl.dorranor.toji.guild.WiseWitch>m_20704_(nl.dorranor.toji.guild.WiseWitch::new, net.minecraft.world.entity.MobCategory.CREATURE)
            .m_20699_(0.6F, 1.95F).m_20702_(10).m_20712_("wise_witch"));

    /**
     * Must stay above DOMAIN_BLOCK, its first register call.
     */
    private static final DeferredRegister<net.minecraft.world.level.block.Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "tojisurvival");
    /**
     * Registered by constructor reference, so DomainBlock needs a no-argument constructor.
     * DOMAIN_BLOCK, PRISON_REALM_EXIT, PRISON_REALM_BARRIER, CURSED_FLAME and SUKUNA_ALTAR get no
     * BlockItem in this class, so they do not appear in the creative tab.
     */
    public static final RegistryObject<net.minecraft.world.level.block.Block> DOMAIN_BLOCK = BLOCKS.register("domain_block", nl.dorranor.toji.domain.DomainBlock::new);
    /**
     * Both PRISON_REALM_ENTITY and PRISON_REALM_ITEM call get() on this handle inside their
     * suppliers. Those suppliers therefore work only after block registration has filled it.
     */
    public static final RegistryObject<net.minecraft.world.level.block.Block> PRISON_REALM = BLOCKS.register("prison_realm", nl.dorranor.toji.realm.PrisonRealmBlock::new);
    public static final RegistryObject<net.minecraft.world.level.block.Block> PRISON_REALM_EXIT = BLOCKS.register("prison_realm_exit", nl.dorranor.toji.realm.PrisonRealmExitBlock::new);
    public static final RegistryObject<net.minecraft.world.level.block.Block> PRISON_REALM_BARRIER = BLOCKS.register("prison_realm_barrier", nl.dorranor.toji.realm.RealmBarrierBlock::new);
    public static final RegistryObject<net.minecraft.world.level.block.Block> CURSED_FLAME = BLOCKS.register("cursed_flame", nl.dorranor.toji.abilities.cursed.CursedFlameBlock::new);
    public static final RegistryObject<net.minecraft.world.level.block.Block> SUKUNA_ALTAR = BLOCKS.register("sukuna_altar", nl.dorranor.toji.boss.SukunaAltarBlock::new);
    /**
     * The blocks from LUCKY_HORSESHOE to TROT_PATH each have a BlockItem under the same id further
     * down, which is what puts them in the creative tab.
     */
    public static final RegistryObject<net.minecraft.world.level.block.Block> LUCKY_HORSESHOE = BLOCKS.register("lucky_horseshoe", nl.dorranor.toji.village.LuckyHorseshoeBlock::new);
    public static final RegistryObject<net.minecraft.world.level.block.Block> BOUNCY_HAY = BLOCKS.register("bouncy_hay", nl.dorranor.toji.village.BouncyHayBlock::new);
    public static final RegistryObject<net.minecraft.world.level.block.Block> CLOUD = BLOCKS.register("cloud", nl.dorranor.toji.village.CloudBlock::new);
    public static final RegistryObject<net.minecraft.world.level.block.Block> MUSIC_BOX = BLOCKS.register("music_box", nl.dorranor.toji.village.MusicBoxBlock::new);
    public static final RegistryObject<net.minecraft.world.level.block.Block> TROT_PATH = BLOCKS.register("trot_path", nl.dorranor.toji.village.TrotPathBlock::new);
    /**
     * Plain trim with the properties of Blocks.f_50074_; the cottages treat both alike.
     */
    public static final RegistryObject<net.minecraft.world.level.block.Block> GILDED_TRIM = BLOCKS.register("gilded_trim",
        () -> new net.minecraft.world.level.block.Block(net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_50074_)));

    /**
     * Declared directly above PRISON_REALM_ENTITY, its only user.
     */
    private static final DeferredRegister<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "tojisurvival");
    /**
     * The set of valid blocks holds only PRISON_REALM, so this block entity type belongs to that
     * block alone. PRISON_REALM.get() runs when the supplier runs, during block entity type
     * registration, not at class load.
     */
    public static final RegistryObject<net.minecraft.world.level.block.entity.BlockEntityType<nl.dorranor.toji.realm.PrisonRealmBlockEntity>> PRISON_REALM_ENTITY = BLOCK_ENTITIES.register("prison_realm",
        () -> new net.minecraft.world.level.block.entity.BlockEntityType<>(nl.dorranor.toji.realm.PrisonRealmBlockEntity::new, java.util.Set.of(PRISON_REALM.get()), null));

    /**
     * The key's id is "prison_realm", the id RealmScreen and the quest rows name.
     */
    public static final RegistryObject<Item> PRISON_REALM_ITEM = ITEMS.register("prison_realm",
        () -> new nl.dorranor.toji.realm.PrisonRealmItem(PRISON_REALM.get()));
    /**
     * Each block item reads its block with get() inside the supplier, so blocks must already be
     * registered when items are built. The shared id, here "lucky_horseshoe", matches item to
     * block.
     */
    public static final RegistryObject<Item> LUCKY_HORSESHOE_ITEM = ITEMS.register("lucky_horseshoe",
        () -> new net.minecraft.world.item.BlockItem(LUCKY_HORSESHOE.get(), new Item.Properties()));
    public static final RegistryObject<Item> BOUNCY_HAY_ITEM = ITEMS.register("bouncy_hay",
        () -> new net.minecraft.world.item.BlockItem(BOUNCY_HAY.get(), new Item.Properties()));
    public static final RegistryObject<Item> CLOUD_ITEM = ITEMS.register("cloud",
        () -> new net.minecraft.world.item.BlockItem(CLOUD.get(), new Item.Properties()));
    public static final RegistryObject<Item> MUSIC_BOX_ITEM = ITEMS.register("music_box",
        () -> new net.minecraft.world.item.BlockItem(MUSIC_BOX.get(), new Item.Properties()));
    public static final RegistryObject<Item> TROT_PATH_ITEM = ITEMS.register("trot_path",
        () -> new net.minecraft.world.item.BlockItem(TROT_PATH.get(), new Item.Properties()));
    public static final RegistryObject<Item> GILDED_TRIM_ITEM = ITEMS.register("gilded_trim",
        () -> new net.minecraft.world.item.BlockItem(GILDED_TRIM.get(), new Item.Properties()));
    /**
     * BertleBeetleItem comes from the item package. HolyHorseshoeItem and the horse armour after
     * it come from the village package.
     */
    public static final RegistryObject<Item> BERTLE_BEETLE = ITEMS.register("bertle_beetle",
        nl.dorranor.toji.item.BertleBeetleItem::new);
    public static final RegistryObject<Item> HOLY_HORSESHOE = ITEMS.register("holy_horseshoe",
        nl.dorranor.toji.village.HolyHorseshoeItem::new);
    /**
     * HORSE_CHESTPLATE and HORSE_LEGGINGS are one HorseArmorItem class. They differ only in the
     * ArmorItem.Type passed in.
     */
    public static final RegistryObject<Item> HORSE_CHESTPLATE = ITEMS.register("horse_chestplate",
        () -> new nl.dorranor.toji.village.HorseArmorItem(net.minecraft.world.item.ArmorItem.Type.CHESTPLATE));
    public static final RegistryObject<Item> HORSE_LEGGINGS = ITEMS.register("horse_leggings",
        () -> new nl.dorranor.toji.village.HorseArmorItem(net.minecraft.world.item.ArmorItem.Type.LEGGINGS));
    public static final RegistryObject<Item> OMIKUJI = ITEMS.register("omikuji",
        nl.dorranor.toji.village.OmikujiItem::new);
    /**
     * A nested RevivalBrew class inside FallenCompanions, registered by its no-argument
     * constructor.
     */
    public static final RegistryObject<Item> REVIVAL_BREW = ITEMS.register("revival_brew",
        nl.dorranor.toji.guild.FallenCompanions.RevivalBrew::new);
    /**
     * HORSE_TONIC and SWAMP_HERB are plain Items with no behaviour of their own. Any use they have
     * comes from code that checks for them.
     */
    public static final RegistryObject<Item> HORSE_TONIC = ITEMS.register("horse_tonic",
        () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SWAMP_HERB = ITEMS.register("swamp_herb",
        () -> new Item(new Item.Properties()));
    /**
     * A plain Item. Unlike the others, it sets m_41487_ on its properties with 1, as LIZZY_SPEAR
     * does.
     */
    public static final RegistryObject<Item> SMITH_HAMMER = ITEMS.register("smith_hammer",
        () -> new Item(new Item.Properties().m_41487_(1)));
    /**
     * The Horserer's throwing axe; HorsererAxe.upgrade swaps an iron axe for it, keeping the damage.
     */
    public static final RegistryObject<Item> HORSERER_AXE_ITEM = ITEMS.register("horserer_axe",
        () -> new net.minecraft.world.item.AxeItem(net.minecraft.world.item.Tiers.IRON, 6.0F, -3.1F, new Item.Properties()));
    /**
     * A custom egg class. Unlike the ForgeSpawnEggItem entries, its entity type and colours are
     * not given here.
     */
    public static final RegistryObject<Item> SUKUNA_SPAWN_EGG = ITEMS.register("sukuna_spawn_egg",
        nl.dorranor.toji.boss.SukunaSpawnEggItem::new);
    /**
     * One outfit for each companion with a kimono; it fits only the entity type it names.
     */
    public static final RegistryObject<Item> ROXXY_OUTFIT = ITEMS.register("roxxy_outfit",
        () -> new nl.dorranor.toji.item.CompanionOutfitItem("Roxxy", SORCERER_HEAD));
    /**
     * Same pattern as ROXXY_OUTFIT: a display name plus the entity type handle it fits, here
     * LIZZY.
     */
    public static final RegistryObject<Item> LIZZY_OUTFIT = ITEMS.register("lizzy_outfit",
        () -> new nl.dorranor.toji.item.CompanionOutfitItem("Lizzy", LIZZY));
    /**
     * Bound to the ELOWEN handle, which is declared above and so already assigned when this line
     * runs.
     */
    public static final RegistryObject<Item> ELOWEN_OUTFIT = ITEMS.register("elowen_outfit",
        () -> new nl.dorranor.toji.item.CompanionOutfitItem("Elowen", ELOWEN));

    /**
     * EFFECTS is used again here, long after its first users, which is allowed because that
     * register was initialised above.
     */
    public static final RegistryObject<net.minecraft.world.effect.MobEffect> ARMOR_SHRED = EFFECTS.register("armor_shred",
        nl.dorranor.toji.combat.ArmorShredEffect::new);
    /**
     * IFeelHorseEffect comes from the village package, while ARMOR_SHRED comes from combat.
     */
    public static final RegistryObject<net.minecraft.world.effect.MobEffect> I_FEEL_HORSE = EFFECTS.register("i_feel_horse",
        nl.dorranor.toji.village.IFeelHorseEffect::new);

    /**
     * The red and black shout particles are two separate types, so each can be spawned on its own.
     */
    public static final RegistryObject<net.minecraft.core.particles.SimpleParticleType> EVIL_SHOUT_RED = PARTICLES.register("evil_shout_red",
        () -> new net.minecraft.core.particles.SimpleParticleType(false));
    public static final RegistryObject<net.minecraft.core.particles.SimpleParticleType> EVIL_SHOUT_BLACK = PARTICLES.register("evil_shout_black",
        () -> new net.minecraft.core.particles.SimpleParticleType(false));

    /**
     * Declared directly above ISA_INVENTORY, its only user.
     */
    private static final DeferredRegister<net.minecraft.world.inventory.MenuType<?>> MENUS = DeferredRegister.create(net.minecraftforge.registries.ForgeRegistries.MENU_TYPES, "tojisurvival");

    /**
     * IForgeMenuType.create takes a factory of (window id, player inventory, buffer), so
     * IsaInventoryMenu::new must have that shape. The buffer carries extra data from the server
     * when the menu opens on the client.
     */
    public static final RegistryObject<net.minecraft.world.inventory.MenuType<nl.dorranor.toji.village.IsaInventoryMenu>> ISA_INVENTORY = MENUS.register("isa_inventory",
        () -> net.minecraftforge.common.extensions.IForgeMenuType.create(nl.dorranor.toji.village.IsaInventoryMenu::new));

    /**
     * Built from a vanilla registry key rather than a ForgeRegistries entry. It is still handed to
     * the bus in register like the others.
     */
    private static final DeferredRegister<net.minecraft.world.item.CreativeModeTab> TABS = DeferredRegister.create(net.minecraft.core.registries.Registries.f_279569_, "tojisurvival");
    /**
     * The icon lambda calls INVERTED_SPEAR.get() only when invoked, and the (parameters, output)
     * lambda calls itemEntries() each time it runs. So every item in ITEMS, including block items
     * and spawn eggs, is passed to output in that list's order, and adding an item needs no change
     * here.
     */
    public static final RegistryObject<net.minecraft.world.item.CreativeModeTab> CREATIVE_TAB = TABS.register("toji_survival", () -> net.minecraft.world.item.CreativeModeTab.builder()
        .m_257941_(net.minecraft.network.chat.Component.m_237115_("itemGroup.tojisurvival"))
        .m_257737_(() -> new net.minecraft.world.item.ItemStack(INVERTED_SPEAR.get()))
        .m_257501_((parameters, output) -> itemEntries().forEach(entry -> output.m_246326_(entry.get())))
        .m_257652_());

    /**
     * Must be given the mod event bus before registration events fire. Each of the nine registers
     * is attached here, and a register left out would never run its suppliers, so get() on its
     * handles would fail.
     */
    public static void register(net.minecraftforge.eventbus.api.IEventBus bus) {
        // The order of these calls is not what orders registration. Each register listens only for
        // its own registry's event, and the cross-registry get() calls in the suppliers rely on
        // the order in which those events fire.
        ITEMS.register(bus);
        MENUS.register(bus);
        TABS.register(bus);

        PARTICLES.register(bus);
        LOOT.register(bus);
        ENTITIES.register(bus);
        EFFECTS.register(bus);
        // BLOCKS must be attached here even though items and the block entity type only reach it
        // through get(). Without it PRISON_REALM and the other blocks would never exist, and those
        // suppliers would fail.
        BLOCKS.register(bus);
        BLOCK_ENTITIES.register(bus);
    }
}
