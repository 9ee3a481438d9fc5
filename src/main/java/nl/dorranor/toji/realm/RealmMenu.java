package nl.dorranor.toji.realm;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.network.RealmMenuPacket;
import nl.dorranor.toji.network.TojiNetwork;

/** Server side of the realm settings panel: opened from a realm's exit or from a placed realm cube. */
public final class RealmMenu {
    public static final int LEAVE = 0;
    public static final int WEATHER = 1;
    public static final int TIME = 2;
    public static final int BIOME = 3;
    public static final int GLOW = 4;
    public static final int LANDSCAPE = 6;
    public static final int CREATE = 7;
    public static final int ENTER = 8;
    public static final int REFRESH = 9;
    public static final int REBUILD = 10;
    public static final int CONFIRM = 11;
    public static final int HELP = 12;

    private record Confirmation(UUID owner, BlockPos at, String template, long token, long expires) {}
    /**
     * Keyed by player UUID. Opening, refreshing, leaving or changing any setting clears the
     * player's entry; HELP leaves it in place.
     */
    private static final Map<UUID, Confirmation> PENDING = new HashMap<>();

    private static final String HELP_TEXT = "Friendly animals can live here: sneak-right-click one with your own Prison Realm item to seal it in. To send it back out, sneak-right-click it here with an empty hand; it appears beside your placed realm. " + RealmHost.recallHint();

    public static PrisonRealmData.Owner owner(ServerPlayer p, BlockPos exit) {
        // The realm is looked up from where the player stands, not from anything the client sends.
        if (!p.m_6084_() || p.m_5833_() || !PrisonRealm.inRealm(p) || p.m_20275_(exit.m_123341_() + 0.5, exit.m_123342_() + 0.5, exit.m_123343_() + 0.5) > 64.0
            || !(p.m_9236_().m_8055_(exit).m_60713_(TojiContent.PRISON_REALM_EXIT.get()))) return null;

        // Looked up from the player's own dimension and x/z, so a stale or foreign exit position
        // cannot select another realm.
        return PrisonRealmData.get(p.f_8924_).ownerAt(p.m_9236_().m_46472_(), p.m_20185_(), p.m_20189_());
    }

    /**
     * The realm behind a placed cube, seen from OUTSIDE before stepping in. Only the cube's
     * owner gets it, and only while the cube belongs to the owner's current realm.
     */
    static PrisonRealmData.Owner setupOwner(ServerPlayer p, BlockPos at) {
        // The reverse of owner(): only usable from outside a realm, so a position never qualifies
        // for both panels.
        if (!p.m_6084_() || p.m_5833_() || PrisonRealm.inRealm(p)) return null;
        if (p.m_20275_(at.m_123341_() + 0.5, at.m_123342_() + 0.5, at.m_123343_() + 0.5) > 64.0
            || !(p.m_9236_().m_8055_(at).m_60713_(TojiContent.PRISON_REALM.get()))) return null;
        if (!(p.m_9236_().m_7702_(at) instanceof PrisonRealmBlockEntity be)
                || !p.m_20148_().equals(be.owner()) || !PrisonRealm.current(p.f_8924_, be.owner(), be.generation())) return null;

        return PrisonRealmData.get(p.f_8924_).owner(p.m_20148_());
    }

    /** The settings panel for whoever's realm this exit belongs to. */
    public static void open(ServerPlayer p, BlockPos exit) {
        PrisonRealmData.Owner o = owner(p, exit);
        if (o == null) return;

        PENDING.remove(p.m_20148_());
        send(p, exit, o, "exit", null, "", true);
    }

    /** Open the panel for the realm a placed cube belongs to. Only the owner gets it. */
    public static void openSetup(ServerPlayer p, BlockPos at) {
        PrisonRealmData.Owner o = setupOwner(p, at);
        if (o == null) return;
        // An unbuilt realm with an unknown template falls back to the forest island.
        if (!o.built && !o.rebuilding && !RealmIslandTemplates.Template.known(o.template)) {
            RealmIslandTemplates.Template t = RealmIslandTemplates.Template.FOREST;
            o.template = t.id();
            o.biome = t.biome;
            o.weather = t.weather();
            PrisonRealmData.get(p.f_8924_).m_77762_();
        }
        PENDING.remove(p.m_20148_());
        send(p, at, o, "setup", null, "", true);
    }

    /**
     * Fresh island data for the setup panel of the player's placed realm, without them
     * clicking anything. Only sent while the player still qualifies for that panel.
     */
    static void refreshSetup(ServerPlayer p) {
        PrisonRealmData.Owner o = PrisonRealmData.get(p.f_8924_).owner(p.m_20148_());
        if (o == null || o.placed == null || !p.m_9236_().m_46472_().equals(o.placed.m_122640_())) return;
        if (setupOwner(p, o.placed.m_122646_()) == null) return;
        // A live refresh, not a fresh opening.
        send(p, o.placed.m_122646_(), o, "setup", null, "");
    }

    private static void send(ServerPlayer p, BlockPos at, PrisonRealmData.Owner o, String mode, Confirmation confirmation, String say) {
        send(p, at, o, mode, confirmation, say, false);
    }

    /**
     * fresh is true only from open and openSetup; every other reply updates a panel that is
     * already showing.
     */
    private static void send(ServerPlayer p, BlockPos at, PrisonRealmData.Owner o, String mode, Confirmation confirmation, String say, boolean fresh) {
        CompoundTag n = new CompoundTag();
        n.m_128379_("Open", fresh);
        n.m_128359_("Mode", mode);
        n.m_128359_("Name", o.name);
        n.m_128379_("Mine", p.m_20148_().equals(o.id));
        n.m_128379_("Busy", o.rebuilding);
        n.m_128379_("Built", o.built);
        n.m_128379_("Personal", o.personalDimension);
        n.m_128405_("Progress", RealmIslandTemplates.progress(o.id));
        n.m_128359_("Weather", o.weather);
        n.m_128359_("Biome", o.biome);
        n.m_128359_("Time", o.time);
        n.m_128359_("Glow", o.glow);
        n.m_128359_("Template", o.template);
        // An empty say means the generated text for this mode; HELP and other callers pass their
        // own text.
        n.m_128359_("Text", say.isEmpty() ? text(p, o, mode, confirmation) : say);
        // Token and radius are only sent with a pending confirmation, and the client must send
        // that token back with CONFIRM.
        if (confirmation != null) {
            n.m_128359_("Confirm", confirmation.template);
            n.m_128356_("Token", confirmation.token);
            n.m_128405_("Radius", RealmIslandTemplates.resetRadius(o, RealmIslandTemplates.Template.byId(confirmation.template)));
        }
        TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new RealmMenuPacket(at, n));
    }

    private static String text(ServerPlayer p, PrisonRealmData.Owner o, String mode, Confirmation confirmation) {
        if (confirmation != null) {
            RealmIslandTemplates.Template t = RealmIslandTemplates.Template.byId(confirmation.template);
            // The area spans the radius on both sides of the centre: a radius of 40 gives 81 by 81
            // blocks.
            int wide = RealmIslandTemplates.resetRadius(o, t) * 2 + 1;
            return "Reshape this island as " + t.label + "? Everything in a " + wide + " by " + wide
                    + " block area, top to bottom, is replaced: your builds and chest contents there vanish and nothing drops. You and your "
                    + "residents wait in a sealed room of Domain Blocks, and visitors must leave first.";
        }
        if (mode.equals("setup")) {
            if (o.built) return "Your " + RealmIslandTemplates.Template.byId(o.template).label.toLowerCase(Locale.ROOT)
                    + " island is ready. Step inside whenever you like.";
            if (o.rebuilding) return "The realm is taking shape. Your island grows out of the void around its exit.";
            return "A sealed world sleeps inside this cube. Shape it before you step in: choose a landscape and its sky on the"
                    + " left, then open the realm.";
        }
        if (!p.m_20148_().equals(o.id))
            return "You stand in " + o.name + "'s Prison Realm. Only " + o.name + " can change it. This exit lets you out where you came in.";
        if (o.rebuilding) return "The island is reshaping around this sealed room. You can still leave safely.";
        return "Your island floats in its own sky. Change its weather, time and colours on the left. A new landscape reshapes the whole island.";
    }

    public static void action(ServerPlayer p, BlockPos at, int action, String value, long token) {
        PrisonRealmData.Owner exit = owner(p, at);
        // The settings panel of the OUTSIDE cube, used when the player is not at an exit.
        PrisonRealmData.Owner setup = exit == null ? setupOwner(p, at) : null;
        PrisonRealmData.Owner o = exit != null ? exit : setup;
        if (o == null) return;
        String mode = exit != null ? "exit" : "setup";
        if (action == LEAVE) {
            // Leaving only works from an exit inside the realm, for anybody standing there.
            if (exit == null) return;
            PENDING.remove(p.m_20148_());
            PrisonRealm.leave(p);
            return;
        }
        if (action == REFRESH) {
            // Pure display. Open to any visitor.
            PENDING.remove(p.m_20148_());
            send(p, at, o, mode, null, "");
            return;
        }
        if (action == HELP) {
            // Anyone may read the rules of a realm, inside or out.
            send(p, at, o, mode, null, HELP_TEXT);
            return;
        }
        // LEAVE, REFRESH and HELP above are open to visitors; everything below is for the realm's
        // owner only.
        if (!o.id.equals(p.m_20148_())) return;
        if (action == ENTER) {
            // Stepping in from the OUTSIDE once the island is built.
            if (setup == null || !o.built || o.rebuilding) return;
            PrisonRealm.enter(p, o.id, GlobalPos.m_122643_(p.m_9236_().m_46472_(), at));
            return;
        }
        // Nothing below may run while the island is being reshaped.
        if (o.rebuilding) return;
        if (action == CREATE) {
            // Creating only happens from the outside cube, once; the panel is refreshed only if
            // creation started.
            if (setup == null || o.built) return;
            if (RealmIslandTemplates.create(p, o, RealmIslandTemplates.Template.byId(o.template))) send(p, at, o, mode, null, "");
            return;
        }
        if (action == REBUILD) {
            // Asks first: the rebuild only starts after a matching CONFIRM.
            if (exit == null || !RealmIslandTemplates.Template.known(value)) return;
            // One confirmation per player: a second REBUILD replaces the first, and its new random
            // token makes the old one fail.
            Confirmation confirm = new Confirmation(o.id, at.m_7949_(), value,
                    ThreadLocalRandom.current().nextLong(), p.f_8924_.m_129783_().m_46467_() + 600L);
            PENDING.put(p.m_20148_(), confirm);
            send(p, at, o, mode, confirm, "");
            return;
        }
        if (action == CONFIRM) {
            // The pending confirmation is taken out before any check, so it is single use: a wrong
            // token, another position, another template or a late reply all spend it and reopen
            // the panel.
            Confirmation c = PENDING.remove(p.m_20148_());
            if (exit == null || c == null || c.token != token
                    || !c.owner.equals(o.id) || !c.at.equals(at) || !c.template.equals(value)
                    || p.f_8924_.m_129783_().m_46467_() > c.expires) {
                open(p, at);
                return;
            }
            // A refused start reopens the panel as a fresh opening rather than a live update.
            if (RealmIslandTemplates.start(p, o, RealmIslandTemplates.Template.byId(value))) send(p, at, o, mode, null, "");
            else open(p, at);
            return;
        }
        // Reached by every other action, including unknown ones, which still drop a pending
        // confirmation.
        PENDING.remove(p.m_20148_());
        switch (action) {
            case LANDSCAPE -> {
                // From the OUTSIDE this only chooses what is going to be built.
                if (setup == null || o.built || !RealmIslandTemplates.Template.known(value)) return;
                RealmIslandTemplates.Template t = RealmIslandTemplates.Template.byId(value);
                o.template = t.id();
                o.biome = t.biome;
                o.weather = t.weather();
            }
            case WEATHER -> {
                // Weather and time only apply to a realm with its own dimension.
                if (!o.personalDimension || !RealmEnvironment.WEATHER.contains(value)) return;
                o.weather = value;
            }
            case TIME -> {
                if (!o.personalDimension || !RealmEnvironment.TIMES.contains(value)) return;
                o.time = value;
            }
            case BIOME -> {
                if (!RealmEnvironment.BIOMES.contains(value)) return;
                o.biome = value;
            }
            case GLOW -> {
                if (!RealmEnvironment.GLOWS.contains(value)) return;
                o.glow = value;
            }
            // Unknown actions stop here, without applying the environment or replying.
            default -> { return; }
        }
        // Reached only after a setting changed; the new environment is applied before the panel
        // shows it.
        RealmEnvironment.apply(p.f_8924_, o);
        send(p, at, o, mode, null, "");
    }

    private RealmMenu() {}
}
