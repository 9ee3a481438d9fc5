/*
 * Armor material used only by the crown; as a one-constant enum it has exactly one shared
 * instance. m_7366_ returns 7 for the helmet type and 0 for every other type. The repair
 * ingredient, sound and name are fixed, and both float getters return 0.
 */
package nl.dorranor.toji.abilities.human.rewards;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;

public enum CrownMaterial implements ArmorMaterial {
    INSTANCE;

    @Override
    public int m_266425_(ArmorItem.Type type) {
        return 407;
    }

    @Override
    public int m_7366_(ArmorItem.Type type) {
        return type == ArmorItem.Type.HELMET ? 7 : 0;
    }

    @Override
    public int m_6646_() {
        return 25;
    }

    @Override
    public SoundEvent m_7344_() {
        return SoundEvents.f_11676_;
    }

    @Override
    public Ingredient m_6230_() {
        return Ingredient.m_43929_(Items.f_42417_);
    }

    @Override
    public String m_6082_() {
        // CrownItem returns its own texture path from getArmorTexture, so this name is not the one
        // used for the crown's look.
        return "minecraft:gold";
    }

    @Override
    public float m_6651_() {
        return 0;
    }

    @Override
    public float m_6649_() {
        return 0;
    }
}
