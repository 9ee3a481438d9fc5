/*
 * Identifies the Meidenlife temple templates by ResourceLocation and gives each one a position
 * named lizzy. Each template comes from VillageTheme.MEIDENLIFE.template and is compared with
 * equals. is() matches the original temple and both royal variants, while angelTemple() matches a
 * separate pair. lizzy() returns the royal offset only for the two royal templates and the
 * original offset for any other input, including null.
 */
package nl.dorranor.toji.village;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public final class MeidenlifeTemple {
    public static final ResourceLocation ORIGINAL = VillageTheme.MEIDENLIFE.template("temple");
    public static final ResourceLocation ROYAL = VillageTheme.MEIDENLIFE.template("royal_temple");
    public static final ResourceLocation PAGODA = VillageTheme.MEIDENLIFE.template("royal_pagoda_temple");
    public static final ResourceLocation GOD = VillageTheme.MEIDENLIFE.template("god_temple");
    public static final ResourceLocation HEAVEN = VillageTheme.MEIDENLIFE.template("heaven_stable");
    public static final BlockPos ROYAL_LIZZY = new BlockPos(20, 11, 18);
    private static final BlockPos ORIGINAL_LIZZY = new BlockPos(20, 8, 14);

    public static boolean is(ResourceLocation template) {
        return ORIGINAL.equals(template) || royal(template);
    }

    public static boolean royal(ResourceLocation template) {
        return ROYAL.equals(template) || PAGODA.equals(template);
    }

    public static boolean angelTemple(ResourceLocation template) {
        return GOD.equals(template) || HEAVEN.equals(template);
    }

    public static BlockPos lizzy(ResourceLocation template) {
        return royal(template) ? ROYAL_LIZZY : ORIGINAL_LIZZY;
    }

    private MeidenlifeTemple() {}
}
