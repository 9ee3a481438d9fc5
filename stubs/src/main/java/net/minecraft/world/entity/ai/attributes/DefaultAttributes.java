// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

/** The attribute defaults of each living entity type, as the attribute creation event fills them. */
public class DefaultAttributes {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        SUPPLIERS.put(EntityType.f_20532_, Player.m_36340_().m_22265_());
        SUPPLIERS.put(EntityType.f_20457_, AbstractHorse.m_30627_().m_22265_());
        SUPPLIERS.put(EntityType.WOLF, net.minecraft.world.entity.animal.Wolf.m_30425_().m_22265_());
        SUPPLIERS.put(EntityType.CREEPER, Monster.m_33035_().m_22265_());
        SUPPLIERS.put(EntityType.ZOMBIE, Monster.m_33035_().m_22265_());
        SUPPLIERS.put(EntityType.SPIDER, net.minecraft.world.entity.monster.Spider.m_33815_().m_22265_());
        SUPPLIERS.put(EntityType.VINDICATOR, Monster.m_33035_().m_22265_());
        SUPPLIERS.put(EntityType.WITHER, Monster.m_33035_().m_22268_(Attributes.f_22276_, 300.0D).m_22265_());
    }

    public static AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) {
        return SUPPLIERS.get(type);
    }

    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}
