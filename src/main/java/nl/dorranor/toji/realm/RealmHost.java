/*
 * Static rules and text for realm hosting: placement permission, player messages, which mobs are
 * exempt from sealing, and queuing shell removal when a realm is entered.
 */
package nl.dorranor.toji.realm;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/** Safety and lifecycle rules of the Prison Realm host layer. */
public final class RealmHost {
    static boolean mayPlaceUnbound(Player player) { return player.m_7500_(); }

    static String noRealmYet() { return "You do not have a Prison Realm yet. Panda has heard of a temple where one waits."; }

    static String recallHint() { return "Lost it? Recall it from the Powers menu (O)."; }

    /**
     * Exempt if the entity type's registry namespace is tojisurvival, or if its persistent data
     * holds any of three entries.
     */
    static boolean protectedFromSealing(Mob mob) {
        CompoundTag tag = mob.getPersistentData();
        return BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_()).m_135827_().equals("tojisurvival")
                || tag.m_128441_("TojiGuildCat") || tag.m_128441_("TojiGuildHorse")
                || tag.m_128403_("CursedCompanionOwner");
    }

    /**
     * Queues shell removal; ensure ignores cleared or already queued owners, so calling this on
     * every entry is harmless.
     */
    static void entered(ServerLevel realm, PrisonRealmData.Owner owner) { RealmBoxRemoval.ensure(realm, owner); }

    private RealmHost() {}
}
