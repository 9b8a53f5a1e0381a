/*
 * Fills a ScrollView's vertical LinearLayout with twenty 100 px text rows through CardsViewport
 * and checks three things. A second submit for the same owner keeps the views of unchanged rows
 * and rebuilds the changed one. A saved anchor brings the scroll position back. A submit under
 * another owner key builds every row anew.
 */
package com.talnotia.steamcardfarmer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CardsViewportTest {
    private record Item(int id, String text) {}

    @Test public void reusesUnchangedRowsAndRestoresTheAnchoredRow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrollView scroll = new ScrollView(activity);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        activity.setContentView(scroll, new ViewGroup.LayoutParams(480, 400));
        CardsViewport viewport = new CardsViewport(list, 112);
        Function<Item, View> render = item -> {
            TextView row = new TextView(activity);
            row.setText(item.text());
            row.setHeight(100);
            return row;
        };
        List<Item> first = new java.util.ArrayList<>();
        for (int i = 0; i < 20; i++) first.add(new Item(i, "row " + i));
        // The first function gives each row's id and the second its text; the test expects a row's
        // view to be kept only when both match.
        viewport.submit(first, "owner:1", item -> Integer.toString(item.id()), Item::text, render);
        View row5 = list.getChildAt(5);
        View row6 = list.getChildAt(6);
        // Laying out first gives the ScrollView a height of 400 over 2000 px of content. Without a
        // layout, scrollTo has no child height to scroll within.
        layout(scroll);
        // 520 px puts the top edge 20 px into row 5, which starts at 500.
        scroll.scrollTo(0, 520);
        CardsViewport.Anchor anchor = viewport.anchor();

        // Row 6 changes its text and rows 0 and 1 swap: unchanged rows keep their views.
        List<Item> next = new java.util.ArrayList<>(first);
        next.set(0, first.get(1));
        next.set(1, first.get(0));
        next.set(6, new Item(6, "row 6 changed"));
        viewport.submit(next, "owner:1", item -> Integer.toString(item.id()), Item::text, render);
        assertSame(row5, list.getChildAt(5));
        assertNotSame(row6, list.getChildAt(6));
        assertEquals("row 1", ((TextView) list.getChildAt(0)).getText().toString());

        scroll.scrollTo(0, 0);
        // The scroll is reset to 0 first, so the check can pass only if restore moves it back.
        // Restore is followed by a layout pass and an idled main looper before the check.
        viewport.restore(anchor);
        layout(scroll);
        ShadowLooper.idleMainLooper();
        assertEquals(520, scroll.getScrollY());

        // Another owner's list starts from new views.
        viewport.submit(next, "other:1", item -> Integer.toString(item.id()), Item::text, render);
        assertNotSame(row5, list.getChildAt(5));
    }

    private static void layout(ScrollView scroll) {
        scroll.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 480, 400);
    }
}
