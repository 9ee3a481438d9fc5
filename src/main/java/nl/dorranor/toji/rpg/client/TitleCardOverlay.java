/*
 * Draws one title card at a time over the game screen. show stores the card and a start time, and
 * each render call works out the card's age from the same clock. That age is turned into an
 * opacity and an entrance offset, which place a darkened band, two coloured rules, a letter-spaced
 * label, a scaled name, an optional epithet and an optional detail line. The two static fields are
 * the only shared state: a later show call replaces the card and restarts the timing, and render
 * clears the card once its age passes FADE_IN + HOLD + FADE_OUT.
 */
package nl.dorranor.toji.rpg.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.gui.overlay.ForgeGui;

import nl.dorranor.toji.rpg.RpgNetwork;

/**
 * Cinematic title card overlay: fades in, holds, and fades out a label, a
 * name, an optional epithet and a detail line.
 */
public final class TitleCardOverlay {

    /**
     * The three phases run back to back, so a card lasts 450 + 3600 + 900 = 4950 units of the
     * clock that show reads.
     */
    private static final long FADE_IN  = 450L;
    private static final long HOLD     = 3600L;
    private static final long FADE_OUT = 900L;

    /**
     * Card on screen, or null when there is none; show sets it and render resets it to null once
     * the sequence is over.
     */
    private static RpgNetwork.TitleCard current;
    private static long started;

    private TitleCardOverlay() {}

    /**
     * Calling this while a card is still showing restarts the fade-in from zero for the new card.
     */
    static void show(RpgNetwork.TitleCard card) {
        current = card;
        started = Util.m_137550_();
    }

    static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height) {
        RpgNetwork.TitleCard card = current;
        if (card == null) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_) return;
        long age = Util.m_137550_() - started;
        long total = FADE_IN + HOLD + FADE_OUT;
        // An age exactly equal to total is still drawn; the card is dropped on the first frame
        // after that.
        if (age > total) {
            current = null;
            return;
        }

        // Opacity rises from 0 to 1 over the fade-in, stays at 1 through the hold, then falls to 0
        // over the fade-out; for example, age 225 gives 0.5 and age 4500 gives 1 - 450/900 = 0.5.
        float s = age < FADE_IN
                ? (float) age / FADE_IN
                : age > FADE_IN + HOLD
                ? 1f - (float) (age - FADE_IN - HOLD) / FADE_OUT
                : 1f;
        // The clamp keeps s inside 0 to 1 even when age falls outside the expected range, for
        // example a negative age if the clock reading is earlier than started.
        s = Math.max(0f, Math.min(1f, s));
        // Nothing is drawn below 3% opacity, so argb's minimum alpha of 5 cannot leave a faint
        // card at the very start or end.
        if (s < 0.03f) return;
        // The entrance offset is 1 at show, falls to 0 by the end of the fade-in and stays 0
        // afterwards; squaring makes it drop fast at first, so age 225 gives 0.5 * 0.5 = 0.25.
        float ease = age < FADE_IN ? 1f - (float) age / FADE_IN : 0f;
        ease = ease * ease;

        // Style 1 gets violet accents; every other style value uses the red ink.
        boolean duel = card.style() == 1;
        int ink = duel ? 0x9B59D0 : 0xC23B22;
        int gilt = 0xE8C170;

        Font font = mc.f_91062_;
        int cx = width / 2;
        int top = height / 4;

        RenderSystem.enableBlend();

        // Band.
        int band = ((int) (s * 150f)) << 24;
        // Only the top byte is set, so the band is black with an alpha of at most 150; it spans
        // from 16 pixels above top to 52 below it.
        graphics.m_280509_(0, top - 16, width, top + 52, band);

        // Rules draw in.
        float w = Math.min(width * 0.38f, 180f);
        // The rules grow from a point at the centre to a half-width of w as ease reaches 0; w is
        // 38% of the screen width, capped at 180.
        int wv = (int) (w * (1f - ease));
        int rule = argb(s, ink);
        graphics.m_280509_(cx - wv, top - 16, cx + wv, top - 15, rule);
        graphics.m_280509_(cx - wv, top + 51, cx + wv, top + 52, rule);

        // The label.
        String label = spaced(card.label());
        graphics.m_280653_(font, Component.m_237113_(label).m_130940_(ChatFormatting.BOLD),
                cx, top - 10, argb(s, ink));

        // The name — big.
        String name = card.name();
        // The scale is 2.6 unless that would make the name wider than 80% of the screen; a
        // 100-pixel name on a 200-wide screen gets 160/100 = 1.6. Math.max keeps an empty name's
        // zero width from causing a division by zero.
        float scale = Math.min(2.6f, width * 0.8f / Math.max(1, font.m_92895_(name)));
        graphics.m_280168_().m_85836_();
        // The name slides in from up to 60 pixels left of centre as ease falls, and the epithet
        // below mirrors this from the right.
        graphics.m_280168_().m_252880_(cx - ease * 60f, top + 2, 0);
        graphics.m_280168_().m_85841_(scale, scale, 1f);
        graphics.m_280653_(font, Component.m_237113_(name).m_130940_(ChatFormatting.BOLD),
                0, 0, argb(s, 0xFFFFFF));
        graphics.m_280168_().m_85849_();

        // The line under it.
        String epithet = text(card.epithet());
        if (!epithet.isEmpty()) {
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(cx + ease * 60f, top + 28, 0);
            graphics.m_280168_().m_85841_(1.3f, 1.3f, 1f);
            graphics.m_280653_(font, Component.m_237113_("— " + epithet + " —").m_130940_(ChatFormatting.ITALIC),
                    0, 0, argb(s, gilt));
            graphics.m_280168_().m_85849_();
        }

        // The detail.
        if (!card.detail().isEmpty()) {
            // The detail is drawn untranslated and at 85% of the card's opacity, so it stays
            // dimmer than the lines above.
            graphics.m_280137_(font, card.detail(), cx, top + 41,
                    argb(s * 0.85f, 0xBBBBBB));
        }

        RenderSystem.disableBlend();
    }

    /**
     * Returns the translated text when value is a known translation key, otherwise value itself,
     * and an empty string for null.
     */
    private static String text(String value) {
        if (value == null) return "";
        return I18n.m_118936_(value) ? I18n.m_118938_(value) : value;
    }

    /**
     * Puts one space between each pair of characters, so "DUEL" becomes "D U E L"; an empty label
     * stays empty.
     */
    private static String spaced(String label) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < label.length(); i++) {
            if (i > 0) out.append(' ');
            out.append(label.charAt(i));
        }
        return out.toString();
    }

    /** Packs alpha into an RGB colour; alpha never drops below 5. */
    private static int argb(float alpha, int rgb) {
        // For example, alpha 0.5 gives 127; any top byte already in rgb is discarded before the
        // new alpha is added.
        int a = Math.max(5, Math.min(255, (int) (alpha * 255f)));
        return (a << 24) | (rgb & 0xFFFFFF);
    }
}
