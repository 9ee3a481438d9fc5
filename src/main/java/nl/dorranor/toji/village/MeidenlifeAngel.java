/*
 * A named guild-clerk villager opens the Meidenlife quest for a player who uses it with the main
 * hand. On the client, it scatters glitter particles around itself each tick. A nested mod-bus
 * subscriber gives its entity type the same attribute set that GuildClerk defines.
 */
package nl.dorranor.toji.village;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.guild.GuildClerk;

import org.joml.Vector3f;

public final class MeidenlifeAngel extends GuildClerk {
    /**
     * Pink dust with size 0.9. It is built once and shared by every angel's particle calls.
     */
    private static final DustParticleOptions GLITTER =
            new DustParticleOptions(new Vector3f(1.0F, 0.6F, 0.85F), 0.9F);

    public MeidenlifeAngel(EntityType<? extends MeidenlifeAngel> type, Level level) {
        super(type, level);
        // The fixed display name is set in the constructor, so each new angel carries it from
        // creation.
        m_6593_(Component.m_237113_("Meidenlife"));
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Only the main-hand call opens the quest, so one click is not handled twice. The
        // ServerPlayer pattern keeps the call on the server and gives the quest code the
        // server-side player.
        if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer server) {
            MeidenlifeQuest.open(this, server, "");
        }
        // The result is chosen by the level's client flag, so both sides treat the click as
        // handled, whichever hand was used.
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Client-side glitter around the angel
        if (m_9236_().f_46443_ && f_19796_.m_188503_(3) == 0) {
            double angle = f_19796_.m_188500_() * Math.PI * 2.0;
            // The particle lands on a ring 0.6 to 2.0 blocks from the angel. Its height is 0.6 to
            // 3.2 above the angel's feet, with a small upward drift of 0.01.
            double radius = 0.6 + f_19796_.m_188500_() * 1.4;
            m_9236_().m_7106_(f_19796_.m_188503_(4) == 0
                            ? ParticleTypes.f_123810_ : GLITTER,
                    m_20185_() + Math.cos(angle) * radius,
                    m_20186_() + 0.6 + f_19796_.m_188500_() * 2.6,
                    m_20189_() + Math.sin(angle) * radius,
                    0.0, 0.01, 0.0);
        }
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_144243_;
    }

    @Override
    public int m_8100_() {
        return 160;
    }

    @Override
    public boolean m_6052_() {
        return true;
    }

    @Mod.EventBusSubscriber(modid = "tojisurvival", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class AngelAttributes {
        @SubscribeEvent
        public static void angelAttributes(EntityAttributeCreationEvent event) {
            // The angel reuses GuildClerk's attribute builder, so its stats follow any change made
            // there.
            event.put(TojiContent.MEIDENLIFE_ANGEL.get(), GuildClerk.attributes().m_22265_());
        }
    }
}
