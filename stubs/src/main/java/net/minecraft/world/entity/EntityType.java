// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.TropicalFish;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.tags.ITagManager;

/**
 * Builds a fixed set of entity types with the chained Builder and hands them to a registry through
 * bootstrap. Key, tag and saved-entity lookups go through the Forge entity type registry.
 */
public class EntityType<T extends Entity> {
    public static final EntityType<ArmorStand> f_20529_ = Builder.<ArmorStand>m_20704_(ArmorStand::new, MobCategory.MISC).m_20699_(0.5F, 1.975F).m_20712_("armor_stand");
    public static final EntityType<Display.BlockDisplay> f_268573_ = Builder.<Display.BlockDisplay>m_20704_(Display.BlockDisplay::new, MobCategory.MISC).m_20699_(0.0F, 0.0F).m_20712_("block_display");
    public static final EntityType<Cat> f_20553_ = Builder.<Cat>m_20704_(Cat::new, MobCategory.CREATURE).m_20699_(0.6F, 0.7F).m_20712_("cat");
    public static final EntityType<ExperienceOrb> f_20570_ = Builder.<ExperienceOrb>m_20704_(ExperienceOrb::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20712_("experience_orb");
    public static final EntityType<Horse> f_20457_ = Builder.<Horse>m_20704_(Horse::new, MobCategory.CREATURE).m_20699_(1.3964844F, 1.6F).m_20712_("horse");
    public static final EntityType<Display.ItemDisplay> f_268643_ = Builder.<Display.ItemDisplay>m_20704_(Display.ItemDisplay::new, MobCategory.MISC).m_20699_(0.0F, 0.0F).m_20712_("item_display");
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> f_20461_ = Builder.<net.minecraft.world.entity.item.ItemEntity>m_20704_(net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20712_("item");
    public static final EntityType<LightningBolt> f_20465_ = Builder.<LightningBolt>m_20704_(LightningBolt::new, MobCategory.MISC).m_20698_().m_20699_(0.0F, 0.0F).m_20712_("lightning_bolt");
    public static final EntityType<Marker> f_147036_ = Builder.<Marker>m_20704_(Marker::new, MobCategory.MISC).m_20699_(0.0F, 0.0F).m_20712_("marker");
    public static final EntityType<Player> f_20532_ = Builder.<Player>m_20704_((type, level) -> null, MobCategory.MISC).m_20698_().m_20699_(0.6F, 1.8F).m_20712_("player");
    public static final EntityType<Rabbit> f_20517_ = Builder.<Rabbit>m_20704_(Rabbit::new, MobCategory.CREATURE).m_20699_(0.4F, 0.5F).m_20712_("rabbit");
    public static final EntityType<Display.TextDisplay> f_268607_ = Builder.<Display.TextDisplay>m_20704_(Display.TextDisplay::new, MobCategory.MISC).m_20699_(0.0F, 0.0F).m_20712_("text_display");
    /** The wither, a boss a player can summon and kill (the mod's boss tag lists it). */
    public static final EntityType<net.minecraft.world.entity.monster.piglin.Piglin> PIGLIN = Builder.<net.minecraft.world.entity.monster.piglin.Piglin>m_20704_(net.minecraft.world.entity.monster.piglin.Piglin::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F).m_20712_("piglin");
    public static final EntityType<WitherBoss> WITHER = Builder.<WitherBoss>m_20704_(WitherBoss::new, MobCategory.MONSTER).m_20699_(0.9F, 3.5F).m_20712_("wither");
    /** The villager, summoned from the console for the village jobs (a binding vow converts it). */
    public static final EntityType<net.minecraft.world.entity.npc.Villager> VILLAGER = Builder.<net.minecraft.world.entity.npc.Villager>m_20704_(net.minecraft.world.entity.npc.Villager::new, MobCategory.MISC).m_20699_(0.6F, 1.95F).m_20712_("villager");
    /** The wolf, tamed with a bone from the console: a pet of the player's own. */
    public static final EntityType<net.minecraft.world.entity.animal.Wolf> WOLF = Builder.<net.minecraft.world.entity.animal.Wolf>m_20704_(net.minecraft.world.entity.animal.Wolf::new, MobCategory.CREATURE).m_20699_(0.6F, 0.85F).m_20712_("wolf");
    /** The creeper, summoned from the console beside village defenders. */
    public static final EntityType<net.minecraft.world.entity.monster.Creeper> CREEPER = Builder.<net.minecraft.world.entity.monster.Creeper>m_20704_(net.minecraft.world.entity.monster.Creeper::new, MobCategory.MONSTER).m_20699_(0.6F, 1.7F).m_20712_("creeper");
    /** Vanilla mobs that the mod's data names (the guild's hunts and bounty) or a temple's fauna marker may name. */
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> ZOMBIE = Builder.<net.minecraft.world.entity.monster.Zombie>m_20704_(net.minecraft.world.entity.monster.Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F).m_20712_("zombie");
    public static final EntityType<net.minecraft.world.entity.monster.Spider> SPIDER = Builder.<net.minecraft.world.entity.monster.Spider>m_20704_(net.minecraft.world.entity.monster.Spider::new, MobCategory.MONSTER).m_20699_(1.4F, 0.9F).m_20712_("spider");
    public static final EntityType<net.minecraft.world.entity.monster.Vindicator> VINDICATOR = Builder.<net.minecraft.world.entity.monster.Vindicator>m_20704_(net.minecraft.world.entity.monster.Vindicator::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F).m_20712_("vindicator");
    public static final EntityType<net.minecraft.world.entity.animal.Fox> FOX = Builder.<net.minecraft.world.entity.animal.Fox>m_20704_(net.minecraft.world.entity.animal.Fox::new, MobCategory.CREATURE).m_20699_(0.6F, 0.7F).m_20712_("fox");
    public static final EntityType<TropicalFish> f_20489_ = Builder.<TropicalFish>m_20704_(TropicalFish::new, MobCategory.WATER_AMBIENT).m_20699_(0.5F, 0.4F).m_20712_("tropical_fish");

    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final boolean serialize;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final String name;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune,
            boolean serialize, int clientTrackingRange, int updateInterval, String name) {
        this.serialize = serialize;
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.name = name;
    }

    /**
     * This stub always calls the factory. Minecraft's create first returns null for a type whose
     * feature flags the level has not enabled.
     */
    public T m_20615_(Level level) {
        return factory.m_20721_(this, level);
    }

    public MobCategory m_20674_() {
        return category;
    }

    public EntityDimensions m_20680_() {
        return dimensions;
    }

    public boolean m_20584_() {
        return serialize;
    }

    public boolean m_20672_() {
        return fireImmune;
    }

    public String m_20675_() {
        ResourceLocation key = getKey(this);
        // An unregistered type gives "entity.minecraft." plus its name here. Minecraft gives
        // "entity.unregistered_sadface" for it instead.
        return key == null ? "entity.minecraft." + name : "entity." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
    }

    public Component m_20676_() {
        return Component.m_237115_(m_20675_());
    }

    /** Tag membership as the entity type registry holds it. */
    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        ITagManager<EntityType<?>> tags = ForgeRegistries.ENTITY_TYPES.tags();
        return tags != null && tags.getTag(tag).contains(this);
    }

    public boolean is(TagKey<EntityType<?>> tag) {
        return m_204039_(tag);
    }

    /** Hands the vanilla entity types, under their ids, to the registry being filled. */
    public static void bootstrap(BiConsumer<ResourceLocation, EntityType<?>> registry) {
        for (EntityType<?> type : List.of(f_20529_, f_268573_, f_20553_, f_20570_, f_20457_, f_268643_, f_20461_, f_20465_,
                f_147036_, f_20532_, f_20517_, f_268607_, f_20489_, WITHER, VILLAGER, PIGLIN, ZOMBIE, SPIDER, VINDICATOR, FOX)) {
            registry.accept(new ResourceLocation(type.name), type);
        }
        registry.accept(new ResourceLocation(WOLF.name), WOLF);
        registry.accept(new ResourceLocation(CREEPER.name), CREEPER);
    }

    public static ResourceLocation getKey(EntityType<?> type) {
        return ForgeRegistries.ENTITY_TYPES.getKey(type);
    }

    /** loadEntityRecursive: makes the entity that a saved tag (with its "id") describes, loads it, then its riders. */
    public static Entity m_20645_(CompoundTag tag, Level level, Function<Entity, Entity> onLoad) {
        // In this stub, an exception thrown while the entity or a rider loads reaches the caller.
        // Minecraft catches such a runtime exception, logs a warning and treats the entity as not
        // loaded.
        if (!tag.m_128441_("id")) return null;
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("id"));
        if (id == null || !ForgeRegistries.ENTITY_TYPES.containsKey(id)) return null;
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
        Entity entity = type.m_20615_(level);
        if (entity == null) return null;
        entity.m_20258_(tag);
        Entity loaded = onLoad.apply(entity);
        if (loaded == null) return null;
        // Its riders, each loaded the same way, mount it again.
        for (net.minecraft.nbt.Tag rider : tag.m_128437_("Passengers", 10)) {
            Entity passenger = m_20645_((CompoundTag) rider, level, onLoad);
            if (passenger != null) passenger.m_7998_(loaded, true);
        }
        return loaded;
    }

    @Override
    public String toString() {
        return "EntityType[" + name + "]";
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);
        private boolean fireImmune;
        private boolean serialize = true;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.dimensions = EntityDimensions.m_20395_(width, height);
            return this;
        }

        public Builder<T> m_20698_() {
            this.serialize = false;
            return this;
        }

        public Builder<T> m_20719_() {
            this.fireImmune = true;
            return this;
        }

        public Builder<T> m_20702_(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> m_20717_(int interval) {
            this.updateInterval = interval;
            return this;
        }

        public EntityType<T> m_20712_(String name) {
            return new EntityType<>(factory, category, dimensions, fireImmune, serialize, clientTrackingRange, updateInterval, name);
        }
    }
}
