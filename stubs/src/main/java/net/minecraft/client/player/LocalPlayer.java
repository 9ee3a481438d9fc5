// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.level.GameType;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.common.MinecraftForge;

/** The client's own player, with its movement input. */
public class LocalPlayer extends AbstractClientPlayer {
    public Input f_108618_ = new Input();

    /** The game mode the server last sent this client (its game event packet). */
    public GameType gameMode = GameType.SURVIVAL;
    /** Ticks the jump key has been held while riding: the charge of the mount's jump. */
    private int ridingJumpTicks;
    /** Ticks left in which a second jump press toggles flying (for a player who may fly). */
    private int jumpTriggerTime;

    public LocalPlayer(ClientLevel level) {
        super(level);
    }

    @Override
    public boolean m_7500_() {
        return gameMode == GameType.CREATIVE;
    }

    /**
     * aiStep: the movement keys are read into the input (Forge's listeners may change it), which
     * goes to the server with the sprint, glide and mount-jump commands it gives; then the player moves.
     */
    @Override
    public void m_8107_() {
        Minecraft mc = Minecraft.m_91087_();
        boolean jumpWasDown = f_108618_.f_108572_;
        f_108618_.tick(mc.f_91066_);
        MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, f_108618_));
        Input in = f_108618_;
        // A player who may fly starts or stops flying on two jump presses in quick succession.
        boolean toggled = false;
        if (m_150110_().f_35936_ && in.f_108572_ && !jumpWasDown) {
            if (jumpTriggerTime == 0) jumpTriggerTime = 7;
            else {
                m_150110_().f_35935_ = !m_150110_().f_35935_;
                toggled = true;
                m_6885_();
                jumpTriggerTime = 0;
            }
        }
        // Sprinting starts on the sprint key while walking forward, and lasts while walking forward unsneaking.
        boolean sprint = in.f_108567_ > 0 && !in.f_108573_ && (m_20142_() || mc.f_91066_.keySprint.m_90857_());
        ClientPacketListener connection = mc.getConnection();
        if (connection != null) {
            connection.sendInput(in.f_108566_, in.f_108567_, in.f_108572_ && !m_20159_(), in.f_108573_);
            if (sprint != m_20142_()) connection.sendSprinting(sprint);
            if (m_20159_()) {
                // A mount's jump charges while the key is held (full after ten ticks) and goes on its release.
                if (in.f_108572_) ridingJumpTicks++;
                else if (ridingJumpTicks > 0) connection.sendRidingJump(Math.min(100, ridingJumpTicks * 10));
                if (!in.f_108572_) ridingJumpTicks = 0;
            } else if (in.f_108572_ && !jumpWasDown && !toggled && !m_150110_().f_35935_) {
                // A jump pressed in the air spreads the wings; the server sees whether it can.
                connection.sendStartFallFlying();
            }
        }
        m_6858_(sprint);
        f_20900_ = in.f_108566_;
        f_20902_ = in.f_108567_;
        m_6862_(in.f_108572_);
        m_20260_(in.f_108573_);
        super.m_8107_();
        if (jumpTriggerTime > 0) jumpTriggerTime--;
        // Flying ends on landing.
        if (m_20096_() && m_150110_().f_35935_) {
            m_150110_().f_35935_ = false;
            m_6885_();
        }
    }

    /** onUpdateAbilities: the client tells the server whether it flies. */
    @Override
    public void m_6885_() {
        super.m_6885_();
        ClientPacketListener connection = Minecraft.m_91087_().getConnection();
        if (connection != null) connection.sendPlayerAbilities(m_150110_().f_35935_);
    }
}
