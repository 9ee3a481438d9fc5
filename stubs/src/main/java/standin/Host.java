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
import java.util.function.BiConsumer;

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
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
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
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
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
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.network.NetworkHooks;
import org.lwjgl.glfw.GLFW;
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
    /** The game's own key mappings, bound before any mod registered its own. */
    private final Set<KeyMapping> gameKeys;
    public final MinecraftServer server;
    public final ServerLevel overworld;
    /** The player on the server (a new one after a respawn). */
    public ServerPlayer player;
    /** What reached the player while it logged in. */
    public final List<String> loginOutput;
    private final Commands commands = new Commands();
    /** The client's own commands (Forge's client command handler): tried before a line goes to the server. */
    private final Commands clientCommands = new Commands();
    private final List<String> out = new ArrayList<>();
    /** Players who joined after the first ({@code join <name>}). */
    private final List<ServerPlayer> joined = new ArrayList<>();
    private Screen lastScreen;
    private boolean deathShown;

    /** Boots once per process, on a new world in a fresh folder; later calls give the same host. */
    public static synchronized Host boot() {
        return boot(null, null, null);
    }

    /**
     * Boots once per process on the world in that folder: reopened when it holds a saved world
     * (level.dat), else made new there (a null folder is a fresh one), flat over that biome (an id
     * the host knows, such as minecraft:jungle; null for plains), with the layers of a superflat
     * preset from the bottom up (such as minecraft:bedrock,60*minecraft:stone,minecraft:grass_block;
     * null for the plain ground: stone, two dirt, grass). A reopened world keeps the biome and
     * layers it was made with. Later calls give the same host.
     */
    public static synchronized Host boot(Path world, String biome, String layers) {
        if (instance == null) {
            try {
                instance = new Host(world != null ? world : Files.createTempDirectory("toji-world"), biome, layers);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return instance;
    }

    private Host(Path worldDir, String biome, String flatLayers) {
        ClassLoader loader = Host.class.getClassLoader();
        if (MixinAgent.active()) MixinAgent.audit();
        else System.err.println("[host] the mod's mixins are not applied: start the JVM with -javaagent on the stand-in agent jar");
        SimpleChannel.monitor = line -> out.add("[packet] " + line);
        client = new Minecraft();
        // The game's own content goes into its registries before any mod loads.
        MobEffects.bootstrap(ForgeRegistries.MOB_EFFECTS::register);
        EntityType.bootstrap(ForgeRegistries.ENTITY_TYPES::register);
        ModLoader.loadMods(loader);
        ModLoader.fireRegistryEvents();
        ClassPathResourceManager data = new ClassPathResourceManager("data", loader);
        DataPack.load(data);
        EntityAttributeCreationEvent attributes = new EntityAttributeCreationEvent();
        ModLoader.postModEvent(attributes);
        attributes.getAttributes().forEach(DefaultAttributes::put);
        SpawnPlacementRegisterEvent placements = new SpawnPlacementRegisterEvent();
        ModLoader.postModEvent(placements);
        net.minecraft.world.entity.SpawnPlacements.register(placements.getEntries());
        ModLoader.postModEvent(new FMLCommonSetupEvent());
        // The client's half of the start: keys, renderers, particles, its resources, overlays, then its setup.
        gameKeys = Set.of(client.f_91066_.f_92059_);
        ModLoader.postModEvent(new RegisterKeyMappingsEvent(new ArrayList<>()));
        Map<net.minecraft.client.model.geom.ModelLayerLocation, java.util.function.Supplier<net.minecraft.client.model.geom.builders.LayerDefinition>> layers = new LinkedHashMap<>();
        ModLoader.postModEvent(new EntityRenderersEvent.RegisterLayerDefinitions(layers));
        layers.forEach(client.m_167973_()::register);
        Map<EntityType<?>, net.minecraft.client.renderer.entity.EntityRendererProvider<?>> renderers = new LinkedHashMap<>();
        ModLoader.postModEvent(new EntityRenderersEvent.RegisterRenderers(renderers));
        ModLoader.postModEvent(new RegisterParticleProvidersEvent(new LinkedHashMap<>()));
        List<PreparableReloadListener> reloadListeners = new ArrayList<>();
        ModLoader.postModEvent(new RegisterClientReloadListenersEvent(reloadListeners));
        reloadListeners.forEach(listener -> listener.reloadFrom(client.m_91098_()));
        client.getEntityRenderDispatcher().build(renderers, client.getItemRenderer(), client.m_167973_());
        GuiOverlayManager.init();
        ModLoader.postModEvent(new FMLClientSetupEvent());
        // The integrated server: world data, the overworld, commands, then the start events.
        LevelStorageSource.LevelStorageAccess storage = new LevelStorageSource.LevelStorageAccess(worldDir);
        PrimaryLevelData levelData = new PrimaryLevelData(new GameRules(), new WorldOptions(SEED));
        // The game's own entries are all in its registries (as its bootstrap has them) before a snapshot is read or written.
        for (Class<?> content : List.of(net.minecraft.world.level.block.Blocks.class, net.minecraft.world.item.Items.class,
                net.minecraft.world.level.material.Fluids.class, net.minecraft.world.item.enchantment.Enchantments.class,
                net.minecraft.core.particles.ParticleTypes.class, net.minecraft.sounds.SoundEvents.class)) {
            try {
                Class.forName(content.getName(), true, content.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // A saved world: its time and weather, then Forge's registry snapshot, whose missing ids
        // go to the MissingMappingsEvent listeners before any chunk or entity is read.
        CompoundTag saved = storage.getDataTag();
        if (saved != null) {
            levelData.read(saved.m_128469_("Data"));
            net.minecraft.util.Mth.seedUuids(levelData.getGameTime());
            out.add("[world] reopened " + worldDir + " (flat over " + levelData.biome() + (levelData.layers() != null ? ", layers " + levelData.layers() : "") + ")");
            for (String line : net.minecraftforge.registries.ForgeRegistry.loadSnapshot(saved.m_128469_("fml").m_128469_("Registries"))) {
                out.add("[world] " + line);
            }
        }
        server = new MinecraftServer(storage, levelData, new RegistryAccess(), data);
        ServerLifecycleHooks.handleServerAboutToStart(server, worldDir);
        // The overworld is flat ground over one biome: a new world's option, or the one its level.dat names.
        if (saved == null && biome != null) {
            levelData.biome(new net.minecraft.resources.ResourceLocation(biome).toString());
            out.add("[world] new, flat over " + levelData.biome());
        }
        if (saved == null && flatLayers != null) {
            levelData.layers(flatLayers);
            out.add("[world] new, layers " + flatLayers);
        }
        Registry<Biome> biomes = Registry.of(Registries.f_256952_);
        Holder<Biome> ground = biomes.m_203636_(ResourceKey.m_135785_(Registries.f_256952_, new net.minecraft.resources.ResourceLocation(levelData.biome())))
                .orElseThrow(() -> new IllegalArgumentException("Unknown biome " + levelData.biome() + "; known: " + new java.util.TreeSet<>(biomes.m_6566_())));
        List<net.minecraft.world.level.block.state.BlockState> column = new ArrayList<>();
        if (levelData.layers() != null) for (String layer : levelData.layers().split(",")) {
            String[] count = layer.trim().split("\\*", 2);
            net.minecraft.resources.ResourceLocation id = new net.minecraft.resources.ResourceLocation(count[count.length - 1]);
            if (!net.minecraftforge.registries.ForgeRegistries.BLOCKS.containsKey(id)) throw new IllegalArgumentException("Unknown block in the layers: " + id);
            for (int i = count.length == 2 ? Integer.parseInt(count[0]) : 1; i > 0; i--) column.add(net.minecraftforge.registries.ForgeRegistries.BLOCKS.getValue(id).m_49966_());
        }
        LevelStem flat = new LevelStem(null, column.isEmpty() ? new ChunkGenerator(new BiomeSource(ground))
                : new net.minecraft.world.level.levelgen.FlatLevelSource(new net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings(column, java.util.Optional.empty(), ground)));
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
        // The chunks read from disk are loaded (their event), and their entities come in after them.
        for (ServerLevel level : server.m_129785_()) level.addSavedEntities();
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
        // A menu the server opens reaches the client, which builds its own copy and opens the screen for it.
        NetworkHooks.client = open -> {
            LocalPlayer me = client.f_91074_;
            AbstractContainerMenu menu = open.type() instanceof IForgeMenuType<?> forge
                    ? (AbstractContainerMenu) forge.create(open.windowId(), me.m_150109_(), open.extraData())
                    : open.type().m_39985_(open.windowId(), me.m_150109_());
            me.f_36096_ = menu;
            MenuScreens.open(open.type(), menu, me.m_150109_(), open.title());
        };
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(local));
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands.m_82094_()));
        SimpleChannel.connectClient(player);
        server.m_6846_().placeNewPlayer(player);
        client.getConnection().connect(player.f_8906_);
        // The server sends the time after the login, so a reopened world's client clock starts at the server's.
        server.m_6846_().sendTime(player);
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
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        try {
            syncClient();
            switch (words[0]) {
                case "" -> { }
                case "tick" -> tick(rest.isEmpty() ? 1 : count(rest));
                case "key" -> key(rest);
                case "use" -> {
                    if (useKeyTaken()) break;
                    use(client.f_91074_, null);
                    use(player, null);
                }
                case "release" -> {
                    client.f_91074_.m_21253_();
                    player.m_21253_();
                }
                case "useon" -> {
                    BlockPos at = blockPos(rest);
                    if (useKeyTaken()) break;
                    use(client.f_91074_, at);
                    use(player, at);
                }
                case "attack" -> {
                    // The attack key's click comes first: a listener may cancel it.
                    if (MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(0, client.f_91066_.f_92096_,
                            InteractionHand.MAIN_HAND, true, false))) break;
                    onBothSides(rest, Player::m_5706_);
                }
                case "interact" -> onBothSides(rest, (p, target) -> p.m_36157_(target, InteractionHand.MAIN_HAND));
                case "escape" -> {
                    if (client.f_91080_ != null) client.f_91080_.m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0);
                    tick(1);
                }
                case "join" -> join(rest.trim());
                case "as" -> as(rest);
                case "screen" -> out.addAll(drawScreen());
                case "click" -> click(rest);
                case "hud" -> out.addAll(drawHud());
                case "frame" -> out.addAll(drawFrame());
                default -> {
                    if (!line.startsWith("/")) throw new CommandSyntaxException("Unknown input '" + words[0]
                            + "': type a /command, or key, use, release, useon, escape, join, as, attack, interact, tick, screen, click, hud, frame");
                    String name = line.trim().substring(1).split(" ", 2)[0];
                    if (clientCommands.m_82094_().getRoot().getChild(name) != null) {
                        // Output of a client command goes to the client's chat.
                        clientCommands.m_230957_(new CommandSourceStack(m -> out.add("[chat] " + chat(m)),
                                client.f_91074_.m_20182_(), null, 0, null, client.f_91074_), line.trim());
                    } else {
                        commands.m_230957_(source(), line.trim());
                    }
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
     * those packets would have it; the menu buttons it clicked reach the server's menu.
     */
    private void syncClient() {
        if (client.f_91073_.m_46472_() != player.m_9236_().m_46472_()) {
            // A change of dimension: the respawn packet gives the client a level of that dimension and a new player in it.
            ClientLevel level = new ClientLevel(player.m_9236_().m_46472_());
            LocalPlayer moved = new LocalPlayer(level);
            moved.m_20084_(player.m_20148_());
            level.m_104627_(player.m_19879_(), moved);
            client.setWorld(moved, level, client.m_91403_());
            // The server sends the player's abilities and the new level's time after a change of dimension.
            player.m_6885_();
            server.m_6846_().sendTime(player);
        }
        LocalPlayer local = client.f_91074_;
        Vec3 at = player.m_20182_();
        local.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), player.m_146909_());
        local.m_21153_(player.m_21223_());
        local.gameMode = player.f_8941_.m_9290_();
        local.m_21221_().clear();
        player.m_21221_().forEach((effect, instance) -> local.m_21221_().put(effect, new MobEffectInstance(instance)));
        Inventory from = player.m_150109_();
        if (local.f_36096_ == local.f_36095_ && player.f_36096_ != player.f_36095_) {
            // The client closed its menu: the server's copy is closed too, and its slots give back what they held.
            player.f_36096_.m_6877_(player);
            player.f_36096_ = player.f_36095_;
        }
        int carried = client.f_91072_.takeCarriedSlot();
        if (carried >= 0) from.f_35977_ = carried;
        for (int[] click : client.f_91072_.takeSlotClicks()) {
            if (player.f_36096_.f_38840_ == click[0]) player.f_36096_.clicked(click[1], click[2], ClickType.values()[click[3]], player);
        }
        for (int i = 0; i < from.m_6643_(); i++) local.m_150109_().m_6836_(i, from.m_8020_(i).m_41777_());
        local.m_150109_().f_35977_ = from.f_35977_;
        for (int[] click : client.f_91072_.takeButtonClicks()) {
            if (player.f_36096_.f_38840_ == click[0]) player.f_36096_.m_6366_(player, click[1]);
        }
        if (local.f_36096_ != local.f_36095_ && local.f_36096_.f_38840_ == player.f_36096_.f_38840_) local.f_36096_.copyFrom(player.f_36096_);
        mirrorEntities();
    }

    /**
     * The other entities of the player's level reach the client's level under their server ids, as
     * the spawn, move, entity data, health and remove packets would bring them: made from their data
     * once, then moved and given their changed entity data and their health.
     */
    private void mirrorEntities() {
        ClientLevel level = client.f_91073_;
        Set<Integer> present = new HashSet<>();
        for (Entity e : player.m_284548_().m_8583_()) {
            if (e == player || e.m_6095_() == null) continue;
            present.add(e.m_19879_());
            Entity copy = level.m_6815_(e.m_19879_());
            if (copy == null || copy.m_6095_() != e.m_6095_()) {
                // Another player comes by its add-player packet, as the client's own kind of player.
                copy = e instanceof Player other ? new net.minecraft.client.player.RemotePlayer(level, other.m_36316_()) : e.m_6095_().m_20615_(level);
                if (copy == null) continue;
                copy.m_20258_(e.m_20240_(new CompoundTag()));
                // One that will not be loaded from save data comes, as from its spawn packet, with no more than its place.
                if (copy.m_213877_()) copy = e.m_6095_().m_20615_(level);
                level.m_104627_(e.m_19879_(), copy);
            }
            Vec3 at = e.m_20182_();
            copy.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, e.m_146908_(), e.m_146909_());
            e.getEntityData().sendChanges(copy.getEntityData());
            if (copy instanceof LivingEntity living && e instanceof LivingEntity source) living.m_21153_(source.m_21223_());
        }
        for (Entity e : level.m_8583_()) {
            if (e != client.f_91074_ && !present.contains(e.m_19879_())) level.removeEntity(e);
        }
        // The client's player rides what the server's rides (the passengers packet).
        Entity vehicle = player.m_20202_() == null ? null : level.m_6815_(player.m_20202_().m_19879_());
        if (client.f_91074_.m_20202_() != vehicle) {
            client.f_91074_.m_8127_();
            if (vehicle != null) client.f_91074_.m_7998_(vehicle, true);
        }
    }

    /**
     * Presses key mappings (each by its name, or the last part of it; several held together are
     * joined by +) for one client tick, or holds them for n ("key name n"). The game's own keys
     * are read once a tick; a hold of one of the mod's keys keeps the game's pace of 50 ms a tick,
     * as the mod times such holds by the clock.
     */
    private void key(String typed) throws CommandSyntaxException {
        String[] parts = typed.trim().split("\\s+");
        int ticks = parts.length > 1 ? count(parts[1]) : 1;
        List<KeyMapping> held = new ArrayList<>();
        for (String name : parts[0].split("\\+")) {
            // Only a bound mapping (the game's own, or one a mod registered) can be pressed.
            KeyMapping found = null;
            for (KeyMapping key : client.f_91066_.f_92059_) {
                if (key.m_90860_().equals(name) || found == null && key.m_90860_().endsWith("." + name)) found = key;
            }
            if (found == null) throw new CommandSyntaxException("Unknown key mapping '" + name + "'; known: "
                    + java.util.Arrays.stream(client.f_91066_.f_92059_).map(KeyMapping::m_90860_).toList());
            held.add(found);
        }
        boolean paced = !gameKeys.containsAll(held);
        held.forEach(KeyMapping::press);
        for (int i = 0; i < ticks; i++) {
            if (i > 0 && paced) pace();
            tick(1);
        }
        held.forEach(key -> key.m_7249_(false));
    }

    private static void pace() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The player as a command source: at its place, with an operator's permission. */
    private CommandSourceStack source() {
        return source(player);
    }

    private CommandSourceStack source(ServerPlayer who) {
        return new CommandSourceStack(who::m_213846_, who.m_20182_(), who.m_284548_(), 4, server, who);
    }

    /** A second player joins the server (as a friend on the LAN would), a few blocks from the first. */
    private void join(String name) throws CommandSyntaxException {
        if (name.isEmpty() || server.m_6846_().m_11255_(name) != null) throw new CommandSyntaxException("Expected join <new player name>");
        ServerPlayer other = new ServerPlayer(server, overworld, new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name));
        other.m_7678_(player.m_20185_() + 3, player.m_20186_(), player.m_20189_(), 0F, 0F);
        server.m_6846_().placeNewPlayer(other);
        joined.add(other);
    }

    /** A line typed by a joined player: its commands (it has no client here). */
    private void as(String rest) throws CommandSyntaxException {
        String[] words = rest.trim().split("\\s+", 2);
        ServerPlayer other = server.m_6846_().m_11255_(words[0]);
        if (other == null || other == player || words.length < 2 || !words[1].startsWith("/")) throw new CommandSyntaxException("Expected as <joined player> /command");
        commands.m_230957_(source(other), words[1]);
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

    /** The use key's click on the client: when a listener cancels Forge's event, nothing more happens on either side. */
    private boolean useKeyTaken() {
        return MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1, client.f_91066_.f_92095_,
                InteractionHand.MAIN_HAND, false, true));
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

    /** The client acts on its copy of the target (when it has one), then the server on the target, as on the packet. */
    private void onBothSides(String selector, BiConsumer<Player, Entity> act) throws CommandSyntaxException {
        Entity target = EntitySelector.parse(new com.mojang.brigadier.StringReader(selector)).m_121139_(source());
        Entity seen = client.f_91073_.m_6815_(target.m_19879_());
        if (seen != null) act.accept(client.f_91074_, seen);
        act.accept(player, target);
    }

    /** What the open screen draws, one recorded call a line. */
    public List<String> drawScreen() {
        Screen screen = client.f_91080_;
        if (player.m_21224_()) return List.of("[screen] the death screen: You died! (click Respawn)");
        if (screen == null) return List.of("[screen] none");
        GuiGraphics g = new GuiGraphics();
        client.f_91063_.renderLevel(0F, 0L, new com.mojang.blaze3d.vertex.PoseStack()); // a frame: the world view, then the screen over it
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

    /** What a frame of the world view draws (without the screen or HUD over it). */
    public List<String> drawFrame() {
        client.f_91063_.renderLevel(0F, 0L, new com.mojang.blaze3d.vertex.PoseStack());
        List<String> lines = new ArrayList<>();
        lines.add("[frame]");
        client.f_91063_.lastFrame().forEach(line -> lines.add("  " + line));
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
            if (child instanceof AbstractWidget w && w.m_6035_().getString().trim().equalsIgnoreCase(text)) {
                clickAt(screen, w.m_252754_() + w.m_5711_() / 2.0, w.m_252907_() + w.m_93694_() / 2.0);
                return;
            }
        }
        // "offer 2" presses the button of the trading screen's second offer, which bears no text.
        for (GuiEventListener child : screen.m_6702_()) {
            if (child instanceof net.minecraft.client.gui.screens.inventory.MerchantScreen.TradeOfferButton b && text.equalsIgnoreCase("offer " + (b.index + 1))) {
                clickAt(screen, b.m_252754_() + b.m_5711_() / 2.0, b.m_252907_() + b.m_93694_() / 2.0);
                return;
            }
        }
        if (screen instanceof AbstractContainerScreen<?> menuScreen && clickSlot(menuScreen, text)) return;
        GuiGraphics g = new GuiGraphics();
        client.f_91063_.renderLevel(0F, 0L, new com.mojang.blaze3d.vertex.PoseStack()); // a frame: the world view, then the screen over it
        screen.m_88315_(g, -1, -1, 0F);
        // A label is matched as drawn, trimmed: one cut to its width may end in a space, which the typed line loses.
        java.util.regex.Pattern label = java.util.regex.Pattern.compile("text \"(.*)\" \\((-?\\d+),(-?\\d+)\\).*");
        for (String drawn : g.drawn()) {
            java.util.regex.Matcher m = label.matcher(drawn);
            if (m.matches() && m.group(1).trim().equalsIgnoreCase(text)) {
                clickAt(screen, Integer.parseInt(m.group(2)) + 2, Integer.parseInt(m.group(3)) + 4);
                return;
            }
        }
        throw new CommandSyntaxException("No button '" + text + "' on " + screen.getClass().getSimpleName());
    }

    /** Clicks the first slot of the open menu holding that item (`shift <item>` moves it across, as shift-click does). */
    private boolean clickSlot(AbstractContainerScreen<?> screen, String text) {
        boolean shift = text.toLowerCase().startsWith("shift ");
        String id = shift ? text.substring(6).trim() : text;
        for (Slot slot : client.f_91074_.f_36096_.f_38839_) {
            // "slot 2" names the menu's slot by its number, for stacks of the same item.
            boolean numbered = id.equals("slot " + slot.f_40219_);
            if (!numbered && (slot.m_7993_().m_41619_() || !id.equals(String.valueOf(ForgeRegistries.ITEMS.getKey(slot.m_7993_().m_41720_()))))) continue;
            if (shift) InputConstants.DOWN.add(GLFW.GLFW_KEY_LEFT_SHIFT);
            try {
                clickAt(screen, screen.getGuiLeft() + slot.f_40220_ + 8, screen.getGuiTop() + slot.f_40221_ + 8);
            } finally {
                InputConstants.DOWN.remove(GLFW.GLFW_KEY_LEFT_SHIFT);
            }
            return true;
        }
        return false;
    }

    private void clickAt(Screen screen, double x, double y) {
        net.minecraftforge.network.simple.SimpleChannel.clientInput(() -> screen.m_6375_(x, y, 0));
        tick(1);
    }

    /** The death screen's Respawn button: the server puts a new player in the old one's place. */
    private void respawn() {
        player = server.m_6846_().respawn(player, false);
        // The respawn packet gives the client a new player of its own, under the new entity id.
        LocalPlayer local = new LocalPlayer(client.f_91073_);
        local.m_20084_(player.m_20148_());
        client.f_91073_.removeEntity(client.f_91074_);
        client.f_91073_.m_104627_(player.m_19879_(), local);
        client.setWorld(local, client.f_91073_, client.m_91403_());
        SimpleChannel.connectClient(player);
        deathShown = false;
        out.add("[screen] closed");
        syncClient();
    }

    /** Chat as printed: its text, then what a click on a part of it runs or suggests, so that it can be typed. */
    private static String chat(net.minecraft.network.chat.Component text) {
        StringBuilder line = new StringBuilder(text.getString());
        clicks(text, null, line);
        return line.toString();
    }

    private static void clicks(net.minecraft.network.chat.Component part, net.minecraft.network.chat.ClickEvent outer, StringBuilder line) {
        net.minecraft.network.chat.ClickEvent click = part.m_7383_().m_131182_();
        if (click != null && !click.equals(outer) && click.m_130622_() != net.minecraft.network.chat.ClickEvent.Action.OPEN_URL
                && click.m_130622_() != net.minecraft.network.chat.ClickEvent.Action.COPY_TO_CLIPBOARD)
            line.append("  (click ").append(click.m_130622_() == net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND ? "runs" : "suggests")
                    .append(": ").append(click.m_130623_()).append(")");
        net.minecraft.network.chat.ClickEvent inner = click != null ? click : outer;
        if (part.m_214077_() instanceof net.minecraft.network.chat.contents.TranslatableContents t)
            for (Object arg : t.m_237523_()) if (arg instanceof net.minecraft.network.chat.Component c) clicks(c, inner, line);
        for (net.minecraft.network.chat.Component sibling : part.m_7360_()) clicks(sibling, inner, line);
    }

    /** Gathers what reached the player: chat, packets, sounds, particles and a change of screen. */
    private void collect() {
        for (ServerPlayer other : joined) {
            if (other.f_8906_ == null) continue;
            for (ServerGamePacketListenerImpl.Message m : other.f_8906_.drainMessages()) {
                out.add("[" + (m.actionBar() ? "actionbar" : "chat") + " of " + other.m_36316_().getName() + "] " + chat(m.text()));
            }
            other.f_8906_.drainSent();
        }
        ServerGamePacketListenerImpl connection = player.f_8906_;
        for (ServerGamePacketListenerImpl.Message m : connection.drainMessages()) {
            out.add((m.actionBar() ? "[actionbar] " : "[chat] ") + chat(m.text()));
        }
        // The time packet, which comes every second, is not shown.
        connection.drainSent().stream().filter(p -> !(p instanceof net.minecraft.network.protocol.game.ClientboundSetTimePacket))
                .forEach(p -> out.add("[packet] " + p));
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
