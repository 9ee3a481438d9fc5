/*
 * Stores, for each hiring player, the saved data of up to five dead companions, and revives the
 * newest one when that player finishes a Revival Brew. The death handler snapshots the companion's
 * entity tag with its name and dimension into the owner's list. revive() pops the newest entry,
 * spawns it in front of the player, and puts the entry back if spawning fails. RevivalBrew will
 * not start on the server when the list is empty, and it spends a brew only after a successful
 * revive.
 */
package nl.dorranor.toji.guild;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.village.ElowenCompanion;
import nl.dorranor.toji.village.IsaCompanion;
import nl.dorranor.toji.village.Lizzy;
import nl.dorranor.toji.village.SorcererHead;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class FallenCompanions extends SavedData {
    /**
     * Maps player UUIDs to entries ordered oldest first; each entry holds "Entity", "Name" and
     * "Dimension".
     */
    private final Map<UUID, List<CompoundTag>> fallen = new HashMap<>();

    public static FallenCompanions get(ServerLevel level) {
        // Always read from the level returned by m_129783_, so callers in any dimension share one
        // instance.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(FallenCompanions::load,
                FallenCompanions::new, "tojisurvival_fallen_companions");
    }

    static FallenCompanions load(CompoundTag tag) {
        FallenCompanions data = new FallenCompanions();
        // Every top-level key must be a UUID string, since UUID.fromString throws on anything
        // else.
        for (String key : tag.m_128431_()) {
            ArrayList<CompoundTag> list = new ArrayList<>();
            for (Tag raw : tag.m_128437_(key, Tag.TAG_COMPOUND)) list.add((CompoundTag) raw);
            data.fallen.put(UUID.fromString(key), list);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        fallen.forEach((id, list) -> {
            ListTag l = new ListTag();
            l.addAll(list);
            tag.m_128365_(id.toString(), l);
        });
        return tag;
    }

    public boolean any(UUID player) {
        List<CompoundTag> l = fallen.get(player);
        // A player whose list has been emptied counts as having no fallen companions.
        return l != null && !l.isEmpty();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent e) {
        if (e.isCanceled() || !(e.getEntity() instanceof SorcererHead companion)
                || !(companion.m_9236_() instanceof ServerLevel level)) return;
        // Companions without a hirer are not tracked.
        UUID owner = IsaCompanion.hirer(companion);
        if (owner == null) return;
        CompoundTag tag = new CompoundTag();
        // If m_20086_ returns false, nothing is stored and the owner gets no message.
        if (!companion.m_20086_(tag)) return;
        CompoundTag entry = new CompoundTag();
        entry.m_128365_("Entity", tag);
        entry.m_128359_("Name", companion.m_7755_().getString());
        entry.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
        FallenCompanions data = get(level);
        List<CompoundTag> list = data.fallen.computeIfAbsent(owner, ignored -> new ArrayList<>());
        // Replaces an earlier entry with the same saved UUID, so each companion appears once, at
        // the newest end.
        list.removeIf(old -> old.m_128469_("Entity").m_128403_("UUID")
                && old.m_128469_("Entity").m_128342_("UUID").equals(companion.m_20148_()));
        list.add(entry);
        while (list.size() > 5) list.remove(0);
        data.m_77762_();
        // An offline owner gets no message, but the entry is still stored.
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(owner);
        if (player != null) {
            player.m_213846_(Component.m_237113_(companion.m_7755_().getString()
                    + " has fallen. A Revival Brew from Elowen can bring "
                    + (companion instanceof Lizzy || companion instanceof ElowenCompanion ? "her" : "them") + " back.")
                    .m_130940_(ChatFormatting.RED));
        }
    }

    /**
     * Takes the newest entry, so companions come back in reverse order of death; returns false
     * with nothing spawned when the list is empty or spawning fails.
     */
    boolean revive(ServerPlayer player) {
        List<CompoundTag> list = fallen.get(player.m_20148_());
        if (list == null || list.isEmpty()) return false;
        CompoundTag entry = list.remove(list.size() - 1);
        m_77762_();
        ServerLevel level = player.m_284548_();
        // Works on a copy, so the stored entry stays intact if it has to be put back at the end of
        // the list, where it came from.
        CompoundTag tag = entry.m_128469_("Entity").m_6426_();
        tag.m_128350_("Health", 1f);
        tag.m_128376_("DeathTime", (short) 0);
        tag.m_128473_("ActiveEffects");
        tag.m_128473_("Passengers");
        // The spawn point is 1.5 blocks ahead along the horizontal part of the player's look, at
        // the player's own height, facing the player (yaw plus 180).
        Vec3 at = player.m_20182_().m_82549_(player.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(1.5));
        Entity revived = EntityType.m_20645_(tag, level, entity -> {
            entity.m_7678_(at.f_82479_, player.m_20186_(), at.f_82481_,
                    player.m_146908_() + 180f, 0f);
            return entity;
        });
        if (revived == null) {
            list.add(entry);
            return false;
        }
        // An entity with the saved UUID is still loaded; give the revived one a fresh id.
        if (level.m_8791_(revived.m_20148_()) != null) revived.m_20084_(UUID.randomUUID());
        if (revived instanceof LivingEntity living) {
            // Health is set again after creation to half the maximum, replacing the 1 written into
            // the tag.
            living.m_21153_(living.m_21233_() * 0.5f);
            living.m_21219_();
            living.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 200, 1));
        }
        // A refused spawn restores the entry just like a failed creation.
        if (!level.m_7967_(revived)) {
            list.add(entry);
            return false;
        }
        level.m_8767_(ParticleTypes.f_123767_, revived.m_20185_(), revived.m_20186_() + 1, revived.m_20189_(),
                60, .5, .9, .5, .3);
        level.m_8767_(ParticleTypes.f_123771_, revived.m_20185_(), revived.m_20186_() + 1, revived.m_20189_(),
                30, .5, .9, .5, .05);
        level.m_5594_(null, revived.m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, .8f, 1.2f);
        player.m_213846_(Component.m_237113_(entry.m_128461_("Name") + " opens "
                + (revived instanceof Lizzy || revived instanceof ElowenCompanion ? "her" : "their")
                + " eyes. Welcome back!").m_130940_(ChatFormatting.GREEN));
        return true;
    }

    /**
     * Drinkable item that calls revive() once its 32-tick use finishes, stacking to four.
     */
    public static final class RevivalBrew extends Item {
        public RevivalBrew() {
            super(new Properties().m_41487_(4).m_41497_(Rarity.RARE));
        }

        @Override
        public UseAnim m_6164_(ItemStack stack) {
            return UseAnim.DRINK;
        }

        @Override
        public int m_8105_(ItemStack stack) {
            return 32;
        }

        @Override
        public boolean m_5812_(ItemStack stack) {
            return true;
        }

        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            // Only a server-side player is checked; on the client the use always starts, and the
            // server's m_5922_ decides the outcome.
            if (player instanceof ServerPlayer serverPlayer
                    && !get(serverPlayer.m_284548_()).any(serverPlayer.m_20148_())) {
                serverPlayer.m_5661_(Component.m_237113_(
                        "None of your companions has fallen. Keep the brew for when it matters."), true);
                return InteractionResultHolder.m_19100_(player.m_21120_(hand));
            }
            return ItemUtils.m_150959_(level, player, hand);
        }

        @Override
        public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity user) {
            if (user instanceof ServerPlayer player && get(player.m_284548_()).revive(player)
                    && !player.m_150110_().f_35937_) stack.m_41774_(1);
            return stack;
        }

        @Override
        public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
            tooltip.add(Component.m_237113_("Brings back your companion who fell last.")
                    .m_130940_(ChatFormatting.GRAY));
            tooltip.add(Component.m_237113_("Brewed by Elowen after a won raid.")
                    .m_130940_(ChatFormatting.DARK_PURPLE));
        }
    }
}
