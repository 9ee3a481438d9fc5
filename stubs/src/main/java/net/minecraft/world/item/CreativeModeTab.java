// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ItemLike;

/** A creative inventory tab: title, icon and the items it lists. */
public class CreativeModeTab {
    /**
     * A builder-made tab whose item list comes from running its generator into a plain list.
     */
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;

    CreativeModeTab(Component displayName, Supplier<ItemStack> iconGenerator, DisplayItemsGenerator generator) {
        this.displayName = displayName;
        this.iconGenerator = iconGenerator;
        this.displayItemsGenerator = generator;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Component m_40786_() {
        return displayName;
    }

    public ItemStack m_40787_() {
        // Calls the supplier on every request, where the game builds the icon once and keeps it.
        return iconGenerator.get();
    }

    /** Builds the list of stacks the tab shows. */
    public List<ItemStack> m_260957_(ItemDisplayParameters parameters) {
        List<ItemStack> out = new ArrayList<>();
        displayItemsGenerator.m_257865_(parameters, new Output() {
            @Override
            public void m_246342_(ItemStack stack, TabVisibility visibility) {
                // Keeps every stack whatever its visibility, with no check for a stack added
                // twice, unlike the game.
                out.add(stack);
            }
        });
        return out;
    }

    public record ItemDisplayParameters(FeatureFlagSet f_268709_, boolean f_268429_) {
    }

    public interface DisplayItemsGenerator {
        void m_257865_(ItemDisplayParameters parameters, Output output);
    }

    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS,
        PARENT_TAB_ONLY,
        SEARCH_TAB_ONLY
    }

    public interface Output {
        void m_246342_(ItemStack stack, TabVisibility visibility);

        default void m_246326_(ItemLike item) {
            m_246342_(new ItemStack(item), TabVisibility.PARENT_AND_SEARCH_TABS);
        }

        default void m_246342_(ItemStack stack) {
            m_246342_(stack, TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }

    public static class Builder {
        private Component displayName = Component.m_237113_("");
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.f_41583_;
        private DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> {
        };

        public Builder m_257941_(Component title) {
            this.displayName = title;
            return this;
        }

        public Builder m_257737_(Supplier<ItemStack> icon) {
            this.iconGenerator = icon;
            return this;
        }

        public Builder m_257501_(DisplayItemsGenerator generator) {
            this.displayItemsGenerator = generator;
            return this;
        }

        public CreativeModeTab m_257652_() {
            return new CreativeModeTab(displayName, iconGenerator, displayItemsGenerator);
        }
    }
}
