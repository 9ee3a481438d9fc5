package nl.dorranor.toji.boss;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;

/**
 * Handles Sukuna's defeat.
 */
public final class SukunaRewards {
    /**
     * Logs where Sukuna was defeated, by what, and how many participants
     * took part.
     */
    static void defeated(SukunaBoss boss, List<UUID> participants, DamageSource source) {
        // Names the causing entity when there is one, otherwise falls back to the damage type's
        // message id.
        LogUtils.getLogger().info("Ryomen Sukuna defeated at {} by {} ({} participants)",
                boss.m_20183_(),
                source.m_7639_() == null ? source.m_19385_()
                        : source.m_7639_().m_7755_().getString(),
                participants.size());
    }

    private SukunaRewards() { }
}
