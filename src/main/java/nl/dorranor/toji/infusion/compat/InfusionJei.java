/*
 * Adds JEI information pages: each InfusionType's item gets a page naming its boss, its passive
 * name and text, and a hint to use the table, and the table item gets one of its own. JEI finds
 * the class through @JeiPlugin and tells it apart by the id from getPluginUid.
 */
package nl.dorranor.toji.infusion.compat;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import nl.dorranor.toji.infusion.InfusionType;
import nl.dorranor.toji.infusion.Infusions;

/** JEI info pages for the infusion materials and the infusion table. */
@JeiPlugin
public final class InfusionJei implements IModPlugin {
    @Override
    public ResourceLocation getPluginUid() {
        return new ResourceLocation("tojisurvival", "infusions");
    }

    @Override
    public void registerRecipes(final IRecipeRegistration registration) {
        // Runs over values(), so a type added to the enum gets its page with no change here.
        for (final InfusionType type : InfusionType.values()) {
            registration.addIngredientInfo(
                    new ItemStack(type.item()), VanillaTypes.ITEM_STACK,
                    Component.m_237110_("infusion.tojisurvival.dropped_by", type.bossName()),
                    Component.m_237119_(),
                    type.passiveName(),
                    type.passiveText(),
                    Component.m_237119_(),
                    Component.m_237115_("infusion.tojisurvival.use_at_table"));
        }
        registration.addIngredientInfo(
                new ItemStack(Infusions.TABLE_ITEM.get()), VanillaTypes.ITEM_STACK,
                Component.m_237115_("infusion.tojisurvival.table_info"));
    }
}
