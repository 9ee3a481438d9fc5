/*
 * Runs the server side of the technique wheel. It works out which techniques a player's origin,
 * upgrade, Sukuna progress and lesson mask make available. It keeps one chosen entry per origin in
 * the player's persistent data and routes wheel actions to the backend of the selected entry.
 * Actions 4 and 5 resync or change the selection, actions 0 to 3 act on the selected technique,
 * and 3 stops whatever is running. sync packs the list, selection, energy, charge, cooldowns and
 * costs into one tag sent to that player, both after input and from the periodic tick handler.
 */
package nl.dorranor.toji.techniques;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import nl.dorranor.toji.abilities.cursed.CursedAbility;
import nl.dorranor.toji.abilities.cursed.CursedTechnique;
import nl.dorranor.toji.abilities.cursed.RoyalCurse;
import nl.dorranor.toji.abilities.girl.GirlShout;
import nl.dorranor.toji.abilities.gojo.GojoAbility;
import nl.dorranor.toji.abilities.gojo.GojoTechnique;
import nl.dorranor.toji.abilities.human.RoyalGuards;
import nl.dorranor.toji.abilities.meidenlife.MeidenlifeAbility;
import nl.dorranor.toji.abilities.propulsion.PropulsionAbility;
import nl.dorranor.toji.combat.CombatStun;
import nl.dorranor.toji.domain.DomainManager;
import nl.dorranor.toji.network.TechniqueStatePacket;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.progression.SpecialistLessons;
import nl.dorranor.toji.progression.SukunaProgress;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class TechniqueWheel {
    /**
     * Handlers only ever see wheel actions 0, 1 or 2, because input returns earlier for action 3
     * and for stunned players.
     */
    @FunctionalInterface public interface Extension { void input(ServerPlayer player, int action, float yaw, float pitch); }
    /**
     * Keyed by entry id and shared by all players; it is only consulted for EXTENSION entries
     * whose path is not reverse_cursed.
     */
    private static final Map<ResourceLocation, Extension> EXTENSIONS = new HashMap<>();

    /**
     * Registering the same entry id again replaces the earlier handler in the map.
     */
    public static void registerExtension(TechniqueCatalog.Entry entry, Extension handler) {
        TechniqueCatalog.register(entry);
        EXTENSIONS.put(entry.id(), handler);
    }

    /**
     * The first entry of this list is the fallback selection used by selected, so catalog order
     * decides the default technique.
     */
    public static List<TechniqueCatalog.Entry> entries(ServerPlayer player) {
        return TechniqueCatalog.available(
                OriginState.origin(player),
                OriginState.upgraded(player),
                SukunaProgress.active(player),
                SpecialistLessons.mask(player));
    }

    public static TechniqueCatalog.Entry selected(ServerPlayer player) {
        // Migration runs first so that a selection stored under an old slash name still resolves
        // through TechniqueCatalog.get.
        migrateNames(player);
        List<TechniqueCatalog.Entry> list = entries(player);
        CompoundTag root = player.getPersistentData().m_128469_("PlayerPersisted");
        CompoundTag data = root.m_128469_("TojiSurvival");
        CompoundTag selections = data.m_128469_("WheelSelections");
        // The key is the origin byte as a decimal string, for example origin 3 reads key "3", so
        // switching origin keeps a separate choice per origin.
        TechniqueCatalog.Entry selection = TechniqueCatalog.get(selections.m_128461_(Byte.toString(OriginState.origin(player))));
        // If the stored id is missing, unknown or no longer in the available list, the first
        // available entry is used; with no entries at all the result is null.
        return selection == null || !list.contains(selection) ? list.isEmpty() ? null : list.get(0) : selection;
    }

    public static void input(ServerPlayer player, int action, String id, float yaw, float pitch) {
        // Input is dropped when either player state check fails, when yaw or pitch is NaN or
        // infinite, or when pitch lies outside -90 to 90 degrees.
        if (!player.m_6084_() || player.m_5833_() || !Float.isFinite(yaw) || !Float.isFinite(pitch) || Math.abs(pitch) > 90) return;
        if (action == 4) { sync(player); return; }
        // A selection request names an id; unknown or unavailable ids are ignored, and the running
        // technique is stopped before the switch so it does not keep charging under the new entry.
        if (action == 5) {
            migrateNames(player);
            TechniqueCatalog.Entry chosen = TechniqueCatalog.get(id);
            if (chosen == null || !entries(player).contains(chosen)) return;
            stop(player);
            CompoundTag root = player.getPersistentData().m_128469_("PlayerPersisted");
            CompoundTag data = root.m_128469_("TojiSurvival");
            CompoundTag selections = data.m_128469_("WheelSelections");
            // Each nested level is put back into its parent so the new choice ends up under
            // PlayerPersisted, TojiSurvival, WheelSelections.
            selections.m_128359_(Byte.toString(OriginState.origin(player)), chosen.id().toString());
            data.m_128365_("WheelSelections", selections);
            root.m_128365_("TojiSurvival", data);
            player.getPersistentData().m_128365_("PlayerPersisted", root);
            selectNative(player, chosen);
            sync(player);
            return;
        }
        // Any action other than 0 to 5 is ignored.
        if (action < 0 || action > 3) return;
        TechniqueCatalog.Entry e = selected(player);
        if (e == null) return;
        // Stop is handled before the stun and state check on the next line, so a stunned player
        // can still cancel.
        if (action == 3) { stop(player); sync(player); return; }
        if (player.m_5803_() || CombatStun.active(player)) return;
        // On a press, the Gojo or Meidenlife backend's own selection is realigned with the wheel
        // entry if the two have drifted apart.
        if (action == 0 && (e.backend()==TechniqueCatalog.Backend.GOJO && GojoAbility.selected(player)!=e.nativeId() || e.backend()==TechniqueCatalog.Backend.MEIDEN && MeidenlifeAbility.selected(player)!=e.nativeId())) selectNative(player, e);
        if (action == 0 && e.backend() == TechniqueCatalog.Backend.CURSED) CursedAbility.select(player, e.nativeId());
        switch (e.backend()) {
            // Wheel actions 0, 1 and 2 become backend actions 0, 3 and 5 for Gojo and Meidenlife,
            // while the Cursed backend receives the wheel action unchanged.
            case GOJO -> GojoAbility.input(player, action == 0 ? 0 : action == 1 ? 3 : 5, yaw, pitch);
            case MEIDEN -> MeidenlifeAbility.input(player, action == 0 ? 0 : action == 1 ? 3 : 5, yaw, pitch);
            case CURSED -> CursedAbility.input(player, action, yaw, pitch);
            case SHOUT -> { if (action == 0) GirlShout.activate(player, yaw, pitch); }
            case HUMAN -> { if (action == 0) RoyalGuards.summon(player); }
            case ROYAL -> RoyalCurse.input(player, e.nativeId(), action);
            case EXTENSION -> {
                // reverse_cursed is routed by its id path directly, whatever handler the map
                // holds; other extensions silently do nothing without a registered handler.
                if (e.id().m_135815_().equals("reverse_cursed")) ReverseCursedTechnique.input(player, action);
                else {
                    Extension handler = EXTENSIONS.get(e.id());
                    if (handler != null) handler.input(player, action, yaw, pitch);
                }
            }
            default -> {}
        }
    }

    // One-time rewrite of stored wheel selections to the current slash technique names.
    private static void migrateNames(ServerPlayer player) {
        CompoundTag root = player.getPersistentData().m_128469_("PlayerPersisted");
        CompoundTag data = root.m_128469_("TojiSurvival");
        // The boolean flag in TojiSurvival makes the rewrite happen only once per player; once it
        // is set, later calls return here.
        if (data.m_128471_("SlashNames17318")) return;
        CompoundTag sel = data.m_128469_("WheelSelections");
        // Only string-typed values are rewritten through SlashNames.migrate; entries of any other
        // tag type are left as they are.
        for (String key : sel.m_128431_()) if (sel.m_128425_(key, Tag.TAG_STRING)) sel.m_128359_(key, SlashNames.migrate(sel.m_128461_(key)));
        data.m_128365_("WheelSelections", sel);
        data.m_128379_("SlashNames17318", true);
        root.m_128365_("TojiSurvival", data);
        player.getPersistentData().m_128365_("PlayerPersisted", root);
    }

    /**
     * Only the Gojo, Meidenlife and Cursed backends keep a selection of their own, so the other
     * backends need nothing here.
     */
    private static void selectNative(ServerPlayer player, TechniqueCatalog.Entry entry) {
        switch (entry.backend()) {
            case GOJO -> GojoAbility.select(player, entry.nativeId());
            case MEIDEN -> MeidenlifeAbility.select(player, entry.nativeId());
            case CURSED -> CursedAbility.select(player, entry.nativeId());
            default -> {}
        }
    }

    /**
     * Stops every backend that may be running, not just the selected one, using the player's
     * current rotation for the Gojo and Meidenlife stop calls.
     */
    private static void stop(ServerPlayer player) {
        ReverseCursedTechnique.stop(player);
        // RoyalCurse receives native id 1 with action 3, the same action value the wheel uses for
        // stop.
        RoyalCurse.input(player, 1, 3);
        if (GojoAbility.active(player)) GojoAbility.input(player, 4, player.m_146908_(), player.m_146909_());
        if (MeidenlifeAbility.active(player)) MeidenlifeAbility.input(player, 4, player.m_146908_(), player.m_146909_());
        if (CursedAbility.charging(player)) CursedAbility.cancel(player);
    }

    public static void sync(ServerPlayer player) {
        List<TechniqueCatalog.Entry> list = entries(player);
        TechniqueCatalog.Entry selected = selected(player);
        CompoundTag tag = new CompoundTag();
        tag.m_128344_("Power", OriginState.origin(player));
        // Active tells the client whether any technique is available at all.
        tag.m_128379_("Active", !list.isEmpty());
        tag.m_128405_("Lessons", SpecialistLessons.mask(player));
        if (selected != null) tag.m_128359_("Selected", selected.id().toString());
        // Energy follows the origin rather than the selected entry: Gojo and Meidenlife read their
        // own pools, other origins read cursed energy only while Sukuna progress is active, and
        // otherwise it is 0.
        float energy = OriginState.origin(player) == OriginState.GOJO ? GojoAbility.energy(player) : OriginState.origin(player) == OriginState.MEIDENLIFE ? MeidenlifeAbility.energy(player) : SukunaProgress.active(player) ? CursedAbility.energy(player) : 0;
        tag.m_128350_("Energy", energy);
        // Every origin except Gojo reports the cursed capacity.
        tag.m_128405_("Capacity", OriginState.origin(player) == OriginState.GOJO ? GojoAbility.capacity(player) : CursedAbility.capacity(player));
        // Charging and Charge are only reported for Gojo or Cursed selections; any other selection
        // sends false and 0.
        tag.m_128379_("Charging", selected != null && (selected.backend() == TechniqueCatalog.Backend.GOJO ? GojoAbility.charging(player) : selected.backend() == TechniqueCatalog.Backend.CURSED && CursedAbility.charging(player)));
        tag.m_128405_("Charge", selected == null ? 0 : selected.backend() == TechniqueCatalog.Backend.GOJO ? GojoAbility.chargeTicks(player) : selected.backend() == TechniqueCatalog.Backend.CURSED ? CursedAbility.chargeTicks(player) : 0);
        // The propulsion keys are written only for heavenly players, so the client sees them
        // missing for everyone else.
        if (OriginState.isHeavenly(player)) {
            tag.m_128405_("Propulsion", PropulsionAbility.charges(player));
            tag.m_128405_("PropulsionMax", PropulsionAbility.maxCharges(player));
        }
        ListTag rows = new ListTag();
        for (TechniqueCatalog.Entry e : list) {
            CompoundTag row = new CompoundTag();
            row.m_128359_("Id", e.id().toString());
            String title = e.title();
            // The displayed title is overridden in three cases without changing the entry's id.
            if (e.backend() == TechniqueCatalog.Backend.HUMAN && SukunaProgress.active(player)) title = "Cursed Guard";
            if (e.id().m_135815_().equals("sukuna_dismantle") && CursedAbility.maxDismantle(player)) title = "Max Dismantle";
            if (e.id().m_135815_().equals("gojo_void") && SukunaProgress.active(player)) title = "Malevolent Void";
            // Enabled marks toggled states: reverse cursed running, Gojo native technique 2 with
            // infinity on, or a Royal curse switched on.
            row.m_128379_("Enabled", e.id().m_135815_().equals("reverse_cursed") && ReverseCursedTechnique.active(player)
                    || e.backend()==TechniqueCatalog.Backend.GOJO && e.nativeId()==2 && GojoAbility.infinity(player)
                    || e.backend()==TechniqueCatalog.Backend.ROYAL && RoyalCurse.enabled(player, e.nativeId()));
            row.m_128359_("Title", title);
            row.m_128359_("Icon", TechniqueIcons.resolve(e, OriginState.origin(player),
                    OriginState.upgraded(player), SukunaProgress.active(player), CursedAbility.maxDismantle(player)));
            // CanClose is true only for the Gojo void entry while the player owns an active
            // domain.
            row.m_128379_("CanClose", e.backend()==TechniqueCatalog.Backend.GOJO
                    && e.nativeId()==GojoTechnique.VOID.ordinal()&&DomainManager.hasActiveOwnerDomain(player));
            row.m_128405_("ChargeMax", e.chargeTicks());
            // Cooldown comes from the backend's own tracker, keyed by technique where the backend
            // has several; Royal and Extension entries send 0.
            int cooldown = e.backend() == TechniqueCatalog.Backend.GOJO ? GojoAbility.cooldown(player, GojoTechnique.at(e.nativeId())) : e.backend() == TechniqueCatalog.Backend.CURSED ? CursedAbility.cooldown(player, CursedTechnique.at(e.nativeId())) : e.backend() == TechniqueCatalog.Backend.SHOUT ? GirlShout.cooldown(player) : e.backend() == TechniqueCatalog.Backend.MEIDEN ? MeidenlifeAbility.cooldown(player, e.nativeId()) : e.backend() == TechniqueCatalog.Backend.HUMAN ? RoyalGuards.cooldown(player) : 0;
            row.m_128405_("Cooldown", cooldown);
            // The Gojo cost is a fixed value on the technique, the Cursed cost is computed per
            // player, and every other backend sends 0.
            float cost = e.backend() == TechniqueCatalog.Backend.GOJO ? GojoTechnique.at(e.nativeId()).cost : e.backend() == TechniqueCatalog.Backend.CURSED ? CursedAbility.cost(player, CursedTechnique.at(e.nativeId())) : 0;
            row.m_128350_("Cost", cost);
            rows.add(row);
        }
        tag.m_128365_("Entries", rows);
        // The packet goes only to this player.
        TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new TechniqueStatePacket(tag));
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Resyncs at the end phase of every tick where f_19797_ is a multiple of 10.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player && player.f_19797_ % 10 == 0) sync(player);
    }

    /**
     * Holds only static members, so it is never instantiated.
     */
    private TechniqueWheel() {}
}
