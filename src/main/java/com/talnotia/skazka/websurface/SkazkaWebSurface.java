/*
 * Opens an https page in a themed in-app web surface: a VIEW intent with the Custom Tabs extras,
 * which a browser that supports them shows as a tab over the app in the given toolbar and
 * navigation bar colours, and any other browser opens as a plain page. A URL that is not https,
 * or no app to open it, throws; callers report that as a failure.
 */
package com.talnotia.skazka.websurface;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class SkazkaWebSurface {
    private static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";
    private static final String EXTRA_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR";
    private static final String EXTRA_NAVIGATION_BAR_COLOR =
            "androidx.browser.customtabs.extra.NAVIGATION_BAR_COLOR";

    private SkazkaWebSurface() {}

    public static void openHttps(Activity activity, String url, int toolbarColor, int backgroundColor) {
        openHttps(activity, Uri.parse(url), toolbarColor, backgroundColor);
    }

    public static void openHttps(Activity activity, Uri uri, int toolbarColor, int backgroundColor) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())
                || uri.getHost() == null || uri.getHost().isEmpty()) {
            throw new IllegalArgumentException("https_required");
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // A session extra, even a null one, is what marks the intent as a Custom Tabs request.
        Bundle session = new Bundle();
        session.putBinder(EXTRA_SESSION, null);
        intent.putExtras(session);
        intent.putExtra(EXTRA_TOOLBAR_COLOR, toolbarColor);
        intent.putExtra(EXTRA_NAVIGATION_BAR_COLOR, backgroundColor);
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            throw new ActivityNotFoundException(uri.toString());
        }
        activity.startActivity(intent);
    }
}
