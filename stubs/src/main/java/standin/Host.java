// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.resources.ClassPathResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.GuiOverlayManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;
import standin.mixin.MixinAgent;

/**
 * The host's part of a run: boots the loader with the mods on the class path, starts an integrated
 * server with one overworld, logs one player in on the in-process client, and then takes console
 * lines (commands and the player's input) and gives back what reached the player.
 */
public final class Host {
    /** The world's seed; the flat world looks the same under any. */
    private static final long SEED = 0L;
    private static Host instance;

    public final Minecraft client;
    public final MinecraftServer server;
    public final ServerLevel overworld;
    /** The player on the server (a new one after a respawn). */
    public ServerPlayer player;
    /** What reached the player while it logged in. */
    public final List<String> loginOutput;
    private final Commands commands = new Commands();
    private final List<String> out = new ArrayList<>();
    private Screen lastScreen;
    private boolean deathShown;

    /** Boots once per process; later calls give the same host. */
    public static synchronized Host boot() {
        if (instance == null) {
            try {
                instance = new Host(Files.createTempDirectory("toji-world"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return instance;
    }

    private Host(Path worldDir) {
        ClassLoader loader = Host.class.getClassLoader();
        if (MixinAgent.active()) MixinAgent.audit();
        else System.err.println("[host] the mod's mixins are not applied: start the JVM with -javaagent on the stand-in agent jar");
        SimpleChannel.monitor = line -> out.add("[packet] " + line);
        client = new Minecraft();
        MobEffects.bootstrap(ForgeRegistries.MOB_EFFECTS::register);
        ModLoader.loadMods(loader);
        ModLoader.fireRegistryEvents();
        ClassPathResourceManager data = new ClassPathResourceManager("data", loader);
        DataPack.load(data);
        EntityAttributeCreationEvent attributes = new EntityAttributeCreationEvent();
        ModLoader.postModEvent(attributes);
        attributes.getAttributes().forEach(DefaultAttributes::put);
        ModLoader.postModEvent(new SpawnPlacementRegisterEvent());
        ModLoader.postModEvent(new FMLCommonSetupEvent());
        // The client's half of the start: keys, renderers, particles, overlays, then its setup.
        ModLoader.postModEvent(new RegisterKeyMappingsEvent(new ArrayList<>()));
        ModLoader.postModEvent(new EntityRenderersEvent.RegisterLayerDefinitions(new LinkedHashMap<>()));
        ModLoader.postModEvent(new EntityRenderersEvent.RegisterRenderers(new LinkedHashMap<>()));
        ModLoader.postModEvent(new RegisterParticleProvidersEvent(new LinkedHashMap<>()));
        ModLoader.postModEvent(new RegisterClientReloadListenersEvent(new ArrayList<>()));
        GuiOverlayManager.init();
        ModLoader.postModEvent(new FMLClientSetupEvent());
        // The integrated server: world data, the overworld, commands, then the start events.
        LevelStorageSource.LevelStorageAccess storage = new LevelStorageSource.LevelStorageAccess(worldDir);
        PrimaryLevelData levelData = new PrimaryLevelData(new GameRules(), new WorldOptions(SEED));
        server = new MinecraftServer(storage, levelData, new RegistryAccess(), data);
        ServerLifecycleHooks.handleServerAboutToStart(server, worldDir);
        Holder<Biome> plains = Registry.of(Registries.f_256952_).m_203636_(Biomes.f_48202_)
                .<Holder<Biome>>map(h -> h).orElseGet(() -> new Holder.Reference<>(Biomes.f_48202_, new Biome()));
        LevelStem flat = new LevelStem(null, new ChunkGenerator(new BiomeSource(plains)));
        overworld = new ServerLevel(server, Runnable::run, storage, levelData, Level.f_46428_, flat, null, false,
                SEED, List.of(), true, null);
        server.forgeGetWorldMap().put(Level.f_46428_, overworld);
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(overworld));
        // The data pack's dimensions, with their time and weather read from the overworld's data.
        Registry.of(Registries.f_256862_).m_203611_().forEach(stem -> {
            ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, stem.m_205785_().m_135782_());
            if (server.m_129880_(key) != null) return;
            ServerLevel level = new ServerLevel(server, Runnable::run, storage, new DerivedLevelData(levelData, levelData), key,
                    stem.m_203334_(), null, false, SEED, List.of(), false, null);
            server.forgeGetWorldMap().put(key, level);
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
        });
        VanillaCommands.register(commands.m_82094_());
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.m_82094_()));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        // One player logs in; the client holds its own copy of the player and the level.
        player = new ServerPlayer(server, overworld, new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes()), "Dev"));
        BlockPos spawn = overworld.m_220360_();
        player.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, 0F, 0F);
        // The client gets its player from the login packet before any later packet, so it comes first.
        ClientLevel clientLevel = new ClientLevel(Level.f_46428_);
        LocalPlayer local = new LocalPlayer(clientLevel);
        local.m_20084_(player.m_20148_());
        clientLevel.m_104627_(player.m_19879_(), local);
        client.setWorld(local, clientLevel, new ClientPacketListener());
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(local));
        SimpleChannel.connectClient(player);
        server.m_6846_().placeNewPlayer(player);
        syncClient();
        collect();
        loginOutput = List.copyOf(out);
    }

    /** The end of the run: the player logs out on both sides, then the server saves and stops. */
    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(client.f_91074_));
        client.setWorld(null, null, null);
        server.m_6846_().remove(player);
        SimpleChannel.connectClient(null);
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.saveAllChunks(false, true, true);
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.handleServerStopped(server);
    }

    /** Runs one console line and gives back what came of it, one item a line. */
    public List<String> run(String line) {
        out.clear();
        syncClient();
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        try {
            switch (words[0]) {
                case "" -> { }
                case "tick" -> tick(rest.isEmpty() ? 1 : count(rest));
                case "key" -> key(rest);
                case "use" -> {
                    use(client.f_91074_, null);
                    use(player, null);
                }
                case "useon" -> {
                    BlockPos at = blockPos(rest);
                    use(client.f_91074_, at);
                    use(player, at);
                }
                case "attack" -> player.m_5706_(target(rest));
                case "interact" -> player.m_36157_(target(rest), InteractionHand.MAIN_HAND);
                case "screen" -> out.addAll(drawScreen());
                case "click" -> click(rest);
                case "hud" -> out.addAll(drawHud());
                default -> {
                    if (!line.startsWith("/")) throw new CommandSyntaxException("Unknown input '" + words[0]
                            + "': type a /command, or key, use, useon, attack, interact, tick, screen, click, hud");
                    commands.m_230957_(source(), line.trim());
                }
            }
        } catch (CommandSyntaxException e) {
            out.add("[error] " + e.getMessage());
        } catch (RuntimeException | Error e) {
            // The game would stop here; the console shows where, and goes on.
            String where = e.getStackTrace().length > 0 ? " at " + e.getStackTrace()[0] : "";
            out.add(("[crash] " + e).replaceAll("\\s*\\n\\s*", " ").trim() + where);
        }
        collect();
        return counted(out);
    }

    /** The lines in the order they first came, a repeated line once with its count. */
    private static List<String> counted(List<String> lines) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String line : lines) counts.merge(line, 1, Integer::sum);
        List<String> out = new ArrayList<>();
        counts.forEach((line, n) -> out.add(n == 1 ? line : line + "  (x" + n + ")"));
        return out;
    }

    /** Ticks of the server, then of the client; the server goes on under an open screen, as a world opened to LAN does. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer(() -> true);
            syncClient();
            client.m_91398_();
        }
    }

    /**
     * The client's player is where the server says, with the server's health, effects and items, as
     * the position, health, effect and inventory packets would have it; the menu buttons it clicked
     * reach the server's menu.
     */
    private void syncClient() {
        LocalPlayer local = client.f_91074_;
        Vec3 at = player.m_20182_();
        local.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), player.m_146909_());
        local.m_21153_(player.m_21223_());
        local.m_21221_().clear();
        player.m_21221_().forEach((effect, instance) -> local.m_21221_().put(effect, new MobEffectInstance(instance)));
        Inventory from = player.m_150109_();
        for (int i = 0; i < from.m_6643_(); i++) local.m_150109_().m_6836_(i, from.m_8020_(i).m_41777_());
        local.m_150109_().f_35977_ = from.f_35977_;
        for (int[] click : client.f_91072_.takeButtonClicks()) {
            if (player.f_36096_.f_38840_ == click[0]) player.f_36096_.m_6366_(player, click[1]);
        }
        mirrorEntities();
    }

    /**
     * The other entities of the player's level reach the client's level under their server ids, as
     * the spawn, move and remove packets would bring them: made from their data once, then moved.
     */
    private void mirrorEntities() {
        ClientLevel level = client.f_91073_;
        Set<Integer> present = new HashSet<>();
        for (Entity e : player.m_284548_().m_8583_()) {
            if (e == player) continue;
            present.add(e.m_19879_());
            Entity copy = level.m_6815_(e.m_19879_());
            if (copy == null || copy.m_6095_() != e.m_6095_()) {
                copy = e.m_6095_().m_20615_(level);
                if (copy == null) continue;
                copy.m_20258_(e.m_20240_(new CompoundTag()));
                level.m_104627_(e.m_19879_(), copy);
            }
            Vec3 at = e.m_20182_();
            copy.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, e.m_146908_(), e.m_146909_());
        }
        for (Entity e : level.m_8583_()) {
            if (e != client.f_91074_ && !present.contains(e.m_19879_())) level.removeEntity(e);
        }
    }

    /** Presses a key mapping (by its name, or the last part of it) for one client tick. */
    private void key(String name) throws CommandSyntaxException {
        KeyMapping found = KeyMapping.byName(name);
        if (found == null) {
            for (KeyMapping key : KeyMapping.all().values()) {
                if (key.m_90860_().endsWith("." + name)) found = key;
            }
        }
        if (found == null) throw new CommandSyntaxException("Unknown key mapping '" + name + "'; known: " + KeyMapping.all().keySet());
        found.press();
        tick(1);
        found.m_7249_(false);
    }

    /** The player as a command source: at its place, with an operator's permission. */
    private CommandSourceStack source() {
        return new CommandSourceStack(player::m_213846_, player.m_20182_(), player.m_284548_(), 4, server, player);
    }

    private static int count(String typed) throws CommandSyntaxException {
        try {
            return Integer.parseInt(typed.trim());
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Expected tick [n], found '" + typed + "'");
        }
    }

    private static BlockPos blockPos(String xyz) throws CommandSyntaxException {
        String[] p = xyz.trim().split("\\s+");
        try {
            return new BlockPos(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
        } catch (RuntimeException e) {
            throw new CommandSyntaxException("Expected useon <x y z>");
        }
    }

    /**
     * A right click with the main hand, as each side handles it (the client first, then the server
     * on its packet): the Forge event, then on a block the block's own use, then the item's.
     */
    private static void use(Player p, BlockPos on) {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        Level level = p.m_9236_();
        if (on != null) {
            BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(on), Direction.UP, on, false);
            if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, hand, on, Direction.UP))) return;
            if (level.m_8055_(on).m_60664_(level, p, hand, hit).m_19077_()) return;
            p.m_21120_(hand).m_41661_(new UseOnContext(p, hand, hit));
            return;
        }
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(p, hand))) return;
        ItemStack held = p.m_21120_(hand);
        ItemStack result = held.m_41682_(level, p, hand).m_19095_();
        if (result != held) p.m_21008_(hand, result);
    }

    private Entity target(String selector) throws CommandSyntaxException {
        return EntitySelector.parse(new com.mojang.brigadier.StringReader(selector)).m_121139_(source());
    }

    /** What the open screen draws, one recorded call a line. */
    public List<String> drawScreen() {
        Screen screen = client.f_91080_;
        if (player.m_21224_()) return List.of("[screen] the death screen: You died! (click Respawn)");
        if (screen == null) return List.of("[screen] none");
        GuiGraphics g = new GuiGraphics();
        screen.m_88315_(g, -1, -1, 0F);
        return listing("[screen] " + screen.getClass().getSimpleName(), g.drawn());
    }

    /** The drawn calls under a heading; a run of calls that differ only in place shows once, with its count. */
    private static List<String> listing(String heading, List<String> drawn) {
        List<String> lines = new ArrayList<>();
        lines.add(heading);
        String shape = null;
        int run = 0;
        for (String line : drawn) {
            String next = line.replaceAll("\\(-?\\d+,-?\\d+\\)", "(x,y)");
            if (next.equals(shape) && !line.startsWith("text ")) {
                run++;
                continue;
            }
            if (run > 0) lines.set(lines.size() - 1, lines.get(lines.size() - 1) + "  (and " + run + " more like it)");
            lines.add("  " + line);
            shape = next;
            run = 0;
        }
        if (run > 0) lines.set(lines.size() - 1, lines.get(lines.size() - 1) + "  (and " + run + " more like it)");
        return lines;
    }

    /** What the HUD overlays draw. */
    public List<String> drawHud() {
        GuiGraphics g = new GuiGraphics();
        GuiOverlayManager.render(new ForgeGui(client), g, 0F, client.m_91268_().m_85445_(), client.m_91268_().m_85446_());
        return listing("[hud]", g.drawn());
    }

    /** Clicks the open screen's widget with that text, or else the drawn text itself. */
    private void click(String text) throws CommandSyntaxException {
        if (player.m_21224_() && text.equalsIgnoreCase("respawn")) {
            respawn();
            return;
        }
        Screen screen = client.f_91080_;
        if (screen == null) throw new CommandSyntaxException("No screen is open");
        for (GuiEventListener child : screen.m_6702_()) {
            if (child instanceof AbstractWidget w && w.m_6035_().getString().equalsIgnoreCase(text)) {
                clickAt(screen, w.m_252754_() + w.m_5711_() / 2.0, w.m_252907_() + w.m_93694_() / 2.0);
                return;
            }
        }
        GuiGraphics g = new GuiGraphics();
        screen.m_88315_(g, -1, -1, 0F);
        String prefix = "text \"" + text.toLowerCase() + "\" (";
        for (String drawn : g.drawn()) {
            if (drawn.toLowerCase().startsWith(prefix)) {
                String[] xy = drawn.substring(prefix.length(), drawn.indexOf(')', prefix.length())).split(",");
                clickAt(screen, Integer.parseInt(xy[0]) + 2, Integer.parseInt(xy[1]) + 4);
                return;
            }
        }
        throw new CommandSyntaxException("No button '" + text + "' on " + screen.getClass().getSimpleName());
    }

    private void clickAt(Screen screen, double x, double y) {
        screen.m_6375_(x, y, 0);
        tick(1);
    }

    /** The death screen's Respawn button: the server puts a new player in the old one's place. */
    private void respawn() {
        player = server.m_6846_().respawn(player, false);
        SimpleChannel.connectClient(player);
        deathShown = false;
        out.add("[screen] closed");
        syncClient();
    }

    /** Gathers what reached the player: chat, packets, sounds, particles and a change of screen. */
    private void collect() {
        ServerGamePacketListenerImpl connection = player.f_8906_;
        for (ServerGamePacketListenerImpl.Message m : connection.drainMessages()) {
            out.add((m.actionBar() ? "[actionbar] " : "[chat] ") + m.text().getString());
        }
        connection.drainSent().forEach(p -> out.add("[packet] " + p));
        for (ServerLevel.PlayedSound s : player.m_284548_().drainSounds()) {
            out.add(String.format("[sound] %s at %.1f %.1f %.1f%s", s.sound().m_11660_(), s.x(), s.y(), s.z(),
                    s.except() == player ? " (played by the client itself)" : ""));
        }
        for (ServerLevel.SentParticles p : player.m_284548_().drainParticles()) {
            out.add(String.format("[particle] %s x%d at %.1f %.1f %.1f", ForgeRegistries.PARTICLE_TYPES.getKey(p.type().m_6012_()),
                    p.count(), p.x(), p.y(), p.z()));
        }
        client.f_91061_.started().forEach(p -> out.add("[client " + p + "]"));
        client.f_91061_.started().clear();
        client.m_91106_().played().forEach(s -> out.add("[client sound] " + s));
        client.m_91106_().played().clear();
        if (player.m_21224_() && !deathShown) {
            deathShown = true;
            out.add("[screen] opened the death screen: You died! (click Respawn)");
        }
        if (client.f_91080_ != lastScreen) {
            lastScreen = client.f_91080_;
            out.add("[screen] " + (lastScreen == null ? "closed" : "opened " + lastScreen.getClass().getSimpleName()));
        }
    }

}
