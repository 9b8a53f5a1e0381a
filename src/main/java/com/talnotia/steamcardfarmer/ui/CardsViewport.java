/*
 * Keeps the rows of one list screen in a LinearLayout inside a ScrollView. submit renders the
 * given items in order, reusing a row's view while its key and signature are unchanged; a new list
 * key (another owner or session) starts from nothing. anchor records the first visible row and its
 * offset from the top of the scroll view, and restore scrolls that row back to the same place;
 * when the row is gone, the position is estimated from its index and the row height.
 */
package com.talnotia.steamcardfarmer.ui;

import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

public final class CardsViewport {
    /** A scroll position: the list it belongs to, the row key and index, and the row's offset. */
    public static final class Anchor {
        final String listKey;
        final String key;
        final int index;
        final int offset;

        Anchor(String listKey, String key, int index, int offset) {
            this.listKey = listKey;
            this.key = key;
            this.index = index;
            this.offset = offset;
        }
    }

    private record Row(Object signature, View view) {}

    private final LinearLayout list;
    private final int rowHeight;
    private final Map<String, Row> rows = new LinkedHashMap<>();
    private String listKey = "";
    private Runnable pendingScroll;
    private boolean closed;

    /** rowHeightDp is the estimated height of one row, used when an anchored row is gone. */
    public CardsViewport(LinearLayout list, int rowHeightDp) {
        this.list = list;
        this.rowHeight = Math.round(rowHeightDp * list.getResources().getDisplayMetrics().density);
    }

    public void clear() {
        cancelScroll();
        list.removeAllViews();
        rows.clear();
        listKey = "";
    }

    public <T> void submit(List<T> items, String listKey, Function<T, String> key,
            Function<T, ?> signature, Function<T, View> render) {
        if (closed) return;
        if (!listKey.equals(this.listKey)) {
            clear();
            this.listKey = listKey;
        }
        // Placeholders and old rows leave first; kept views are added back in the new order.
        list.removeAllViews();
        Map<String, Row> next = new LinkedHashMap<>();
        for (T item : items) {
            String id = key.apply(item);
            Object value = signature.apply(item);
            Row old = rows.get(id);
            Row row = old != null && Objects.equals(old.signature(), value) && !next.containsKey(id)
                    ? old : new Row(value, render.apply(item));
            next.put(id, row);
            list.addView(row.view());
        }
        rows.clear();
        rows.putAll(next);
    }

    /** Null when nothing is shown or the list is not in a scroll view. */
    public Anchor anchor() {
        ScrollView scroll = scroll();
        if (scroll == null || rows.isEmpty()) return null;
        int top = scroll.getScrollY();
        int index = 0;
        for (Map.Entry<String, Row> entry : rows.entrySet()) {
            View view = entry.getValue().view();
            int y = top(view, scroll);
            if (y + view.getHeight() > top) return new Anchor(listKey, entry.getKey(), index, y - top);
            index++;
        }
        return null;
    }

    public void restore(Anchor anchor) {
        ScrollView scroll = scroll();
        if (closed || anchor == null || scroll == null || !anchor.listKey.equals(listKey)) return;
        cancelScroll();
        // Posted so the rows are laid out before their positions are read.
        pendingScroll = () -> {
            pendingScroll = null;
            Row row = rows.get(anchor.key);
            int y = row != null ? top(row.view(), scroll)
                    : top(list, scroll) + Math.min(anchor.index, rows.size()) * rowHeight;
            scroll.scrollTo(0, Math.max(0, y - anchor.offset));
        };
        scroll.post(pendingScroll);
    }

    public void close() {
        closed = true;
        clear();
    }

    private void cancelScroll() {
        ScrollView scroll = scroll();
        if (pendingScroll != null && scroll != null) scroll.removeCallbacks(pendingScroll);
        pendingScroll = null;
    }

    private ScrollView scroll() {
        for (ViewParent parent = list.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof ScrollView scroll) return scroll;
        }
        return null;
    }

    /** The view's top within the scroll view's content. */
    private static int top(View view, ScrollView scroll) {
        int y = 0;
        for (View at = view; at != null && at != scroll; ) {
            y += at.getTop();
            ViewParent parent = at.getParent();
            at = parent instanceof View next ? next : null;
        }
        return y;
    }
}
