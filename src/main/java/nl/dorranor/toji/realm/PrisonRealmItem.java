/*
 * Implements the key item that places a Prison Realm entrance and binds it to an owner. The owner
 * id, owner name and generation live in a "Realm" compound on the stack; a missing owner means the
 * key is unbound. Before placement the key is checked against host permission, occupancy, the
 * player's location and its generation; after placement the owner record is found or claimed,
 * stamped into the block entity and reported to PrisonRealm.placed. Keys whose generation
 * PrisonRealm.current rejects are removed when placed, while carried (checked once per 20 game
 * ticks) and while lying on the ground.
 */
package nl.dorranor.toji.realm;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import nl.dorranor.toji.TojiContent;

/**
 * Owner-bound key item that places the entrance of a player's Prison Realm.
 * Keys from an older generation crumble away.
 */
public final class PrisonRealmItem extends BlockItem {

    /**
     * Stacks hold a single key.
     */
    public PrisonRealmItem(Block block) {
        super(block, new Item.Properties().m_41487_(1).m_41486_().m_41497_(Rarity.EPIC));
    }

    /**
     * A null name is stored as ""; the tooltip then shows the unbound text even though an owner id
     * is set.
     */
    public static ItemStack stack(UUID owner, String name, int generation) {
        ItemStack stack = new ItemStack(TojiContent.PRISON_REALM_ITEM.get());
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Owner", owner);
        tag.m_128359_("OwnerName", name == null ? "" : name);
        tag.m_128405_("Generation", generation);
        stack.m_41784_().m_128365_("Realm", tag);
        return stack;
    }

    /**
     * Null when there is no Realm compound or no Owner id; null is what marks a key as unbound in
     * every check below.
     */
    public static UUID owner(ItemStack stack) {
        CompoundTag t = stack.m_41737_("Realm");
        return t != null && t.m_128403_("Owner") ? t.m_128342_("Owner") : null;
    }

    /**
     * A stack without a Realm compound reports generation 0.
     */
    public static int generation(ItemStack stack) {
        CompoundTag t = stack.m_41737_("Realm");
        return t == null ? 0 : t.m_128451_("Generation");
    }

    public static String ownerName(ItemStack stack) {
        CompoundTag t = stack.m_41737_("Realm");
        return t == null ? "" : t.m_128461_("OwnerName");
    }

    /**
     * Unbound keys are never stale; a bound key is stale once PrisonRealm.current rejects its
     * stored generation.
     */
    static boolean stale(ServerPlayer p, ItemStack stack) {
        UUID owner = owner(stack);
        return owner != null && !PrisonRealm.current(p.f_8924_, owner, generation(stack));
    }

    @Override
    public InteractionResult m_40576_(BlockPlaceContext context) {
        // When f_46443_ is set or the placer is not a ServerPlayer, placement goes straight to the
        // parent with none of the checks below.
        if (context.m_43725_().f_46443_
                || !(context.m_43723_() instanceof ServerPlayer p)) return super.m_40576_(context);
        ItemStack stack = context.m_43722_();
        UUID bound = owner(stack);

        // Unbound keys may only be placed by players the host allows.
        if (bound == null && !RealmHost.mayPlaceUnbound(p)) return InteractionResult.FAIL;

        // An unbound key is checked against the placer's own realm, since that is the realm it
        // will become.
        if (PrisonRealm.occupied(p.f_8924_, bound == null ? p.m_20148_() : bound)) {
            p.m_5661_(Component.m_237113_("Someone is inside this Prison Realm. Its entrance cannot be moved."), true);
            return InteractionResult.FAIL;
        }
        if (PrisonRealm.inRealm(p)) {
            p.m_5661_(Component.m_237113_("A Prison Realm cannot be opened inside a Prison Realm.")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
            return InteractionResult.FAIL;
        }
        // Runs after the other checks, so a refused placement for occupancy or location leaves a
        // stale key intact until the next check.
        if (stale(p, stack)) {
            p.m_213846_(Component.m_237113_("This Prison Realm was recalled by its owner and crumbles to dust.")
                    .m_130940_(ChatFormatting.GRAY));
            // Empties the stack so the recalled key disappears from the hand.
            stack.m_41764_(0);
            return InteractionResult.FAIL;
        }
        return super.m_40576_(context);
    }

    @Override
    protected boolean m_7274_(BlockPos pos, Level level, Player player,
                              ItemStack stack, BlockState state) {
        // The binding runs only when the placed block holds a PrisonRealmBlockEntity, on the
        // server, for a ServerPlayer; otherwise the parent's result is returned.
        boolean changed = super.m_7274_(pos, level, player, stack, state);
        if (level.f_46443_ || !(level.m_7702_(pos) instanceof PrisonRealmBlockEntity realm)
                || !(player instanceof ServerPlayer p)) return changed;
        UUID owner = owner(stack);
        PrisonRealmData data = PrisonRealmData.get(p.f_8924_);
        PrisonRealmData.Owner record;
        if (owner == null) {
            // An unbound key becomes the placer's realm; a bound key whose
            // owner is missing from saved data claims that owner again.
            record = data.claim(p.m_20148_(), p.m_36316_().getName());
        } else {
            record = data.owner(owner);
            if (record == null) record = data.claim(owner, ownerName(stack));
        }
        // The block takes the record's current generation, not the key's stored one.
        realm.set(record.id, record.name, record.generation);
        PrisonRealm.placed(p.f_8924_, record, GlobalPos.m_122643_(level.m_46472_(), pos));
        // Reports a change whenever the binding ran, whatever the parent returned.
        return true;
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Checks once per 20 game ticks (when m_46467_ is a multiple of 20) rather than every
        // tick.
        if (level.f_46443_ || level.m_46467_() % 20L != 0
                || !(entity instanceof ServerPlayer p) || !stale(p, stack)) return;
        p.m_213846_(Component.m_237113_("A recalled Prison Realm crumbles to dust in your hands.")
                .m_130940_(ChatFormatting.GRAY));
        stack.m_41764_(0);
    }

    /** Removes dropped keys that have been recalled. */
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // Returning true after discarding the entity ends its update; otherwise the m_32059_ check
        // runs and false lets the normal update continue.
        if (!(entity.m_9236_() instanceof ServerLevel level)) return false;
        UUID owner = owner(stack);
        if (owner != null && !PrisonRealm.current(level.m_7654_(), owner, generation(stack))) {
            entity.m_146870_();
            return true;
        }
        if (entity.m_32059_() >= 0) entity.m_149678_();
        return false;
    }

    @Override public boolean m_41386_(DamageSource source) { return false; }

    @Override
    public boolean m_5812_(ItemStack stack) { return true; }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        // An empty stored name selects the unbound text; the last line comes from
        // RealmHost.recallHint.
        String name = ownerName(stack);
        lines.add(Component.m_237113_(name.isEmpty()
                ? "Unbound: becomes the realm of whoever places it"
                : "Prison Realm of " + name).m_130940_(ChatFormatting.LIGHT_PURPLE));
        lines.add(Component.m_237113_("Place it and right-click it. The first time, you shape your island: landscape, barrier, weather, time and colours.")
                .m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237113_("After that, right-click it to enter. Anyone may follow you in.")
                .m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237113_("Shift-right-click a friendly animal with your realm to send it to your island.")
                .m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237113_("On your island: shift-right-click your sealed animal with an empty hand to return it beside your placed realm.")
                .m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237113_("NPCs cannot be sealed; remove leads and riders before moving animals.")
                .m_130940_(ChatFormatting.DARK_GRAY));
        lines.add(Component.m_237113_(RealmHost.recallHint()).m_130940_(ChatFormatting.DARK_GRAY));
    }
}
