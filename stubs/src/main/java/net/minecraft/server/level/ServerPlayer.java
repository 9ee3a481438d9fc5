// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/** A player on the server: its server, connection, game mode, advancements and respawn point. */
public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl f_8906_;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode f_8941_;
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private BlockPos respawnPosition;
    private final GameProfile profile;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level) {
        this(server, level, null);
    }

    /** A player with the given profile takes the profile's id. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level);
        this.f_8924_ = server;
        this.server = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
        this.profile = profile;
        if (profile != null && profile.getId() != null) m_20084_(profile.getId());
    }

    /** getGameProfile: the profile the player logged in with. */
    @Override
    public GameProfile m_36316_() {
        return profile != null ? profile : super.m_36316_();
    }

    /** closeContainer: the server closes the open menu, which gives back what its slots held, and tells the client. */
    @Override
    public void m_6915_() {
        if (f_8906_ != null) f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundContainerClosePacket(f_36096_.f_38840_));
        if (f_36096_ != f_36095_) f_36096_.m_6877_(this);
        super.m_6915_();
    }

    /** The player's data, with the dimension it is in (read back when it logs in again). */
    @Override
    public net.minecraft.nbt.CompoundTag m_20240_(net.minecraft.nbt.CompoundTag tag) {
        super.m_20240_(tag);
        if (m_9236_() != null) tag.m_128359_("Dimension", m_9236_().m_46472_().m_135782_().toString());
        tag.m_128405_("playerGameType", f_8941_.m_9290_().ordinal());
        return tag;
    }

    @Override
    public void m_20258_(net.minecraft.nbt.CompoundTag tag) {
        super.m_20258_(tag);
        if (tag.m_128441_("playerGameType")) f_8941_.changeGameModeForPlayer(GameType.values()[Math.floorMod(tag.m_128451_("playerGameType"), GameType.values().length)]);
    }

    /** onUpdateAbilities: the abilities go to the player's client. */
    @Override
    public void m_6885_() {
        super.m_6885_();
        if (f_8906_ != null) f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket(m_150110_()));
    }

    /** serverLevel */
    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    public ServerLevel serverLevel() {
        return m_284548_();
    }

    /** isCreative: from the player's game mode. */
    @Override
    public boolean m_7500_() {
        return f_8941_.m_9290_() == GameType.CREATIVE;
    }

    /** isSpectator: from the player's game mode. */
    @Override
    public boolean m_5833_() {
        return f_8941_.m_9290_() == GameType.SPECTATOR;
    }

    /** getAdvancements: kept by the player list, so they outlive a respawn. */
    public PlayerAdvancements m_8960_() {
        return f_8924_.m_6846_().getPlayerAdvancements(this);
    }

    /** getRespawnPosition: null when no respawn point is set. */
    public BlockPos m_8961_() {
        return respawnPosition;
    }

    /** getRespawnDimension */
    public ResourceKey<Level> m_8963_() {
        return respawnDimension;
    }

    public void setRespawnPosition(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean message) {
        this.respawnDimension = dimension;
        this.respawnPosition = pos;
    }

    /** hasDisconnected */
    public boolean m_9232_() {
        return disconnected;
    }

    public void disconnect() {
        this.disconnected = true;
    }

    /** Opens the provider's menu here and its screen on the client; gives the menu's id. */
    @Override
    public java.util.OptionalInt m_5893_(net.minecraft.world.MenuProvider provider) {
        net.minecraftforge.network.NetworkHooks.openScreen(this, provider);
        return f_36096_ == f_36095_ ? java.util.OptionalInt.empty() : java.util.OptionalInt.of(f_36096_.f_38840_);
    }

    /** sendSystemMessage: the message goes to the player's chat. */
    @Override
    public void m_213846_(Component message) {
        m_5661_(message, false);
    }

    public void sendSystemMessage(Component message) {
        m_213846_(message);
    }

    /** displayClientMessage: to the chat, or to the action bar above the hotbar. */
    @Override
    public void m_5661_(Component message, boolean actionBar) {
        if (f_8906_ != null) f_8906_.message(message, actionBar);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        m_5661_(message, actionBar);
    }

    /** teleportTo: moves the player, into another level if it is not the current one. */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = m_284548_();
        if (from != level) {
            from.removeEntity(this);
            level.addNewPlayer(this);
        }
        m_7678_(x, y, z, yRot, xRot);
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        m_8999_(level, x, y, z, yRot, xRot);
    }

    /** Takes over what a player keeps through death or a return from the End. */
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        this.respawnDimension = old.respawnDimension;
        this.respawnPosition = old.respawnPosition;
        getPersistentData().m_128365_(PERSISTED_NBT_TAG, old.getPersistentData().m_128469_(PERSISTED_NBT_TAG));
        if (keepEverything) {
            m_150109_().replaceWith(old.m_150109_());
            this.f_36078_ = old.f_36078_;
            this.f_36079_ = old.f_36079_;
            this.f_36080_ = old.f_36080_;
        }
    }
}
