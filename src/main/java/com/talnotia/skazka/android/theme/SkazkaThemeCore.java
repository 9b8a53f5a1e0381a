/*
 * Resolves a theme mode (system, light, dark, oled) to its palette. "system" follows the night flag;
 * an unknown mode is treated as "system". The values are those of the scf_* colour resources.
 */
package com.talnotia.skazka.android.theme;

public final class SkazkaThemeCore {

    private static final ThemePalette LIGHT = new ThemePalette(
            0xFFF4F6FA, 0xFFFFFFFF, 0xFFE8ECF3, 0xFF2A6FDB, 0xFF1B4FA8, 0xFF00A3A3, 0xFFFFFFFF,
            0xFF17202B, 0xFF5A6677, 0xFFA9B4C4, 0xFFD8DEE8, 0xFFC4CAD4, 0xFFC62828, 0xFF2E7D32,
            0xFFED8F03, 0xFF171A21);
    private static final ThemePalette DARK = new ThemePalette(
            0xFF121820, 0xFF1B2430, 0xFF253142, 0xFF5A9BFF, 0xFF3D7BE0, 0xFF26C6C6, 0xFFFFFFFF,
            0xFFE8EDF4, 0xFFA3AEBE, 0xFF4A5A70, 0xFF2E3A4B, 0xFF3A4454, 0xFFEF5350, 0xFF66BB6A,
            0xFFFFB74D, 0xFF171A21);
    private static final ThemePalette OLED = new ThemePalette(
            0xFF000000, 0xFF0B0F14, 0xFF151B23, 0xFF5A9BFF, 0xFF3D7BE0, 0xFF26C6C6, 0xFFFFFFFF,
            0xFFE8EDF4, 0xFFA3AEBE, 0xFF3A4758, 0xFF1C232D, 0xFF2C3440, 0xFFEF5350, 0xFF66BB6A,
            0xFFFFB74D, 0xFF000000);

    private SkazkaThemeCore() {}

    public static ThemePalette resolve(String mode, boolean systemNight) {
        if ("light".equals(mode)) return LIGHT;
        if ("dark".equals(mode)) return DARK;
        if ("oled".equals(mode)) return OLED;
        return systemNight ? DARK : LIGHT;
    }
}
