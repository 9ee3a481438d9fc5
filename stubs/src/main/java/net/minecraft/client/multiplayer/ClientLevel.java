// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** The client's copy of a level: the entities it has been told about, under the server's ids. */
public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    /** The game time the server's time packet brings. */
    public void setGameTime(long time) {
        this.gameTime = time;
    }

    /** Adds an entity the server announced, under the server's id. */
    public void m_104627_(int id, Entity entity) {
        entity.m_20234_(id);
        m_7967_(entity);
    }

    public Iterable<Entity> m_104735_() {
        return m_8583_();
    }

    /**
     * The blocks it shows are those of its player's level on the server, as the server sends them
     * (chunk and block-update packets).
     */
    @Override
    public net.minecraft.world.level.block.state.BlockState m_8055_(net.minecraft.core.BlockPos pos) {
        Player me = Minecraft.m_91087_().f_91074_;
        net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        net.minecraft.server.level.ServerPlayer mine = me == null || server == null ? null : server.m_6846_().m_11259_(me.m_20148_());
        return mine != null ? mine.m_284548_().m_8055_(pos) : super.m_8055_(pos);
    }

    /** Particles added on the client go to the client's particle engine. */
    @Override
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        Minecraft.m_91087_().f_91061_.m_107370_(particle, x, y, z, dx, dy, dz);
    }

    /** A sound played on the client is heard unless it was aimed past the local player. */
    @Override
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch) {
        Minecraft mc = Minecraft.m_91087_();
        if (except == null || except == mc.f_91074_) {
            mc.m_91106_().m_120367_(new SimpleSoundInstance(sound, volume, pitch, x, y, z));
        }
    }

    /** How bright the day is at this moment: 1 at noon, 0 through the night. */
    private float daylight(float partialTick) {
        double day = ((m_46468_() % 24000L) + partialTick) / 24000.0;
        return (float) Math.max(0.0, Math.min(1.0, Math.cos((day - 0.25) * Math.PI * 2.0) * 2.0 + 0.5));
    }

    public Vec3 getSkyColor(Vec3 position, float partialTick) {
        float light = daylight(partialTick);
        return new Vec3(0.47 * light, 0.65 * light, 1.0 * light);
    }

    /** The overworld's pale blue fog, darkening with the daylight. */
    public Vec3 getFogColor(float partialTick) {
        float light = daylight(partialTick);
        return new Vec3(0.75 * light, 0.85 * light, 1.0 * light);
    }

    public Vec3 getCloudColor(float partialTick) {
        float light = daylight(partialTick) * 0.9f + 0.1f;
        return new Vec3(light, light, light * 0.85 + 0.15);
    }

    @Override
    public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : m_8583_()) {
            if (entity instanceof AbstractClientPlayer player) {
                players.add(player);
            }
        }
        return players;
    }
}
