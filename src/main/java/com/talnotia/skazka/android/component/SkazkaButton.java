/*
 * Styles a plain Button for one of three variants from a ThemePalette. apply installs a
 * StateListDrawable built from shape and a ColorStateList from textColors. Both read the shared
 * STATES table, so the index passed to shape (0 disabled, 1 pressed, 2 default) must follow its
 * order.
 */
package com.talnotia.skazka.android.component;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.widget.Button;

import com.talnotia.skazka.android.theme.ThemePalette;

/** Applies Skazka theme styling to a plain Button. */
public final class SkazkaButton {
    public enum Variant { PRIMARY, SECONDARY, DESTRUCTIVE }
    /**
     * StateListDrawable and ColorStateList take the first matching entry, and the empty set
     * matches everything, so it must stay last or the disabled and pressed looks never show.
     */
    private static final int[][] STATES = new int[][]{
        new int[]{-android.R.attr.state_enabled},
        new int[]{android.R.attr.state_pressed},
        new int[]{}
    };

    private SkazkaButton() {}

    public static void apply(Button button, ThemePalette palette, Variant variant) {
        if (button == null || palette == null || variant == null) {
            throw new IllegalArgumentException("button, palette and variant are required");
        }
        button.setAllCaps(false);
        // Both the TextView minimum and the View minimum are set, so neither lets the button
        // measure under 48dp.
        button.setMinHeight(dp(button, 48));
        button.setMinimumHeight(dp(button, 48));
        button.setBackground(background(button, palette, variant));
        button.setTextColor(textColors(palette, variant));
    }

    private static StateListDrawable background(Button button, ThemePalette palette, Variant variant) {
        StateListDrawable states = new StateListDrawable();
        states.addState(STATES[0], shape(button, palette, variant, 0));
        states.addState(STATES[1], shape(button, palette, variant, 1));
        states.addState(STATES[2], shape(button, palette, variant, 2));
        return states;
    }

    private static GradientDrawable shape(Button button, ThemePalette palette, Variant variant, int state) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(button, 12));
        // The orientation is set after the colors and only matters for the two gradient states.
        if (variant == Variant.PRIMARY) {
            if (state == 0) shape.setColor(palette.disabled);
            else if (state == 1) shape.setColors(new int[]{palette.primaryStrong, palette.secondary});
            else shape.setColors(new int[]{palette.gradientStart, palette.gradientEnd});
            shape.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        } else if (variant == Variant.DESTRUCTIVE) {
            shape.setColor(state == 0 ? palette.disabled : palette.error);
            if (state == 1) shape.setStroke(dp(button, 1), palette.onSurface);
        } else {
            // Secondary gets a surfaceVariant fill, or outline while pressed, plus a 1dp stroke
            // that is divider-colored only when disabled.
            shape.setColor(state == 1 ? palette.outline : palette.surfaceVariant);
            shape.setStroke(dp(button, 1), state == 0 ? palette.divider : palette.outline);
        }
        return shape;
    }

    private static ColorStateList textColors(ThemePalette palette, Variant variant) {
        int normal = variant == Variant.SECONDARY ? palette.onSurface : palette.onPrimary;
        // Pressed and default share one color, so only disabling changes the text, to
        // onSurfaceSecondary.
        return new ColorStateList(STATES, new int[]{palette.onSurfaceSecondary, normal, normal});
    }

    /**
     * Rounds the dip-to-pixel result: at density 2.625, 12dp gives 31.5 and becomes 32px.
     */
    private static int dp(Button button, int value) {
        return Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, value,
            button.getResources().getDisplayMetrics()));
    }
}
