// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.resources.language;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.IllegalFormatException;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Client translations: the shared language table that translatable text reads. When nothing has
 * filled it yet, the en_us files of the namespaces on the class path are read into it.
 */
public class I18n {
    private static final String[] NAMESPACES = {"minecraft", "tojisurvival"};

    private static Map<String, String> table() {
        Map<String, String> table = TranslatableContents.language();
        if (table.isEmpty()) {
            for (String namespace : NAMESPACES) {
                String path = "assets/" + namespace + "/lang/en_us.json";
                try (InputStream in = I18n.class.getClassLoader().getResourceAsStream(path)) {
                    if (in != null) {
                        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                                .getAsJsonObject();
                        json.entrySet().forEach(e -> table.put(e.getKey(), e.getValue().getAsString()));
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(path, e);
                }
            }
        }
        return table;
    }

    public static boolean m_118936_(String key) {
        return table().containsKey(key);
    }

    public static String m_118938_(String key, Object... args) {
        String format = table().getOrDefault(key, key);
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            return format;
        }
    }
}
