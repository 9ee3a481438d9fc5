/*
 * Shows the Soul Damage effect of a looked-at living entity in the Jade tooltip. On the server,
 * appendServerData copies the effect's stacks and remaining ticks into Jade's synced tag. On the
 * client, appendTooltip reads those values back and turns them into one light-purple line. The tag
 * keys written here must match the ones read in appendTooltip.
 */
package nl.dorranor.toji.compat.jade;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import nl.dorranor.toji.TojiContent;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/** Server-syncs the Soul Damage state of whatever the player is looking at. */
public enum SoulProvider implements IEntityComponentProvider, IServerDataProvider<EntityAccessor> {
    INSTANCE;

    @Override
    public ResourceLocation getUid() {
        return new ResourceLocation("tojisurvival", "soul_damage");
    }

    public static void appendSoul(CompoundTag data, LivingEntity living) {
        MobEffectInstance soul = living.m_21124_(TojiContent.SOUL_DAMAGE.get());
        if (soul != null) {
            // The stored level is zero-based, so adding 1 gives the stack count. Nothing is
            // written when the effect is absent, so the tooltip line stays hidden.
            data.m_128405_("TojiSoulStacks", soul.m_19564_() + 1);
            data.m_128405_("TojiSoulTicks", soul.m_19557_());
        }
    }

    @Override
    public void appendServerData(CompoundTag data, EntityAccessor accessor) {
        if (accessor.getEntity() instanceof LivingEntity living) {
            appendSoul(data, living);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
        CompoundTag data = accessor.getServerData();
        int stacks = data.m_128451_("TojiSoulStacks");
        if (stacks > 0) {
            // The ticks are rounded up to whole seconds: 21 ticks gives (21+19)/20 = 2, and 20
            // ticks gives 1.
            tooltip.add(Component.m_237110_("jade.tojisurvival.soul_damage",
                    stacks, (data.m_128451_("TojiSoulTicks") + 19) / 20).m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
    }
}
