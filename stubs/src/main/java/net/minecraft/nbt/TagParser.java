// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.nbt;

/**
 * Reads the text form of a tag as commands take it: {key:value,...}, lists [a,b], arrays [B;1b,2b], [I;1,2], [L;1L,2L], strings bare or
 * quoted, numbers with their type letter (1b, 2s, 3L, 1.5f, 2.0d; a plain whole number is an int,
 * a plain decimal a double; true/false are bytes).
 */
public final class TagParser {
    private final String text;
    private int at;

    private TagParser(String text) {
        this.text = text;
    }

    /** The compound the whole text spells. */
    public static CompoundTag parseTag(String text) {
        TagParser p = new TagParser(text);
        Tag tag = p.value();
        p.skip();
        if (!(tag instanceof CompoundTag compound) || p.at != text.length()) throw p.error("Expected a compound tag");
        return compound;
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException(what + " at position " + at + ": " + text.substring(0, Math.min(at, text.length())) + "<--[HERE]");
    }

    private void skip() {
        while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
    }

    private void expect(char c) {
        skip();
        if (at >= text.length() || text.charAt(at) != c) throw error("Expected '" + c + "'");
        at++;
    }

    private boolean next(char c) {
        skip();
        if (at < text.length() && text.charAt(at) == c) {
            at++;
            return true;
        }
        return false;
    }

    private Tag value() {
        skip();
        if (next('{')) {
            CompoundTag tag = new CompoundTag();
            if (next('}')) return tag;
            do {
                String key = word();
                expect(':');
                tag.m_128365_(key, value());
            } while (next(','));
            expect('}');
            return tag;
        }
        if (next('[')) {
            if (at + 1 < text.length() && text.charAt(at + 1) == ';' && "BIL".indexOf(text.charAt(at)) >= 0) return array();
            ListTag list = new ListTag();
            if (next(']')) return list;
            do list.add(value()); while (next(','));
            expect(']');
            return list;
        }
        boolean quoted = at < text.length() && (text.charAt(at) == '"' || text.charAt(at) == '\'');
        String word = word();
        return quoted ? StringTag.m_129297_(word) : scalar(word);
    }

    /** The rest of an array after its '[': B;, I; or L; then whole numbers (each may carry its type letter). */
    private Tag array() {
        char type = text.charAt(at);
        at += 2;
        java.util.List<Long> values = new java.util.ArrayList<>();
        if (!next(']')) {
            do values.add(Long.parseLong(word().replaceAll("[bBlL]$", ""))); while (next(','));
            expect(']');
        }
        long[] longs = values.stream().mapToLong(Long::longValue).toArray();
        if (type == 'L') return ArrayTag.ofLongs(longs);
        if (type == 'I') return ArrayTag.ofInts(java.util.Arrays.stream(longs).mapToInt(v -> (int) v).toArray());
        byte[] bytes = new byte[longs.length];
        for (int i = 0; i < longs.length; i++) bytes[i] = (byte) longs[i];
        return ArrayTag.ofBytes(bytes);
    }

    private String word() {
        skip();
        if (at >= text.length()) throw error("Expected a value");
        char q = text.charAt(at);
        StringBuilder b = new StringBuilder();
        if (q == '"' || q == '\'') {
            at++;
            while (at < text.length() && text.charAt(at) != q) {
                if (text.charAt(at) == '\\' && at + 1 < text.length()) at++;
                b.append(text.charAt(at++));
            }
            expect(q);
            return b.toString();
        }
        while (at < text.length() && (Character.isLetterOrDigit(text.charAt(at)) || "_-.+".indexOf(text.charAt(at)) >= 0)) {
            b.append(text.charAt(at++));
        }
        if (b.isEmpty()) throw error("Expected a value");
        return b.toString();
    }

    private static Tag scalar(String s) {
        if (s.equals("true") || s.equals("false")) return NumericTag.ofByte((byte) (s.equals("true") ? 1 : 0));
        try {
            char type = Character.toLowerCase(s.charAt(s.length() - 1));
            String n = s.substring(0, s.length() - 1);
            switch (type) {
                case 'b': return NumericTag.ofByte(Byte.parseByte(n));
                case 's': return NumericTag.ofShort(Short.parseShort(n));
                case 'l': return NumericTag.ofLong(Long.parseLong(n));
                case 'f': return FloatTag.m_128566_(Float.parseFloat(n));
                case 'd': return NumericTag.ofDouble(Double.parseDouble(n));
                default:
                    return s.contains(".") ? NumericTag.ofDouble(Double.parseDouble(s)) : NumericTag.ofInt(Integer.parseInt(s));
            }
        } catch (NumberFormatException e) {
            return StringTag.m_129297_(s);
        }
    }
}
