// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.AirBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The overridable behaviour of a block; every hook has the plain default the callers expect. */
public class BlockBehaviour {
    protected final Properties properties;

    public BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() {
        return properties;
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.m_83144_();
    }

    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getCollisionShape(state, level, pos, context);
    }

    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.hasCollision ? m_5940_(state, level, pos, context) : Shapes.m_83040_();
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    public float m_5880_(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float hardness = state.m_60800_(level, pos);
        // Ignores the player. The game divides the player's dig speed by hardness and then by 30
        // with the right tool or 100 without; this always uses a speed of one and 30.
        return hardness < 0 ? 0.0F : 1.0F / hardness / 30.0F;
    }

    /** The block drops itself, as its item, unless it was made without loot. */
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params) {
        net.minecraft.world.item.Item item = state.m_60734_().m_5456_();
        // No loot table is rolled here, unlike the game, which drops what the block's table gives.
        return properties.noLoot || item == null ? List.of() : List.of(new ItemStack(item));
    }

    /** Removing the block drops its block entity when the block itself changes. */
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (state.m_155947_() && !state.m_60713_(newState.m_60734_())) level.m_46747_(pos);
    }

    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState previous, boolean moved) {
    }

    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        m_213897_(state, level, pos, random);
    }

    public boolean m_6724_(BlockState state) {
        return properties.randomTicks;
    }

    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        // The game lets skylight through when the shape is not a full cube and there is no fluid;
        // here only the occlusion flag decides.
        return !properties.canOcclude;
    }

    public int m_7753_(BlockState state, BlockGetter level, BlockPos pos) {
        // Only 15 or 0 here, while the game gives the level's maximum for solid-render blocks and
        // 1 for those that neither render solid nor pass skylight.
        return properties.canOcclude ? 15 : 0;
    }

    public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) {
        return properties.canOcclude ? 0.2F : 1.0F;
    }

    public boolean m_6104_(BlockState state, BlockState adjacent, Direction face) {
        return false;
    }

    public boolean m_5946_(BlockState state, Fluid fluid) {
        return state.m_247087_();
    }

    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        // Always true, unlike Forge, which keeps dragon-immune blocks from the ender dragon and
        // limits what the wither may break.
        return true;
    }

    /** Whether fire can catch on the block: blocks made with m_278183_ (they catch from lava) burn. */
    public boolean isFlammable(BlockState state, BlockGetter level, BlockPos pos, Direction face) {
        // Forge asks whether the block's flammability is above zero instead.
        return properties.ignitedByLava;
    }

    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        entityInside(state, level, pos, entity);
    }

    public void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
    }

    public boolean m_7923_(BlockState state) {
        return false;
    }

    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        // For water the game asks whether the fluid is water, and on land or in air whether the
        // collision shape is not a full cube.
        return type == PathComputationType.WATER ? !state.m_60819_().m_76178_() : !state.m_280296_();
    }

    public void m_6861_(BlockState state, Level level, BlockPos pos, Block from, BlockPos fromPos, boolean moving) {
    }

    public BlockState m_7417_(BlockState state, Direction side, BlockState neighbour, LevelAccessor level,
                              BlockPos pos, BlockPos neighbourPos) {
        return state;
    }

    /** The state turned about the vertical axis: horizontal facings turn, x and z axes swap. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // The game's default returns the state unchanged and leaves turning to each block, while
        // this turns Direction values the property allows and swaps the x and z axes.
        BlockState out = state;
        for (Property<?> p : state.m_61148_().keySet()) {
            Object v = state.m_61148_().get(p);
            if (v instanceof Direction d) {
                Direction turned = rotation.m_55954_(d);
                if (p.m_6908_().contains(turned)) out = out.m_61124_((Property) p, (Comparable) turned);
            } else if (v instanceof Direction.Axis axis && axis != Direction.Axis.Y
                    && (rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90)) {
                out = out.m_61124_((Property) p, (Comparable) (axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X));
            }
        }
        return out;
    }

    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    public boolean m_7278_(BlockState state) {
        return false;
    }

    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        return 0;
    }

    public FluidState m_5888_(BlockState state) {
        return Fluids.EMPTY.m_76145_();
    }

    /** The block's settings, chained as the callers build them. */
    public static class Properties {
        MapColor mapColor;
        SoundType soundType;
        PushReaction pushReaction = PushReaction.NORMAL;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        float destroyTime;
        float explosionResistance;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean requiresCorrectToolForDrops;
        boolean noLoot;
        boolean forceSolid;
        boolean randomTicks;
        boolean replaceable;
        boolean ignitedByLava;
        StateArgumentPredicate<EntityType<?>> isValidSpawn;
        StatePredicate isRedstoneConductor;
        StatePredicate isSuffocating;
        StatePredicate isViewBlocking;

        public static Properties m_284310_() {
            return new Properties();
        }

        public static Properties m_60926_(BlockBehaviour block) {
            Properties from = block.properties;
            Properties p = new Properties();
            p.mapColor = from.mapColor;
            p.soundType = from.soundType;
            p.pushReaction = from.pushReaction;
            p.lightEmission = from.lightEmission;
            p.destroyTime = from.destroyTime;
            p.explosionResistance = from.explosionResistance;
            p.hasCollision = from.hasCollision;
            p.canOcclude = from.canOcclude;
            p.requiresCorrectToolForDrops = from.requiresCorrectToolForDrops;
            p.noLoot = from.noLoot;
            p.forceSolid = from.forceSolid;
            p.randomTicks = from.randomTicks;
            p.replaceable = from.replaceable;
            p.ignitedByLava = from.ignitedByLava;
            p.isValidSpawn = from.isValidSpawn;
            p.isRedstoneConductor = from.isRedstoneConductor;
            p.isSuffocating = from.isSuffocating;
            p.isViewBlocking = from.isViewBlocking;
            return p;
        }

        public Properties m_284180_(MapColor color) {
            this.mapColor = color;
            return this;
        }

        public Properties m_60999_() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }

        /** randomTicks */
        public Properties m_60977_() {
            this.randomTicks = true;
            return this;
        }

        public Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties m_60978_(float strength) {
            return m_60913_(strength, strength);
        }

        public Properties m_60918_(SoundType sound) {
            this.soundType = sound;
            return this;
        }

        public Properties m_60955_() {
            this.canOcclude = false;
            return this;
        }

        public Properties m_60910_() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties m_60953_(ToIntFunction<BlockState> light) {
            this.lightEmission = light;
            return this;
        }

        public Properties m_222994_() {
            this.noLoot = true;
            return this;
        }

        public Properties m_278166_(PushReaction reaction) {
            this.pushReaction = reaction;
            return this;
        }

        public Properties m_280574_() {
            this.forceSolid = true;
            return this;
        }

        public Properties m_278183_() {
            this.ignitedByLava = true;
            return this;
        }

        public Properties m_60922_(StateArgumentPredicate<EntityType<?>> predicate) {
            this.isValidSpawn = predicate;
            return this;
        }

        public Properties m_60924_(StatePredicate predicate) {
            this.isRedstoneConductor = predicate;
            return this;
        }

        public Properties m_60960_(StatePredicate predicate) {
            this.isSuffocating = predicate;
            return this;
        }

        public Properties m_60971_(StatePredicate predicate) {
            this.isViewBlocking = predicate;
            return this;
        }
    }

    @FunctionalInterface
    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    @FunctionalInterface
    public interface StateArgumentPredicate<A> {
        boolean test(BlockState state, BlockGetter level, BlockPos pos, A argument);
    }

    /** A block with chosen property values; states are shared, one per combination. */
    public static class BlockStateBase {
        private final Block owner;
        private final Map<Property<?>, Comparable<?>> values;

        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            this.owner = owner;
            this.values = Map.copyOf(values);
        }

        public Block m_60734_() {
            return owner;
        }

        public boolean m_60713_(Block block) {
            return owner == block;
        }

        public boolean m_204336_(TagKey<Block> tag) {
            return BuiltInRegistries.f_256975_.m_263177_(owner).m_203656_(tag);
        }

        public boolean m_60795_() {
            return owner instanceof AirBlock;
        }

        public Collection<Property<?>> m_61147_() {
            java.util.LinkedHashSet<Property<?>> all = new java.util.LinkedHashSet<>(owner.m_49965_().m_61092_());
            all.addAll(values.keySet());
            return all;
        }

        public Map<Property<?>, Comparable<?>> m_61148_() {
            return values;
        }

        public boolean m_61138_(Property<?> property) {
            return values.containsKey(property);
        }

        /** The value; a property the block does not declare reads as its first value. */
        @SuppressWarnings("unchecked")
        public <T extends Comparable<T>> T m_61143_(Property<T> property) {
            Comparable<?> v = values.get(property);
            // The game throws IllegalArgumentException here instead.
            return v != null ? (T) v : property.m_6908_().iterator().next();
        }

        public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
            if (!property.m_6908_().contains(value)) {
                throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
            }
            Map<Property<?>, Comparable<?>> next = new java.util.LinkedHashMap<>(values);
            // A property the block does not declare is added here, where the game throws.
            next.put(property, value);
            return owner.m_49965_().state(next);
        }

        public FluidState m_60819_() {
            return owner.m_5888_((BlockState) this);
        }

        public boolean m_155947_() {
            return owner instanceof EntityBlock;
        }

        public boolean m_247087_() {
            return m_60795_() || owner instanceof LiquidBlock || owner.properties().replaceable;
        }

        /** Solid: something that has collision and is neither air, liquid nor replaceable. */
        public boolean m_280296_() {
            // The game decides solidity from forced flags or the size of the collision shape.
            return owner.properties().forceSolid || owner.properties().hasCollision && !m_247087_();
        }

        public boolean m_280555_() {
            return owner.properties().hasCollision && !m_60795_() && !(owner instanceof LiquidBlock);
        }

        public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
            return m_280296_();
        }

        public boolean m_60838_(BlockGetter level, BlockPos pos) {
            // Unlike the game, occlusion is not checked, so a block made with m_60955_ can still
            // render solid here.
            return m_280296_();
        }

        public boolean m_60804_(BlockGetter level, BlockPos pos) {
            BlockBehaviour.StatePredicate p = owner.properties().isRedstoneConductor;
            return p != null ? p.test((BlockState) this, level, pos) : m_280296_() && owner.properties().canOcclude;
        }

        public boolean m_60823_() {
            return owner.m_6724_((BlockState) this);
        }

        public RenderShape m_60799_() {
            return owner.m_7514_((BlockState) this);
        }

        public float m_60800_(BlockGetter level, BlockPos pos) {
            return owner.properties().destroyTime;
        }

        public int m_60791_() {
            return owner.properties().lightEmission.applyAsInt((BlockState) this);
        }

        public boolean m_60710_(LevelReader level, BlockPos pos) {
            return owner.m_7898_((BlockState) this, level, pos);
        }

        public VoxelShape m_60808_(BlockGetter level, BlockPos pos) {
            return owner.m_5940_((BlockState) this, level, pos, CollisionContext.m_82749_());
        }

        public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
            return owner.m_5939_((BlockState) this, level, pos, CollisionContext.m_82749_());
        }

        public boolean canEntityDestroy(BlockGetter level, BlockPos pos, Entity entity) {
            return owner.canEntityDestroy((BlockState) this, level, pos, entity);
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
            return m_60812_(level, pos);
        }

        /** The collision shape as it is for the given entity (its context). */
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.m_5939_((BlockState) this, level, pos, context);
        }

        public FluidState getFluidState() {
            return m_60819_();
        }

        public boolean isAir() {
            return m_60795_();
        }

        public boolean isFlammable(BlockGetter level, BlockPos pos, Direction face) {
            return owner.isFlammable((BlockState) this, level, pos, face);
        }

        public InteractionResult m_60664_(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return owner.m_6227_((BlockState) this, level, hit.m_82425_(), player, hand, hit);
        }

        public void m_60690_(Level level, BlockPos pos, Block from, BlockPos fromPos, boolean moving) {
            owner.m_6861_((BlockState) this, level, pos, from, fromPos, moving);
        }

        public BlockState m_60717_(Rotation rotation) {
            return owner.m_6843_((BlockState) this, rotation);
        }

        public BlockState m_60728_(Direction side, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
            return owner.m_7417_((BlockState) this, side, neighbour, level, pos, neighbourPos);
        }

        public void m_60696_(Level level, BlockPos pos, BlockState previous, boolean moved) {
            owner.m_6807_((BlockState) this, level, pos, previous, moved);
        }

        public void m_60753_(Level level, BlockPos pos, BlockState next, boolean moved) {
            owner.m_6810_((BlockState) this, level, pos, next, moved);
        }

        public void m_60682_(Level level, BlockPos pos, Entity entity) {
            owner.m_7892_((BlockState) this, level, pos, entity);
        }

        public void m_222963_(ServerLevel level, BlockPos pos, RandomSource random) {
            owner.m_213897_((BlockState) this, level, pos, random);
        }

        public void m_222972_(ServerLevel level, BlockPos pos, RandomSource random) {
            randomTick(level, pos, random);
        }

        public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
            owner.m_213898_((BlockState) this, level, pos, random);
        }

        @Override
        public String toString() {
            return owner + (values.isEmpty() ? "" : values.toString());
        }
    }
}
