// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client;

import java.util.function.Function;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ClassPathResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/** The client: holds its player, level, open screen, options and the recording render parts. */
public class Minecraft {
    public static final ResourceLocation f_91055_ = new ResourceLocation("minecraft", "uniform");
    private static Minecraft instance;

    public LocalPlayer f_91074_;
    public LocalPlayer player;
    public ClientLevel f_91073_;
    public ClientLevel level;
    public Screen f_91080_;
    public Screen screen;
    public final Options f_91066_ = new Options();
    public final Options options = f_91066_;
    public final Font f_91062_ = new Font();
    public final Font font = f_91062_;
    public final GameRenderer f_91063_ = new GameRenderer();
    public final ParticleEngine f_91061_ = new ParticleEngine();
    public MultiPlayerGameMode f_91072_;
    public HitResult f_91077_;
    private final Window window = new Window(1L, 1708, 960);
    private final RenderTarget mainTarget = new RenderTarget(1708, 960);
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final TextureManager textureManager = new TextureManager();
    private final EntityModelSet modelSet = new EntityModelSet();
    private final net.minecraft.client.renderer.entity.ItemRenderer itemRenderer = new net.minecraft.client.renderer.entity.ItemRenderer();
    private final net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderDispatcher =
            new net.minecraft.client.renderer.entity.EntityRenderDispatcher(f_91063_.m_109153_());
    private final ResourceManager resourceManager =
            new ClassPathResourceManager("assets", Minecraft.class.getClassLoader());
    private ClientPacketListener connection;
    private Entity cameraEntity;
    private float partialTick;
    private boolean windowActive = true;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public static Minecraft getInstance() {
        return m_91087_();
    }

    /** Sets the client's player and level under both their names. */
    public void setWorld(LocalPlayer player, ClientLevel level, ClientPacketListener connection) {
        this.f_91074_ = player;
        this.player = player;
        this.f_91073_ = level;
        this.level = level;
        this.connection = connection;
        this.cameraEntity = player;
        this.f_91072_ = player == null ? null : new MultiPlayerGameMode();
    }

    /** The client's end of the connection, while it is in a world. */
    public ClientPacketListener getConnection() {
        return connection;
    }

    public void m_91152_(Screen next) {
        Screen old = f_91080_;
        if (old != null && old != next) {
            old.m_7861_();
        }
        f_91080_ = next;
        screen = next;
        if (next != null) {
            next.m_6575_(this, window.m_85445_(), window.m_85446_());
        }
    }

    public void setScreen(Screen next) {
        m_91152_(next);
    }

    /** The game pauses while a pausing screen is open (the server runs in this process). */
    public boolean m_91104_() {
        return f_91080_ != null && f_91080_.m_7043_();
    }

    public boolean isPaused() {
        return m_91104_();
    }

    public float m_91296_() {
        return partialTick;
    }

    public void setPartialTick(float partialTick) {
        this.partialTick = partialTick;
    }

    public Window m_91268_() {
        return window;
    }

    public Window getWindow() {
        return m_91268_();
    }

    public RenderTarget m_91385_() {
        return mainTarget;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public ResourceManager m_91098_() {
        return resourceManager;
    }

    /** The sprites of an atlas by id; each sprite spans its whole texture (no atlas is stitched). */
    public Function<ResourceLocation, TextureAtlasSprite> m_91258_(ResourceLocation atlas) {
        return id -> new TextureAtlasSprite(String.valueOf(id), 0f, 0f, 1f, 1f);
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public EntityModelSet m_167973_() {
        return modelSet;
    }

    public net.minecraft.client.renderer.entity.ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public net.minecraft.client.renderer.entity.EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public ClientPacketListener m_91403_() {
        return connection;
    }

    public Entity m_91288_() {
        return cameraEntity;
    }

    public boolean shouldEntityAppearGlowing(Entity entity) {
        return entity.m_142038_();
    }

    /**
     * One client tick, inside Forge's client tick events: the open screen ticks, what is under the
     * crosshair is picked, key presses are handled, the level's entities (the client's player among
     * them) tick, particles move.
     */
    public void m_91398_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91080_ != null) {
            f_91080_.m_86600_();
        }
        pick();
        handleKeybinds();
        if (f_91073_ != null && !m_91104_()) {
            f_91073_.tickTime();
            f_91073_.tickEntities();
        }
        f_91061_.m_107388_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /**
     * What is under the crosshair: the nearest entity within the 3 blocks a player's hand reaches,
     * else the block within 4.5 blocks (or a miss).
     */
    private void pick() {
        if (f_91074_ == null) return;
        Vec3 eyes = f_91074_.m_20299_(1F), look = f_91074_.m_20252_(1F);
        BlockHitResult block = f_91073_.m_45547_(new ClipContext(eyes, eyes.m_82549_(look.m_82490_(4.5)), ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, f_91074_));
        Vec3 reach = eyes.m_82549_(look.m_82490_(Math.min(3.0, block.m_82450_().m_82554_(eyes))));
        EntityHitResult entity = ProjectileUtil.m_37304_(f_91073_, f_91074_, eyes, reach,
                f_91074_.m_20191_().m_82369_(look.m_82490_(3.0)).m_82400_(1.0), e -> !e.m_5833_() && e.m_6087_());
        f_91077_ = entity != null ? entity : block;
    }

    private void handleKeybinds() {
        for (int i = 0; i < 9; i++) {
            while (f_91066_.f_92056_[i].m_90859_()) {
                if (f_91074_ != null) {
                    f_91074_.m_150109_().f_35977_ = i;
                    f_91072_.selectSlot(i);
                }
            }
        }
        while (f_91066_.keyTogglePerspective.m_90859_()) {
            // First person, then behind the player, then in front of it.
            CameraType[] types = CameraType.values();
            f_91066_.m_92157_(types[(f_91066_.m_92176_().ordinal() + 1) % types.length]);
        }
        while (f_91066_.keyDrop.m_90859_()) {
            if (f_91074_ != null && f_91080_ == null) connection.sendDrop(false);
        }
        while (f_91066_.f_92092_.m_90859_()) {
            if (f_91074_ != null && f_91080_ == null) {
                m_91152_(new InventoryScreen(f_91074_));
            }
        }
        while (f_91066_.f_92096_.m_90859_()) {
            // The attack key's click: Forge's event, then, unless a listener cancelled it, a hit on the entity under the crosshair.
            if (f_91074_ == null || f_91080_ != null || MinecraftForge.EVENT_BUS.post(
                    new InputEvent.InteractionKeyMappingTriggered(0, f_91066_.f_92096_, InteractionHand.MAIN_HAND, true, false))) continue;
            if (f_91077_ instanceof EntityHitResult hit) f_91072_.m_105223_(f_91074_, hit.m_82443_());
        }
    }

    public boolean m_91302_() {
        return windowActive;
    }
}
