// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

/** Which items an enchantment may go on. */
public enum EnchantmentCategory {
    ARMOR {
        @Override public boolean m_7454_(Item item) { return item instanceof ArmorItem; }
    },
    ARMOR_FEET {
        @Override public boolean m_7454_(Item item) { return item instanceof ArmorItem a && a.m_266204_() == ArmorItem.Type.BOOTS; }
    },
    ARMOR_HEAD {
        @Override public boolean m_7454_(Item item) { return item instanceof ArmorItem a && a.m_266204_() == ArmorItem.Type.HELMET; }
    },
    WEAPON {
        @Override public boolean m_7454_(Item item) { return item instanceof SwordItem; }
    },
    DIGGER {
        @Override public boolean m_7454_(Item item) { return item instanceof DiggerItem; }
    },
    BREAKABLE {
        @Override public boolean m_7454_(Item item) { return item.m_41465_(); }
    },
    BOW {
        @Override public boolean m_7454_(Item item) { return item instanceof ProjectileWeaponItem; }
    },
    CROSSBOW {
        @Override public boolean m_7454_(Item item) { return item instanceof ProjectileWeaponItem; }
    },
    TRIDENT {
        @Override public boolean m_7454_(Item item) { return item instanceof TridentItem; }
    };

    public abstract boolean m_7454_(Item item);
}
