// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.inventory;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Where a menu was opened (level and block), if anywhere. */
public interface ContainerLevelAccess {
    ContainerLevelAccess f_39287_ = new ContainerLevelAccess() {
        @Override
        public <T> Optional<T> m_6721_(BiFunction<Level, BlockPos, T> action) {
            return Optional.empty();
        }
    };

    static ContainerLevelAccess m_39289_(Level level, BlockPos pos) {
        return new ContainerLevelAccess() {
            @Override
            public <T> Optional<T> m_6721_(BiFunction<Level, BlockPos, T> action) {
                return Optional.ofNullable(action.apply(level, pos));
            }
        };
    }

    <T> Optional<T> m_6721_(BiFunction<Level, BlockPos, T> action);

    default <T> T m_39299_(BiFunction<Level, BlockPos, T> action, T fallback) {
        return m_6721_(action).orElse(fallback);
    }

    default void m_39292_(BiConsumer<Level, BlockPos> action) {
        m_6721_((level, pos) -> {
            action.accept(level, pos);
            return Optional.empty();
        });
    }
}
