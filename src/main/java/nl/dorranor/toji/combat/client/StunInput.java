/*
 * Two client-side Forge event handlers each ask CombatStun.active about the player at the moment
 * the event fires. One rewrites the movement Input after it is computed, and the other cancels
 * interaction key triggers. Neither handler keeps any state of its own.
 */
package nl.dorranor.toji.combat.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.combat.CombatStun;

/** Freezes client movement and interaction input while {@link CombatStun} is active. */
@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT)
public final class StunInput {

    @SubscribeEvent
    public static void movement(MovementInputUpdateEvent e) {
        // Returning early leaves input from unstunned players untouched.
        if (!CombatStun.active(e.getEntity())) return;
        Input i = e.getInput();
        // Both float fields are zeroed and all six boolean fields cleared, so nothing pressed this
        // update takes effect.
        i.f_108566_ = 0.0F;
        i.f_108567_ = 0.0F;
        i.f_108573_ = false;
        i.f_108572_ = false;
        i.f_108571_ = false;
        i.f_108570_ = false;
        i.f_108569_ = false;
        i.f_108568_ = false;
        e.getEntity().m_20256_(Vec3.f_82478_);
    }

    @SubscribeEvent
    public static void interact(InputEvent.InteractionKeyMappingTriggered e) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // The null check is needed because the LocalPlayer field on the Minecraft instance can be
        // null.
        if (p != null && CombatStun.active(p)) {
            e.setCanceled(true);
            // Cancelling blocks the action, and clearing the swing flag also suppresses the hand
            // swing.
            e.setSwingHand(false);
        }
    }
}
