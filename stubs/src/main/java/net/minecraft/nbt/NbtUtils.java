// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.nbt;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class NbtUtils {
    /** createUUID: four ints, most significant first. */
    public static Tag m_129226_(UUID id) {
        long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
        return ArrayTag.ofInts(new int[]{(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo});
    }

    /** loadUUID */
    public static UUID m_129233_(Tag tag) {
        if (!(tag instanceof ArrayTag a) || a.m_7060_() != Tag.TAG_INT_ARRAY || a.ints().length != 4)
            throw new IllegalArgumentException("Expected UUID-Tag to be of type int array of length 4, got " + tag);
        int[] v = a.ints();
        return new UUID((long) v[0] << 32 | (v[1] & 0xffffffffL), (long) v[2] << 32 | (v[3] & 0xffffffffL));
    }

    /** writeBlockState: {Name: block id, Properties: {name: value}} */
    public static CompoundTag m_129202_(BlockState state) {
        CompoundTag tag = new CompoundTag();
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        tag.m_128359_("Name", id == null ? "minecraft:air" : id.toString());
        if (!state.m_61148_().isEmpty()) {
            CompoundTag props = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> e : state.m_61148_().entrySet())
                props.m_128359_(e.getKey().m_61708_(), valueName(e.getKey(), e.getValue()));
            tag.m_128365_("Properties", props);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.m_6940_((T) value);
    }

    /** readBlockState: unknown blocks read as air; unknown property values are skipped */
    public static BlockState m_247651_(HolderGetter<Block> blocks, CompoundTag tag) {
        if (!tag.m_128425_("Name", Tag.TAG_STRING)) return Blocks.f_50016_.m_49966_();
        // m_135820_ (tryParse) gives null for a malformed name, so such a name reads as air here,
        // whereas the real readBlockState builds the location with the constructor and throws on
        // it.
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Name"));
        Optional<Holder.Reference<Block>> block = id == null ? Optional.empty()
                : blocks.m_254902_(ResourceKey.m_135785_(Registries.f_256747_, id));
        if (block.isEmpty()) return Blocks.f_50016_.m_49966_();
        BlockState state = block.get().m_203334_().m_49966_();
        CompoundTag props = tag.m_128469_("Properties");
        for (Property<?> property : state.m_61148_().keySet())
            if (props.m_128425_(property.m_61708_(), Tag.TAG_STRING)) state = withValue(state, property, props.m_128461_(property.m_61708_()));
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String name) {
        Optional<T> value = property.m_6215_(name);
        // A value the property cannot parse is skipped silently here, whereas the real class logs
        // a warning and then keeps the state unchanged.
        return value.isPresent() ? state.m_61124_(property, value.get()) : state;
    }
}
