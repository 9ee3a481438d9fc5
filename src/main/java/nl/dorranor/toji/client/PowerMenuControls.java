/*
 * Opens the skill tree screen, and builds a chat notice with an aqua, clickable bracketed key
 * label that runs the /tojipowers command.
 */
package nl.dorranor.toji.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

public final class PowerMenuControls {
    public static void open() {
        Minecraft mc = Minecraft.m_91087_();
        // Both client fields must be non-null, otherwise nothing opens.
        if (mc.f_91074_ != null && mc.f_91073_ != null) mc.m_91152_(new SkillTreeScreen());
    }

    /**
     * The label text comes from ClientKeys.POWERS, wrapped in brackets.
     */
    public static Component notice() {
        return Component.m_237115_("message.tojisurvival.evolved").m_7220_(Component.m_237113_("[")
                .m_7220_(ClientKeys.POWERS.m_90863_()).m_130946_("]").m_130938_(style -> style.m_131140_(ChatFormatting.AQUA).m_131162_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tojipowers"))));
    }
}
