// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** Records what is drawn, one line per call, in screen coordinates after the pose. */
public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<String> drawn = new ArrayList<>();

    public List<String> drawn() {
        return drawn;
    }

    public PoseStack m_280168_() {
        return pose;
    }

    private String at(int x, int y) {
        Vector3f p = new Matrix4f(pose.m_85850_().m_252922_()).transformPosition(new Vector3f(x, y, 0));
        return "(" + Math.round(p.x()) + "," + Math.round(p.y()) + ")";
    }

    private static String color(int argb) {
        return String.format(Locale.ROOT, "#%08X", argb);
    }

    private void record(String line) {
        drawn.add(scissors.isEmpty() ? line : line + " clip" + Arrays.toString(scissors.peek()));
    }

    /**
     * Pushes the rectangle as given, while the real GuiGraphics first intersects it with the
     * enclosing scissor, so in this stub a nested clip records its own bounds rather than the
     * narrower overlap.
     */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        scissors.push(new int[] {x1, y1, x2, y2});
    }

    /**
     * Popping with no scissor pushed throws NoSuchElementException in this stub, unlike the real
     * class, which throws IllegalStateException.
     */
    public void m_280618_() {
        scissors.pop();
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        record("fill " + at(x1, y1) + "-" + at(x2, y2) + " " + color(color));
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        m_280509_(x1, y1, x2, y2, color);
    }

    public void m_280024_(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
        record("gradient " + at(x1, y1) + "-" + at(x2, y2) + " " + color(colorTop) + ">" + color(colorBottom));
    }

    /** Text colours with no alpha set draw opaque. */
    private int text(Font font, String text, int x, int y, int color, boolean shadow) {
        if ((color & 0xFC000000) == 0) {
            color |= 0xFF000000;
        }
        record("text \"" + text + "\" " + at(x, y) + " " + color(color) + (shadow ? " shadow" : ""));
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        return text(font, text, x, y, color, shadow);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return text(font, Font.plain(text), x, y, color, shadow);
    }

    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return text(font, Font.plain(text), x, y, color, true);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return text(font, Font.plain(text), x, y, color, shadow);
    }

    public int m_280364_(Font font, FormattedCharSequence text, int x, int y, int color) {
        return text(font, Font.plain(text), x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return m_280649_(font, text, x, y, color, shadow);
    }

    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        text(font, text, centerX - font.m_92895_(text) / 2, y, color, true);
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        m_280137_(font, Font.plain(text), centerX, y, color);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        m_280653_(font, text, centerX, y, color);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        m_280137_(font, text, centerX, y, color);
    }

    public void m_280554_(Font font, FormattedText text, int x, int y, int width, int color) {
        for (String line : font.m_92865_().lines(Font.plain(text), width)) {
            text(font, line, x, y, color, false);
            y += font.f_92710_;
        }
    }

    public void m_280557_(Font font, Component text, int mouseX, int mouseY) {
        record("tooltip \"" + Font.plain(text) + "\" " + at(mouseX, mouseY));
    }

    public void m_280153_(Font font, ItemStack stack, int mouseX, int mouseY) {
        record("tooltip item " + stack + " " + at(mouseX, mouseY));
    }

    public void m_280480_(ItemStack stack, int x, int y) {
        record("item " + stack + " " + at(x, y));
    }

    /** An entity drawn in the GUI at the current pose. */
    public void recordEntity(Object entity) {
        record("entity " + entity + " " + at(0, 0));
    }

    public void m_280370_(Font font, ItemStack stack, int x, int y) {
        record("item decorations " + stack + " " + at(x, y));
    }

    private void texture(String id, int x, int y, int w, int h, float u, float v) {
        record("texture " + id + " " + at(x, y) + " " + w + "x" + h + " uv(" + (int) u + "," + (int) v + ")");
    }

    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int w, int h) {
        texture(String.valueOf(texture), x, y, w, h, u, v);
    }

    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int w, int h, int texW, int texH) {
        texture(String.valueOf(texture), x, y, w, h, u, v);
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int w, int h, int texW, int texH) {
        m_280163_(texture, x, y, u, v, w, h, texW, texH);
    }

    /**
     * The region and texture sizes are ignored, so a scaled draw records the same line as an
     * unscaled one, whereas the real class uses them to scale the UVs.
     */
    public void m_280411_(ResourceLocation texture, int x, int y, int w, int h, float u, float v, int regionW, int regionH,
            int texW, int texH) {
        texture(String.valueOf(texture), x, y, w, h, u, v);
    }

    public void m_280159_(int x, int y, int z, int w, int h, TextureAtlasSprite sprite) {
        texture(String.valueOf(sprite), x, y, w, h, 0, 0);
    }
}
