/*
 * Runs the app under Robolectric from a console (the start script, README "Start"). Robolectric
 * creates CardsApplication; the launcher opens MainActivity through an ActivityController and then
 * reads commands from stdin, one a line or several joined by ';': list, tap <id or label>,
 * type <id> <text>, back, pick <file>, grant, notifications, notify <label>, network on|off,
 * boot, jobs, stub <control>, shot <file.png>, wait [seconds], quit. list also shows an
 * open dialog and the latest toast; tap takes a shown label where a view has no id (dialog
 * buttons, list items); pick answers a document picker the app opened with that file; notify
 * presses a notification's action button; grant allows the permissions the app asked for; network takes the network away or back; stub sends
 * a control to the Steam stand-in (approve, cm/logged-off?eresult=6, drops?everySeconds=5, ...). After each line the main looper
 * runs in 100 ms steps of fake time, each after 100 ms of real time, so the app's worker threads
 * and timers go on (between commands of one line it only runs what is due); screens and services
 * that the app starts are opened through their controllers. Everything else is the app's own code.
 * boot restarts the device (screens and services end, data stays) and delivers BOOT_COMPLETED;
 * jobs runs the jobs the app scheduled.
 * Not named *Test, so surefire skips it; main runs it through JUnitCore.
 */
package com.talnotia.steamcardfarmer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import com.talnotia.stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(application = CardsApplication.class, qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConsoleLauncher {
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;
    /** The permissions the app asked for last; grant allows them. */
    private static String[] asked = new String[0];
    private Toast shownToast;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(ConsoleLauncher.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        // The device is online: Robolectric's network has no capabilities until given some.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        installedSignedByReleaseKey();
        browserInstalled();
        open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        settle(1500);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.println("Commands: list | tap <id or label> | type <id> <text> | back | pick <file> | grant | notifications"
                + " | notify <label> | network on|off | boot | jobs | stub <control>"
                + " | shot <file.png>"
                + " | wait [s] | quit"
                + " (several on one line: separate them with ';')");
        System.out.print("> ");
        System.out.flush();
        for (String line; (line = in.readLine()) != null && !screens.isEmpty(); ) {
            // Commands joined by ';' run with only the main looper idled between them.
            for (String command : line.split(";")) {
                if (screens.isEmpty() || !command(command.trim().split("\\s+", 3))) return;
                shadowOf(Looper.getMainLooper()).idle();
                follow();
            }
            settle(1500);
            if (screens.isEmpty()) break;
            System.out.print("> ");
            System.out.flush();
        }
    }

    /**
     * The installed app counts as signed with the stand-in release key (target/stub-apk), like the
     * releases updates.example offers (Robolectric's package has no signer of its own), and it may
     * install packages ("install unknown apps" is granted).
     */
    private static void installedSignedByReleaseKey() throws Exception {
        try (JarFile apk = new JarFile("target/stub-apk/steam-card-farmer-0.15.53.apk", true)) {
            JarEntry entry = apk.getJarEntry("AndroidManifest.xml");
            apk.getInputStream(entry).readAllBytes();
            SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
            shadowOf(signing).setSignatures(new Signature[]{new Signature(
                    entry.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0).getEncoded())});
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        }
    }

    /** A browser answers every https link, as on a device; the page itself opens outside the app. */
    private static void browserInstalled() {
        ComponentName browser = new ComponentName("browser", "browser.Browser");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, links);
    }

    /** Runs one command; false ends the session. */
    private boolean command(String[] parts) throws Exception {
        try {
            switch (parts[0]) {
                case "" -> { }
                case "list" -> list();
                case "tap" -> tap(parts.length > 2 ? parts[1] + " " + parts[2] : parts[1]);
                case "type" -> type(parts[1], parts.length > 2 ? parts[2] : "");
                case "back" -> { if (dialog() != null) dialog().cancel(); else top().onBackPressed(); }
                case "pick" -> pick(parts[1]);
                case "notifications" -> notifications(null);
                case "notify" -> notifications(parts.length > 2 ? parts[1] + " " + parts[2] : parts[1]);
                case "network" -> network("on".equals(parts[1]));
                case "boot" -> boot();
                case "jobs" -> jobs();
                case "grant" -> grant();
                case "stub" -> System.out.println(StandIns.control("https://api.steampowered.com/stub/" + parts[1]));
                case "shot" -> shot(parts[1]);
                case "wait" -> settle(parts.length > 1 ? (long) (Double.parseDouble(parts[1]) * 1000) : 1000);
                case "quit", "exit" -> { return false; }
                default -> System.out.println("unknown command: " + parts[0]);
            }
        } catch (ArrayIndexOutOfBoundsException missing) {
            System.out.println("missing argument");
        } catch (RuntimeException failure) {
            System.out.println("error: " + failure);
        }
        return true;
    }

    private Activity top() { return screens.peek().get(); }

    private void list() {
        Activity activity = top();
        System.out.println("[" + activity.getClass().getSimpleName() + "]");
        print(activity, activity.getWindow().getDecorView());
        if (dialog() != null) {
            System.out.println("[dialog]");
            print(activity, dialog().getWindow().getDecorView());
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != shownToast) {
            shownToast = toast;
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The dialog the app shows in front of its screen, if any. */
    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void print(Activity activity, View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView text) {
            String kind = text instanceof EditText ? "field" : text instanceof CompoundButton ? "switch"
                    : text instanceof Button ? "button" : "text";
            String value = text.getText().toString();
            if (value.isEmpty() && text.getHint() != null) value = "(" + text.getHint() + ")";
            StringBuilder line = new StringBuilder("  ").append(name(activity, view)).append(' ')
                    .append(kind).append(": ").append(value.replace("\n", "\n      "));
            if (text instanceof CompoundButton check) line.append(check.isChecked() ? " [on]" : " [off]");
            if (!text.isEnabled()) line.append(" (disabled)");
            System.out.println(line);
        } else if (view instanceof ProgressBar bar && view.getId() != View.NO_ID) {
            System.out.println("  " + name(activity, view) + " progress: " + bar.getProgress() + "/" + bar.getMax());
        } else if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) print(activity, group.getChildAt(i));
        }
    }

    private static String name(Activity activity, View view) {
        if (view.getId() == View.NO_ID) return "-";
        try {
            return activity.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException unnamed) {
            return "#" + Integer.toHexString(view.getId());
        }
    }

    private View find(String id) {
        Activity activity = top();
        int res = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
        View view = res == 0 ? null : activity.findViewById(res);
        if (view == null) throw new IllegalArgumentException("no view " + id + " on this screen");
        return view;
    }

    /**
     * The shown view with this text: in the dialog in front, else on the screen. A clickable one
     * comes first, so a button is tapped rather than a title that reads the same.
     */
    private View labelled(String label) {
        View root = dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        View match = null;
        for (View view : found) {
            if (view.isShown() && ((TextView) view).getText().toString().equalsIgnoreCase(label)
                    && (match == null || !match.isClickable() && view.isClickable())) match = view;
        }
        if (match == null) throw new IllegalArgumentException("no view " + label + " on this screen");
        return match;
    }

    private void tap(String id) {
        View view;
        try {
            view = dialog() != null ? labelled(id) : find(id);
        } catch (IllegalArgumentException notById) {
            view = labelled(id);
        }
        // As on a device, a hidden or disabled view takes no tap.
        if (!view.isShown()) System.out.println("(" + id + " is not shown)");
        else if (!view.isEnabled()) System.out.println("(" + id + " is disabled)");
        else if (view.getParent() instanceof AbsListView list) {
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else view.performClick();
    }

    /** Lists the notifications the app shows, or presses the action button with this title. */
    private static void notifications(String action) throws Exception {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (action == null) {
                System.out.println("  " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            for (Notification.Action button : notification.actions == null ? new Notification.Action[0] : notification.actions) {
                if (action == null) System.out.println("    [" + button.title + "]");
                else if (button.title.toString().equalsIgnoreCase(action)) {
                    button.actionIntent.send();
                    return;
                }
            }
        }
        if (action != null) throw new IllegalArgumentException("no notification action " + action);
    }

    /**
     * Restarts the device as a reboot does: screens and services end, notifications and the jobs
     * that are not persisted go, the app's data stays. Then BOOT_COMPLETED goes to the receivers the
     * manifest registers for it (Robolectric registers them with the app), what they start runs, and
     * the app's screen is opened again as at the start.
     */
    private void boot() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        if (dialog() != null) dialog().dismiss();
        if (!screens.isEmpty()) screens.peek().pause().stop();
        while (!screens.isEmpty()) screens.pop().destroy();
        services.values().forEach(ServiceController::destroy);
        services.clear();
        app.getSystemService(NotificationManager.class).cancelAll();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        for (JobInfo job : scheduler.getAllPendingJobs()) if (!job.isPersisted()) scheduler.cancel(job.getId());
        // The device is down a moment: the ended services' workers finish.
        Thread.sleep(1000);
        System.out.println("(boot completed)");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle(1500);
        open(new Intent(app, MainActivity.class));
    }

    /** Runs the job services the app scheduled, as the system does when their conditions hold. */
    @SuppressWarnings("unchecked")
    private void jobs() {
        for (JobInfo job : RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs()) {
            Class<? extends JobService> type = (Class<? extends JobService>) load(new Intent().setComponent(job.getService()));
            if (type == null || services.containsKey(type)) continue;
            ServiceController<? extends JobService> service = Robolectric.buildService(type).create();
            services.put(type, service);
            System.out.println("(" + type.getSimpleName() + ": job " + job.getId() + ")");
            if (!service.get().onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(),
                    job.getTransientExtras(), null, 0, false, false, false, null, null, null))) services.remove(type).destroy();
        }
    }

    /** Takes the device's network away, or gives it back, telling the app's network callbacks as Android does. */
    private static void network(boolean online) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Network active = connectivity.getActiveNetwork();
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            // The network in use, as Android reports it when a callback is registered.
            if (!online) callback.onCapabilitiesChanged(active, internet);
        }
        shadowOf(connectivity).setNetworkCapabilities(active, online ? internet : ShadowNetworkCapabilities.newInstance());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            if (online) callback.onCapabilitiesChanged(active, internet);
            else callback.onLost(active);
        }
    }

    /** Answers the document picker the screen in front opened, with this file. */
    private void pick(String path) {
        ShadowActivity screen = shadowOf(top());
        ShadowActivity.IntentForResult request = screen.getNextStartedActivityForResult();
        if (request == null) throw new IllegalStateException("no picker is open");
        screen.receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(path).getAbsoluteFile())));
    }

    private void type(String id, String text) {
        if (!(find(id) instanceof EditText field)) throw new IllegalArgumentException(id + " is not a field");
        field.setText(text);
    }

    private void shot(String file) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /** Lets time pass: the main looper runs each 100 ms step after 100 ms of real time. */
    private void settle(long millis) throws InterruptedException {
        for (long passed = 0; passed < millis; passed += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            follow();
        }
    }

    /** Opens the screens and runs the services the app started, and closes the finished ones. */
    private void follow() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) startService(intent);
        for (Intent intent; (intent = shadow.getNextStoppedService()) != null; ) stopService(intent);
        services.entrySet().removeIf(entry -> {
            if (!shadowOf(entry.getValue().get()).isStoppedBySelf()
                    && !(entry.getValue().get() instanceof JobService job && shadowOf(job).getIsJobFinished())) return false;
            entry.getValue().destroy();
            return true;
        });
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) open(intent);
        while (!screens.isEmpty() && top().isFinishing()) {
            screens.pop().pause().stop().destroy();
            if (!screens.isEmpty()) screens.peek().restart().resume();
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        Class<? extends Activity> type = (Class<? extends Activity>) load(intent);
        if (type == null) return;
        // As the app uses them: CLEAR_TOP closes the screens above an open one of that class and
        // SINGLE_TOP hands the intent to the one on top instead of opening another.
        boolean clear = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                && screens.stream().anyMatch(screen -> screen.get().getClass() == type);
        if (clear || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                && !screens.isEmpty() && top().getClass() == type) {
            boolean resumed = true;
            while (top().getClass() != type) {
                ActivityController<? extends Activity> closed = screens.pop();
                if (resumed) closed.pause().stop();
                closed.destroy();
                resumed = false;
            }
            screens.peek().newIntent(intent);
            if (!resumed) screens.peek().restart().resume();
            return;
        }
        if (!screens.isEmpty()) screens.peek().pause();
        // The screen in front has the window focus, which the updater checks before it installs.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup()
                .windowFocusChanged(true);
        if (!screens.isEmpty()) screens.peek().stop();
        screens.push(screen);
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        Class<? extends Service> type = (Class<? extends Service>) load(intent);
        if (type == null) return;
        ServiceController<? extends Service> service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type, intent).create();
            services.put(type, service);
        }
        System.out.println("(" + type.getSimpleName() + ": " + intent.getAction() + ")");
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private void stopService(Intent intent) {
        if (intent.getComponent() == null) return;
        services.entrySet().removeIf(entry -> {
            if (!entry.getKey().getName().equals(intent.getComponent().getClassName())) return false;
            entry.getValue().destroy();
            return true;
        });
    }

    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        System.out.println("(granted " + String.join(", ", asked) + ")");
    }

    /** The class an explicit intent names; an intent for another app is only reported. */
    private static Class<?> load(Intent intent) {
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            asked = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            System.out.println("(asks for " + String.join(", ", asked) + ": grant allows)");
            return null;
        }
        if (intent.getComponent() == null) {
            // The link itself, in full (the intent prints only its host).
            System.out.println("(opens outside the app: " + (intent.getData() != null
                    ? intent.getAction() + " " + intent.getData() : intent) + ")");
            return null;
        }
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException missing) {
            System.out.println("(no class " + intent.getComponent().getClassName() + ")");
            return null;
        }
    }
}
