// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/** Chat text: contents (literal or translated), a style, and sibling components after it. */
public interface Component extends FormattedText {
    /** getStyle */
    Style m_7383_();

    /** getContents */
    ComponentContents m_214077_();

    /** getSiblings */
    List<Component> m_7360_();

    @Override
    default String getString() {
        StringBuilder b = new StringBuilder(m_214077_().text());
        for (Component c : m_7360_()) b.append(c.getString());
        return b.toString();
    }

    /** copy: the same contents, style and siblings in a new mutable component */
    default MutableComponent m_6881_() {
        MutableComponent m = new MutableComponent(m_214077_());
        m.m_6270_(m_7383_());
        for (Component c : m_7360_()) m.m_7220_(c);
        return m;
    }

    default MutableComponent copy() {
        return m_6881_();
    }

    /** getVisualOrderText: each code point with its effective style */
    default FormattedCharSequence m_7532_() {
        Component self = this;
        // Code points come out in logical order, with no right-to-left reordering, where the game
        // passes the text through its language's visual ordering first.
        return sink -> visit(self, Style.EMPTY, sink, new int[1]);
    }

    private static boolean visit(Component c, Style parent, net.minecraft.util.FormattedCharSink sink, int[] index) {
        Style style = c.m_7383_().m_131146_(parent);
        String text = c.m_214077_().text();
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (!sink.m_6411_(index[0]++, style, cp)) return false;
            i += Character.charCount(cp);
        }
        for (Component s : c.m_7360_()) if (!visit(s, style, sink, index)) return false;
        return true;
    }

    /** literal */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(new LiteralContents(text));
    }

    static MutableComponent literal(String text) {
        return m_237113_(text);
    }

    /** translatable */
    static MutableComponent m_237115_(String key) {
        return m_237110_(key);
    }

    static MutableComponent translatable(String key) {
        return m_237115_(key);
    }

    /** translatable with arguments */
    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }

    static MutableComponent translatable(String key, Object... args) {
        return m_237110_(key, args);
    }

    /** empty */
    static MutableComponent m_237119_() {
        return new MutableComponent(ComponentContents.EMPTY);
    }

    static MutableComponent empty() {
        return m_237119_();
    }

    /** Components to and from their JSON text. */
    class Serializer {
        private Serializer() {
        }

        /** toJson */
        public static String m_130703_(Component c) {
            return toJsonTree(c).toString();
        }

        /** fromJson, or null for null input */
        public static MutableComponent m_130701_(String json) {
            if (json == null) return null;
            return fromJsonTree(JsonParser.parseString(json));
        }

        public static JsonElement toJsonTree(Component c) {
            JsonObject o = new JsonObject();
            ComponentContents contents = c.m_214077_();
            if (contents instanceof TranslatableContents t) {
                o.addProperty("translate", t.m_237508_());
                if (t.m_237523_().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : t.m_237523_())
                        with.add(arg instanceof Component ac ? toJsonTree(ac) : new com.google.gson.JsonPrimitive(String.valueOf(arg)));
                    o.add("with", with);
                }
            } else {
                o.addProperty("text", contents.text());
            }
            Style s = c.m_7383_();
            if (s.colorValue() != null) o.addProperty("color", colorName(s.colorValue()));
            if (s.rawBold() != null) o.addProperty("bold", s.rawBold());
            if (s.rawItalic() != null) o.addProperty("italic", s.rawItalic());
            if (s.rawUnderlined() != null) o.addProperty("underlined", s.rawUnderlined());
            if (s.m_131192_() != null) o.addProperty("font", s.m_131192_().toString());
            if (s.m_131182_() != null) {
                JsonObject e = new JsonObject();
                e.addProperty("action", s.m_131182_().m_130622_().m_130649_());
                e.addProperty("value", s.m_131182_().m_130623_());
                o.add("clickEvent", e);
            }
            if (s.m_131186_() != null) {
                Component shown = s.m_131186_().m_130823_(HoverEvent.Action.f_130831_);
                if (shown != null) {
                    JsonObject e = new JsonObject();
                    e.addProperty("action", HoverEvent.Action.f_130831_.m_130857_());
                    e.add("contents", toJsonTree(shown));
                    o.add("hoverEvent", e);
                }
            }
            if (!c.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sib : c.m_7360_()) extra.add(toJsonTree(sib));
                o.add("extra", extra);
            }
            return o;
        }

        private static String colorName(int rgb) {
            for (ChatFormatting f : ChatFormatting.values())
                if (f.m_126665_() != null && f.m_126665_() == rgb) return f.m_126666_();
            return String.format("#%06X", rgb);
        }

        public static MutableComponent fromJsonTree(JsonElement json) {
            if (json.isJsonPrimitive()) return m_237113_(json.getAsString());
            if (json.isJsonArray()) {
                MutableComponent all = null;
                for (JsonElement e : json.getAsJsonArray()) {
                    MutableComponent part = fromJsonTree(e);
                    if (all == null) all = part;
                    else all.m_7220_(part);
                }
                // An empty array gives an empty component here, where the game's parser throws a
                // JsonParseException.
                return all == null ? m_237119_() : all;
            }
            JsonObject o = json.getAsJsonObject();
            MutableComponent c;
            if (o.has("translate")) {
                Object[] args = new Object[0];
                if (o.has("with")) {
                    JsonArray with = o.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) args[i] = fromJsonTree(with.get(i));
                }
                c = m_237110_(o.get("translate").getAsString(), args);
            } else {
                // An object with neither translate nor text becomes empty literal text here, where
                // the game reads score, selector, keybind and nbt objects and otherwise throws.
                c = m_237113_(o.has("text") ? o.get("text").getAsString() : "");
            }
            Style s = Style.EMPTY;
            if (o.has("color")) {
                String color = o.get("color").getAsString();
                ChatFormatting f = ChatFormatting.m_126657_(color);
                s = f != null ? s.m_131140_(f) : s.m_178520_(Integer.parseInt(color.substring(1), 16));
            }
            if (o.has("bold")) s = s.m_131136_(o.get("bold").getAsBoolean());
            if (o.has("italic")) s = s.m_131155_(o.get("italic").getAsBoolean());
            if (o.has("underlined")) s = s.m_131162_(o.get("underlined").getAsBoolean());
            if (o.has("font")) s = s.m_131150_(new ResourceLocation(o.get("font").getAsString()));
            if (o.has("clickEvent")) {
                JsonObject e = o.getAsJsonObject("clickEvent");
                // An unknown action name makes valueOf throw IllegalArgumentException here, where
                // the game just leaves the click event out.
                ClickEvent.Action a = ClickEvent.Action.valueOf(e.get("action").getAsString().toUpperCase(java.util.Locale.ROOT));
                s = s.m_131142_(new ClickEvent(a, e.get("value").getAsString()));
            }
            if (o.has("hoverEvent")) {
                JsonObject e = o.getAsJsonObject("hoverEvent");
                // The hover action field is never read: any contents become a show_text hover,
                // where the game picks the hover kind by its action name.
                if (e.has("contents")) s = s.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, fromJsonTree(e.get("contents"))));
            }
            c.m_6270_(s);
            if (o.has("extra")) for (JsonElement e : o.getAsJsonArray("extra")) c.m_7220_(fromJsonTree(e));
            return c;
        }
    }
}
