/*
 * Defines the infusion table block: one integer SOCKET state from 0 to 8, defaulting to 0, a fixed
 * three-box shape, and a use handler that opens an InfusionMenu bound to this level and position
 * on the server. The display method emits ambient particles and, when SOCKET maps to an
 * InfusionType through byIndex, adds dust tinted by that type's particleColor. Stored SOCKET
 * values follow InfusionType.index(), so reordering that enum changes which type an existing table
 * shows.
 */
package nl.dorranor.toji.infusion;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

/**
 * The Infusion Table. Using it opens the infusion menu.
 *
 * <p>One block state, {@link #SOCKET}:
 * <ul>
 *   <li>{@code 0} — nothing infused;</li>
 *   <li>{@code 1-8} — {@link InfusionType#byIndex the infused type}.</li>
 * </ul>
 */
public final class InfusionTableBlock extends Block {

    /** 0 = empty, 1-8 = infused with the type of that index. */
    public static final IntegerProperty SOCKET = IntegerProperty.m_61631_("socket", 0, 8);

    /**
     * Box coordinates are in sixteenths of a block: base 0-3, pillar 3-10 and top 10-14 high, so
     * the shape stops short of a full block.
     */
    private static final VoxelShape SHAPE = Shapes.m_83124_(
            m_49796_(1.0, 0.0, 1.0, 15.0, 3.0, 15.0),   // base
            m_49796_(3.0, 3.0, 3.0, 13.0, 10.0, 13.0),  // pillar
            m_49796_(1.0, 10.0, 1.0, 15.0, 14.0, 15.0)  // top
    );

    public InfusionTableBlock() {
        // The per-state value passed last is 11 for any infused table (SOCKET > 0) and 7 for an
        // empty one.
        super(Properties.m_284310_()
                .m_284180_(MapColor.f_283927_)
                .m_60999_()
                .m_60913_(5.0F, 1200.0F)
                .m_60918_(SoundType.f_56742_)
                .m_60955_()
                .m_60953_(state -> state.m_61143_(SOCKET) > 0 ? 11 : 7));
        // The default state has SOCKET 0, the empty socket.
        m_49959_(f_49792_.m_61090_().m_61124_(SOCKET, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // SOCKET must be added here, or setting it on the default state in the constructor fails
        // because the property is not part of the state definition.
        builder.m_61104_(SOCKET);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                 InteractionHand hand, BlockHitResult hit) {
        // The client only reports SUCCESS; the menu itself is opened on the server.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        // The ContainerLevelAccess carries this level and position, so the menu can reach the
        // table it was opened from.
        player.m_5893_(new SimpleMenuProvider(
                (id, inventory, p) -> new InfusionMenu(id, inventory,
                        ContainerLevelAccess.m_39289_(level, pos)),
                Component.m_237115_("container.tojisurvival.infusion_table")));
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        double x = pos.m_123341_() + 0.5;
        // 1.15 puts the particles just above the 14/16 top of the shape.
        double y = pos.m_123342_() + 1.15;
        double z = pos.m_123343_() + 0.5;
        // Occasional motes just above the table.
        if (random.m_188503_(3) == 0)
            level.m_7106_(ParticleTypes.f_123810_,
                    x + (random.m_188500_() - 0.5) * 0.3,
                    y + random.m_188500_() * 0.3,
                    z + (random.m_188500_() - 0.5) * 0.3,
                    0, 0.01, 0);
        // This particle is emitted on every call, spread within ±0.4 in x and z at 0.2 below the
        // motes.
        level.m_7106_(ParticleTypes.f_123760_,
                x + (random.m_188500_() - 0.5) * 0.8, y - 0.2,
                z + (random.m_188500_() - 0.5) * 0.8, 0, 0.05, 0);
        // An infused table shows dust in its type's particle color.
        InfusionType type = InfusionType.byIndex(state.m_61143_(SOCKET));
        // byIndex returns null for SOCKET 0, so an empty table gets no dust.
        if (type != null) {
            int c = type.particleColor;
            // Splits 0xRRGGBB into 0-1 floats; for example 0x6500FF gives 101/255, 0 and 255/255,
            // about (0.40, 0, 1.0).
            DustParticleOptions dust = new DustParticleOptions(new Vector3f(
                    ((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f), 1.1f);
            for (int i = 0; i < 2; i++)
                level.m_7106_(dust,
                        x + (random.m_188500_() - 0.5) * 0.5, y + random.m_188500_() * 0.6,
                        z + (random.m_188500_() - 0.5) * 0.5, 0, 0.02, 0);
        }
    }
}
