/*
 * Draws the small icon at the left of a quest row, which is the first that applies of three
 * sources. If the "Mob" id names a living entity type that can be built in the current client
 * level, that entity's model is drawn. Otherwise the item named by "Item" is drawn, or by
 * "RewardIcon" when "Item" is empty. If both are empty, a fixed item is picked from the caller's
 * fallback number. Built entities are kept in a map so each mob id is created only once per
 * instance.
 */
package nl.dorranor.toji.guild.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import nl.dorranor.toji.TojiContent;

final class QuestIcons {
    /**
     * Keyed by the raw "Mob" string. A failed build returns null, which computeIfAbsent never
     * stores, so that id is tried again on the next draw.
     */
    private final Map<String, LivingEntity> mobs = new HashMap<>();

    void draw(GuiGraphics g, CompoundTag row, int x, int y, int fallback) {
        String mob = row.m_128461_("Mob");
        String item = row.m_128461_("Item");
        if (item.isEmpty()) item = row.m_128461_("RewardIcon");
        if (!mob.isEmpty()) {
            LivingEntity entity = mobs.computeIfAbsent(mob, id -> {
                EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(id));
                // Building needs the client's loaded level, and yields null when the id is
                // unregistered or no level exists yet.
                Entity made = type == null || Minecraft.m_91087_().f_91073_ == null ? null : type.m_20615_(Minecraft.m_91087_().f_91073_);
                return made instanceof LivingEntity livingEntity ? livingEntity : null;
            });
            if (entity != null) {
                InventoryScreen.m_274545_(g, x + 9, y + 20, 10, 0.0F, 0.0F, entity);
                return;
            }
        }
        // Fallback values with no case, including 0 and 5, fall to the default item.
        Item icon = item.isEmpty() ? switch (fallback) {
            case 1 -> Items.f_42438_;
            case 2 -> Items.f_42383_;
            case 3 -> Items.f_42750_;
            case 4 -> Items.f_42503_;
            case 6 -> Items.f_42436_;
            case 7 -> TojiContent.QUEST_LOG.get();
            case 8 -> Items.f_42612_;
            default -> Items.f_42516_;
        } : ForgeRegistries.ITEMS.getValue(new ResourceLocation(item));
        // A null registry result simply draws nothing.
        if (icon != null) g.m_280480_(new ItemStack(icon), x, y + 2);
    }
}
