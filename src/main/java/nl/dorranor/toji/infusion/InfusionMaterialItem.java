/*
 * Item that keeps the InfusionType it was built with in a public final field; its properties are
 * fixed at construction.
 */
package nl.dorranor.toji.infusion;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

/** The forging material for one infusion type. */
public final class InfusionMaterialItem extends Item {
    public final InfusionType type;

    public InfusionMaterialItem(InfusionType type) {
        super(new Item.Properties().m_41487_(16).m_41486_().m_41497_(Rarity.EPIC));
        this.type = type;
    }
}
