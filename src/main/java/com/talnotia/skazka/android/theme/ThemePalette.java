/*
 * One resolved set of theme colours (ARGB ints), named like the scf_<mode>_* colour resources:
 * text is onSurface, text_secondary is onSurfaceSecondary, and the brand top bar is topBar. The
 * button gradient runs from gradientStart to gradientEnd.
 */
package com.talnotia.skazka.android.theme;

public final class ThemePalette {
    public final int background;
    public final int surface;
    public final int surfaceVariant;
    public final int primary;
    public final int primaryStrong;
    public final int secondary;
    public final int onPrimary;
    public final int onSurface;
    public final int onSurfaceSecondary;
    public final int outline;
    public final int divider;
    public final int disabled;
    public final int error;
    public final int success;
    public final int warning;
    public final int topBar;
    public final int gradientStart;
    public final int gradientEnd;

    ThemePalette(int background, int surface, int surfaceVariant, int primary, int primaryStrong,
                 int secondary, int onPrimary, int onSurface, int onSurfaceSecondary, int outline,
                 int divider, int disabled, int error, int success, int warning, int topBar) {
        this.background = background;
        this.surface = surface;
        this.surfaceVariant = surfaceVariant;
        this.primary = primary;
        this.primaryStrong = primaryStrong;
        this.secondary = secondary;
        this.onPrimary = onPrimary;
        this.onSurface = onSurface;
        this.onSurfaceSecondary = onSurfaceSecondary;
        this.outline = outline;
        this.divider = divider;
        this.disabled = disabled;
        this.error = error;
        this.success = success;
        this.warning = warning;
        this.topBar = topBar;
        this.gradientStart = primary;
        this.gradientEnd = primaryStrong;
    }
}
