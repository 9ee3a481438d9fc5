// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.KeyConflictContext;

/** A named key binding: held state plus a count of clicks not consumed yet. */
public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final String category;
    private final InputConstants.Key key;
    private final KeyConflictContext context;
    private boolean down;
    private int clicks;

    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int code, String category) {
        this.name = name;
        this.context = context;
        this.key = type.m_84895_(code);
        this.category = category;
        ALL.put(name, this);
    }

    public KeyMapping(String name, InputConstants.Type type, int code, String category) {
        this(name, null, type, code, category);
    }

    public static KeyMapping byName(String name) {
        return ALL.get(name);
    }

    public static Map<String, KeyMapping> all() {
        return ALL;
    }

    public String m_90860_() {
        return name;
    }

    public KeyConflictContext getKeyConflictContext() {
        return context;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    /** The bound key's name as shown to the player: the letter or digit itself, else a short name. */
    public Component m_90863_() {
        int code = key.m_84873_();
        String name;
        if (key.m_84868_() == InputConstants.Type.MOUSE) {
            name = "Button " + (code + 1);
        } else if (code == GLFW.GLFW_KEY_SPACE) {
            name = "Space";
        } else if (code > 32 && code < 97) {
            name = String.valueOf((char) code);
        } else {
            name = "Key " + code;
        }
        return Component.m_237113_(name);
    }

    /** A press: held down (the key too) and one click counted. */
    public void press() {
        m_7249_(true);
        clicks++;
    }

    /** Holds or lets go of the mapping and of its key on the keyboard. */
    public void m_7249_(boolean down) {
        this.down = down;
        if (key.m_84868_() != InputConstants.Type.MOUSE) {
            if (down) {
                InputConstants.DOWN.add(key.m_84873_());
            } else {
                InputConstants.DOWN.remove(key.m_84873_());
            }
        }
    }

    public boolean m_90857_() {
        return down;
    }

    public boolean m_90859_() {
        if (clicks == 0) {
            return false;
        }
        clicks--;
        return true;
    }
}
