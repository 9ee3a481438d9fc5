// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    private static final List<BlockState> IDS = new ArrayList<>();
    private static final Map<BlockState, Integer> ID_OF = new HashMap<>();

    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultState;
    private Item item;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.f_49792_ = builder.m_61101_(BlockState::new);
        m_49959_(f_49792_.m_61090_());
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void m_49959_(BlockState state) {
        this.defaultState = state;
    }

    public final BlockState m_49966_() {
        return defaultState;
    }

    public StateDefinition<Block, BlockState> m_49965_() {
        return f_49792_;
    }

    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_();
    }

    /** The block's item: the registered block item that places this block (null while none is). */
    @Override
    public Item m_5456_() {
        // Minecraft's asItem gives the air item when no block item places this block; this stub
        // gives null then, and rescans the item registry on each such call.
        if (item == null) {
            for (Item candidate : Registry.of(Registries.f_256913_)) {
                if (candidate instanceof BlockItem blockItem && blockItem.m_40614_() == this) item = candidate;
            }
        }
        return item;
    }

    /** A box in sixteenths of a block. */
    public static VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.m_83048_(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    public static synchronized int m_49956_(BlockState state) {
        if (state == null) return 0;
        // Minecraft fixes state ids when its registries are built; this stub numbers states in the
        // order they are first asked for, so the first one shares id 0 with null.
        return ID_OF.computeIfAbsent(state, s -> {
            IDS.add(s);
            return IDS.size() - 1;
        });
    }

    public static synchronized BlockState m_49803_(int id) {
        return id >= 0 && id < IDS.size() ? IDS.get(id) : Blocks.f_50016_.m_49966_();
    }

    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
    }

    /** fallOn: the faller takes its fall damage. */
    public void m_142072_(Level level, BlockState state, BlockPos pos, Entity entity, float distance) {
        entity.m_142535_(distance, 1.0F, entity.m_269291_().source("fall", null, null));
    }

    /** updateEntityAfterFallOn: the landing stops the fall. */
    public void m_5548_(BlockGetter level, Entity entity) {
        entity.m_20256_(entity.m_20184_().m_82542_(1.0, 0.0, 1.0));
    }

    public void m_141947_(Level level, BlockPos pos, BlockState state, Entity entity) {
    }

    /** Drops the block's loot where it stood. */
    public static void m_49881_(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        if (!(level instanceof ServerLevel server)) return;
        LootParams.Builder params = new LootParams.Builder(server);
        if (blockEntity != null) params.m_287286_(LootContextParams.f_81462_, blockEntity);
        for (ItemStack stack : state.m_60734_().m_49635_(state, params)) popResource(level, pos, stack);
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // Minecraft also checks the doTileDrops game rule and jitters the drop's position; this
        // stub does neither.
        if (level.f_46443_ || stack.m_41619_()) return;
        ItemEntity drop = new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack);
        drop.m_32061_();
        level.m_7967_(drop);
    }

    /** Pops the stack out of the given face of the block. */
    public static void popResourceFromFace(Level level, BlockPos pos, Direction face, ItemStack stack) {
        if (level.f_46443_ || stack.m_41619_()) return;
        ItemEntity drop = new ItemEntity(level, pos.m_123341_() + 0.5 + face.m_122429_() * 0.6,
                pos.m_123342_() + 0.5 + face.m_122430_() * 0.6, pos.m_123343_() + 0.5 + face.m_122431_() * 0.6, stack);
        drop.m_32061_();
        level.m_7967_(drop);
    }

    @Override
    public String toString() {
        Object id = net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(this);
        return "Block{" + (id != null ? id : getClass().getSimpleName()) + "}";
    }
}
