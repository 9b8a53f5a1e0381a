/*
 * Tracks one touch gesture and decides at lift-off whether it was a page swipe. It returns 1, -1
 * or 0. Any zoom away from fitted, a second pointer or scaling marks the gesture as blocked.
 */
package com.talnotia.skazka.update.android;

final class UpdateGallerySwipe {

    private boolean active;
    private boolean blocked;
    private float startX;
    private float startY;

    void begin(float x, float y, float zoom) {
        active = true;
        blocked = !fitted(zoom);
        startX = x;
        startY = y;
    }

    void observe(int pointers, boolean scaling, float zoom) {
        // Once blocked, the gesture stays blocked until the next begin().
        if (active && (pointers != 1 || scaling || !fitted(zoom))) blocked = true;
    }

    int finish(float x, float y, int width, float density, float zoom) {
        if (!active) return 0;
        active = false;
        float horizontal = x - startX;
        float vertical = y - startY;
        if (blocked
                || !fitted(zoom)
                || width <= 0
                || !Float.isFinite(density)
                || density <= 0
                || !Float.isFinite(horizontal)
                || !Float.isFinite(vertical)) return 0;
        // For example, at density 2 and width 1080 the threshold is max(96, 129.6) = 129.6. A move
        // of -200 across and 50 down then returns 1, since 200 exceeds both 129.6 and 75.
        float threshold = Math.max(48f * density, width * 0.12f);
        if (Math.abs(horizontal) < threshold
                || Math.abs(horizontal) <= Math.abs(vertical) * 1.5f) return 0;
        return horizontal < 0 ? 1 : -1;
    }

    void cancel() {
        active = false;
    }

    private static boolean fitted(float zoom) {
        // Zoom counts as fitted within 0.01 of 1.
        return Float.isFinite(zoom) && Math.abs(zoom - 1f) < 0.01f;
    }
}
