/*
 * Grants the f_19621_ effect to server players according to how many lucky horseshoe blocks sit in
 * a box around them. At the END phase, once every 40 ticks per player (when the counter leaves
 * remainder 7), tick calls luck. luck counts blocks through horseshoes and applies a LUCK_TICKS
 * effect whose amplifier is the count minus one.
 */
package nl.dorranor.toji.village;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;

/** Luck granted by lucky horseshoe blocks in the player's immediate area. */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class CottageBlocks {
    public static final int LUCK_RADIUS = 6;
    public static final int LUCK_HEIGHT = 3;
    public static final int LUCK_TICKS = 100;
    public static final int MAX_LUCK = 3;

    public static int horseshoes(Level level, BlockPos at) {
        int count = 0;
        // The box spans 13 by 7 by 13 blocks centred on the position, and the count stops at
        // MAX_LUCK, which keeps the amplifier between 0 and 2.
        for (BlockPos pos : BlockPos.m_121940_(at.m_7918_(-LUCK_RADIUS, -LUCK_HEIGHT, -LUCK_RADIUS),
                at.m_7918_(LUCK_RADIUS, LUCK_HEIGHT, LUCK_RADIUS))) {
            if (level.m_8055_(pos).m_60713_(TojiContent.LUCKY_HORSESHOE.get()) && ++count >= MAX_LUCK) break;
        }
        return count;
    }

    public static void luck(ServerPlayer player) {
        int count = horseshoes(player.m_9236_(), player.m_20183_());
        // One horseshoe gives amplifier 0, and three or more give 2. With none, nothing is applied
        // and any running effect runs out.
        if (count > 0) player.m_7292_(new MobEffectInstance(MobEffects.f_19621_,
                LUCK_TICKS, count - 1, true, false, true));
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Because the effect lasts 100 ticks and is reapplied every 40, coverage stays continuous.
        // Players for which m_5833_ is true are skipped.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player
                && player.f_19797_ % 40 == 7 && !player.m_5833_()) luck(player);
    }

    private CottageBlocks() {}
}
