/*
 * Stands in for the phone the app runs on, inside Robolectric's sandbox: it launches the manifest's
 * launcher activity, starts the activities an activity starts and hands results back, finishes
 * what finishes, runs started services (the Firebase instance-id service at first start among
 * them), delivers the pushes the lock server queued for the app's FCM token to the app's
 * FirebaseMessagingService, and takes a person's actions (tap, type, pick a row, back, wait, ...)
 * from lines of text, printing the screen as text after each. Bluetooth is on, location and
 * network can be set. The tests drive the app through the same methods.
 */
package solnora.apps.astute.lockvue.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsSpinner;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

public class Phone {

    /** An activity on the back stack and, when it was started for a result, who waits for it. */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Screen> stack = new ArrayList<>();
    private final String pushUrl;
    private String shownToast;
    /** The screens' drawers, and whether each is sliding. */
    private final Map<DrawerLayout, Boolean> drawers = new WeakHashMap<>();
    /** The actions of the system screens the app asked for (the Bluetooth prompt), which are not shown. */
    public final List<String> asked = new ArrayList<>();

    /** @param serverUrl the lock server's API URL; its /push route brings the queued pushes */
    public Phone(String serverUrl) {
        // The phone's runtime: libraries that look for it (Retrofit hands its callbacks to the
        // main thread there) find it.
        System.setProperty("java.vm.name", "Dalvik");
        // Pushes come from the lock server's /push route, read with the app's token, and not from
        // Firebase Cloud Messaging, so a push reaches the app only when settle polls for it.
        pushUrl = serverUrl.replaceFirst("/api/?$", "") + "/push?token=";
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The screen is drawn at each frame, as on a phone: views move and animate as they are drawn.
        ShadowView.setUseRealDrawTraversals(true);
        AndroidKeyStoreProvider.install();
        Locks.install(app);
    }

    /** Starts the app as the launcher does. */
    public Phone launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launcher, -1);
        settle();
        return this;
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    // ---- a person's actions ----

    /** Taps the view whose id name, text or description is the given one, topmost window first. */
    public Phone tap(String what) {
        View view = find(what);
        if (view == null) throw new IllegalArgumentException("Nothing to tap: " + what);
        return tap(view);
    }

    /** Taps the view whose id name, text or description is the given one in the list row showing rowText. */
    public Phone tapIn(String rowText, String what) {
        View row = find(rowText);
        while (row != null && row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        View view = row == null ? null : find(row, what);
        if (view == null) throw new IllegalArgumentException("Nothing to tap: " + what + " in " + rowText);
        return tap(view);
    }

    private Phone tap(View view) {
        // The touch goes to the view or the nearest clickable view around it; a tap inside a list
        // row with none picks the row, as the list's click listener expects.
        View row = view;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        View target = view;
        while (!target.isClickable() && target != row) {
            target = (View) target.getParent();
        }
        if (target.isClickable()) view = target;
        if (row.getParent() instanceof AdapterView && !view.isClickable()) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getAdapter().getItemId(position));
        } else if (!view.isAttachedToWindow()) {
            // a tab of the tab bar the phone shows itself
            view.performClick();
        } else {
            // A finger down and up in the middle of the view.
            long now = SystemClock.uptimeMillis();
            float x = view.getWidth() / 2f;
            float y = view.getHeight() / 2f;
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        settle();
        return this;
    }

    /** Pulls the view down with a finger, as to refresh a list. */
    public Phone pull(String what) {
        View view = find(what);
        if (view == null) throw new IllegalArgumentException("Nothing to pull: " + what);
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 60; y <= 410; y += 50) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, x, 410, 0));
        settle();
        return this;
    }

    public Phone type(String id, String text) {
        View view = find(id);
        if (!(view instanceof EditText)) throw new IllegalArgumentException("No field " + id);
        ((EditText) view).setText(text);
        settle();
        return this;
    }

    /** Picks row n of a list (or an entry of a spinner). */
    public Phone pick(String list, int row) {
        View view = find(list);
        if (view instanceof AbsSpinner) {
            ((AbsSpinner) view).setSelection(row);
        } else if (view instanceof AdapterView) {
            AdapterView<?> av = (AdapterView<?>) view;
            View child = av.getChildAt(row - av.getFirstVisiblePosition());
            av.performItemClick(child, row, av.getAdapter().getItemId(row));
        } else {
            throw new IllegalArgumentException("No list " + list);
        }
        settle();
        return this;
    }

    public Phone back() {
        List<View> roots = windows();
        View top = roots.isEmpty() ? null : roots.get(roots.size() - 1);
        Activity activity = current();
        if (top != null && top != activity.getWindow().getDecorView()) {
            top.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        } else {
            activity.onBackPressed();
        }
        settle();
        return this;
    }

    /** Lets ms of time pass, for the app's looper and for the network replies. */
    public Phone waitMs(long ms) {
        // The looper's clock moves 50 ms per step while only 5 ms of real time pass, so network
        // replies get a tenth of the time a phone would give them. ms is rounded up to whole
        // steps: 120 gives three steps and 150 ms of looper time.
        for (long t = 0; t < ms; t += 50) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            settle();
        }
        return this;
    }

    /** Lets time pass until the condition holds, for at most maxMs; tells whether it holds. */
    public boolean waitFor(BooleanSupplier condition, long maxMs) {
        for (long t = 0; t < maxMs && !condition.getAsBoolean(); t += 100) {
            waitMs(100);
        }
        return condition.getAsBoolean();
    }

    public Phone location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Every simulated fix comes from the GPS provider with a fixed 5 m accuracy, whatever a
        // real receiver would report.
        location.setAccuracy(5);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        settle();
        return this;
    }

    public Phone network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Turning the network on always gives a connected Wi-Fi network. Turning it off only
        // leaves no active network info, so the app's HTTP calls still reach the server.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        settle();
        return this;
    }

    /** Draws the current screen into a PNG file. */
    public Phone png(String file) throws Exception {
        View decor = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : windows()) {
            root.draw(canvas);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return this;
    }

    // ---- the screen as text ----

    public String screen() {
        StringBuilder out = new StringBuilder("== " + current().getClass().getSimpleName() + " ==\n");
        for (View root : windows()) {
            describe(root, out, "");
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(shownToast)) {
            out.append("toast: ").append(toast).append('\n');
            shownToast = toast;
        }
        return out.toString();
    }

    private void describe(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String line = label(view);
        if (!line.isEmpty()) {
            out.append(indent).append(line).append('\n');
            indent = indent + "  ";
        }
        if (view instanceof TabHost) {
            // Robolectric's TabHost draws no tab bar: the phone shows the tabs and the current one.
            TabHost host = (TabHost) view;
            StringBuilder bar = new StringBuilder();
            for (TabHost.TabSpec tab : tabs(host)) {
                String name = shadowOf(tab).getIndicatorLabel();
                bar.append(' ').append(tab.getTag().equals(host.getCurrentTabTag()) ? "[" + name + "]" : name);
            }
            out.append(indent).append("tabs:").append(bar).append('\n');
            describe(content(host), out, indent);
        } else if (view instanceof AdapterView && !(view instanceof AbsSpinner)) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(adapter.getView(i, null, (ViewGroup) view), row);
                out.append(indent).append("row ").append(i).append(':').append(row).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out, indent);
            }
        }
    }

    private String label(View view) {
        String id = idName(view);
        String text = text(view);
        if (id == null && text.isEmpty()) return "";
        return view.getClass().getSimpleName() + (id == null ? "" : " #" + id) + (text.isEmpty() ? "" : " " + text);
    }

    private void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        String text = text(view);
        if (!text.isEmpty()) out.append(' ').append(text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    /** What a person reads on a view: its text, a check mark, its description or a picture's name. */
    private String text(View view) {
        if (view instanceof AbsSpinner) {
            Object item = ((AbsSpinner) view).getSelectedItem();
            return item == null ? "" : "[" + item + "]";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String check = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
            return check + "\"" + ((TextView) view).getText() + "\"";
        }
        CharSequence description = view.getContentDescription();
        if (description != null) return "(" + description + ")";
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            if (res > 0) return "<" + app.getResources().getResourceEntryName(res) + ">";
        }
        return "";
    }

    private static List<TabHost.TabSpec> tabs(TabHost host) {
        return ReflectionHelpers.getField(shadowOf(host), "tabSpecs");
    }

    private static View content(TabHost host) {
        int id = ReflectionHelpers.getField(shadowOf(shadowOf(host).getCurrentTabSpec()), "viewId");
        return host.findViewById(id);
    }

    private String idName(View view) {
        int id = view.getId();
        if (id == View.NO_ID || (id >>> 24) == 0) return null;
        try {
            return view.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return null;
        }
    }

    /** The top activity's visible windows (its own, then its dialogs and popups), bottom first. */
    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        Activity top = current();
        List<View> views = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View root : new ArrayList<>(views)) {
            boolean ofTop = root == top.getWindow().getDecorView() || activityOf(root.getContext()) == top;
            if (root.getVisibility() == View.VISIBLE && root.isAttachedToWindow() && ofTop) {
                roots.add(root);
            }
        }
        return roots;
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    private View find(String what) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), what);
            if (found != null) return found;
        }
        return null;
    }

    private View find(View view, String what) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TabHost) {
            TabHost host = (TabHost) view;
            for (TabHost.TabSpec tab : tabs(host)) {
                if (what.equals(shadowOf(tab).getIndicatorLabel())) {
                    View indicator = new View(view.getContext());
                    indicator.setOnClickListener(v -> host.setCurrentTabByTag(tab.getTag()));
                    return indicator;
                }
            }
            return find(content(host), what);
        }
        if (what.equals(idName(view)) || (view instanceof TextView && what.contentEquals(((TextView) view).getText()))
                || what.equals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), what);
                if (found != null) return found;
            }
        }
        return null;
    }

    // ---- what the phone does by itself ----

    /** Runs what is due: the looper, started services and activities, finished activities, pushes. */
    public void settle() {
        // At most 20 rounds run, unlike a phone's looper, which never stops; work still due after
        // the twentieth round waits for the next action or waitMs.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = runServices() | deliverPushes() | startActivities() | finishActivities() | runFrames();
            if (!changed) return;
        }
    }

    /** Lets frames pass, 16 ms each, while a drawer of the top screen slides or a view of it animates. */
    private boolean runFrames() {
        boolean drawn = false;
        // At most 100 frames (1.6 s of looper time) pass in a round, so a longer animation or
        // slide goes on in later rounds.
        for (int frame = 0; frame < 100 && !stack.isEmpty() && moving(); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawn = true;
        }
        return drawn;
    }

    private boolean moving() {
        for (View root : windows()) {
            if (moving(root)) return true;
        }
        return false;
    }

    private boolean moving(View view) {
        boolean moving = view.getAnimation() != null && !view.getAnimation().hasEnded();
        if (view instanceof DrawerLayout) {
            DrawerLayout drawer = (DrawerLayout) view;
            if (drawers.putIfAbsent(drawer, false) == null) {
                drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                    @Override
                    public void onDrawerStateChanged(int state) {
                        drawers.put(drawer, state == DrawerLayout.STATE_SETTLING);
                    }
                });
            }
            moving |= drawers.get(drawer);
        }
        for (int i = 0; !moving && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            moving = moving(((ViewGroup) view).getChildAt(i));
        }
        return moving;
    }

    /**
     * Closes the app as the phone does when its process ends: the screens still open end, top
     * first, each through its own pause, stop and destroy.
     */
    public void close() {
        // Android ends a killed process without calling onPause, onStop or onDestroy. Here every
        // open screen is destroyed, and only the top one is paused and stopped first.
        for (boolean top = true; !stack.isEmpty(); top = false) {
            ActivityController<? extends Activity> screen = stack.remove(stack.size() - 1).controller;
            if (top) screen.pause().stop();
            screen.destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean runServices() {
        boolean ran = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = serviceFor(intent);
            if (type != null) {
                // Each start builds a new service instance with create and startCommand and never
                // destroys it. Android instead calls onStartCommand again on a service that is
                // already running, without a new onCreate.
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
                ran = true;
            }
        }
        return ran;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Service> serviceFor(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            List<ResolveInfo> found = app.getPackageManager().queryIntentServices(intent, 0);
            if (found.isEmpty()) return null;
            component = new ComponentName(found.get(0).serviceInfo.packageName, found.get(0).serviceInfo.name);
        }
        try {
            return (Class<? extends Service>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private boolean deliverPushes() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() == null || stack.isEmpty()) return false;
        JsonArray pushes;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(pushUrl + FirebaseInstanceId.getInstance().getToken()).openConnection();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                pushes = new Gson().fromJson(in, JsonArray.class);
            }
        } catch (Exception e) {
            return false;
        }
        for (JsonElement element : pushes) {
            JsonObject push = element.getAsJsonObject();
            // Each push carries only the sender and the notification body as extras, fewer than
            // FCM puts in a real message intent, which also carries a message id.
            Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
            intent.putExtra("from", push.get("from").getAsString());
            intent.putExtra("gcm.notification.body", push.getAsJsonObject("notification").get("body").getAsString());
            Robolectric.buildService(serviceFor(intent), intent).create().startCommand(0, 1);
        }
        return pushes.size() > 0;
    }

    private boolean startActivities() {
        boolean started = false;
        ShadowActivity.IntentForResult next;
        while (!stack.isEmpty() && (next = shadowOf(current()).getNextStartedActivityForResult()) != null) {
            ComponentName component = next.intent.resolveActivity(app.getPackageManager());
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                open(next.intent, next.requestCode);
                started = true;
            } else {
                // An activity of another package, such as a system prompt, is never shown and
                // never returns a result, so onActivityResult is never called for its request
                // code, unlike on Android.
                asked.add(next.intent.getAction());
            }
        }
        shadowOf(app).clearNextStartedActivities();
        return started;
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode) {
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.resolveActivity(app.getPackageManager()).getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Activity below = current();
        if (below != null) stack.get(stack.size() - 1).controller.pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(new Screen(controller, requestCode));
        controller.setup();
        if (below != null && !below.isFinishing()) stack.get(stack.size() - 2).controller.stop();
    }

    private boolean finishActivities() {
        boolean finished = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            Activity activity = screen.controller.get();
            if (!activity.isFinishing()) continue;
            boolean top = i == stack.size() - 1;
            stack.remove(i);
            if (top) screen.controller.pause();
            screen.controller.stop().destroy();
            finished = true;
            if (top && !stack.isEmpty()) {
                ActivityController<? extends Activity> below = stack.get(stack.size() - 1).controller;
                // The result reaches the screen below before its onRestart and onStart, while it
                // is still stopped. Android delivers onActivityResult after onStart, just before
                // onResume.
                if (screen.requestCode >= 0) {
                    ShadowActivity result = shadowOf(activity);
                    shadowOf(below.get()).callOnActivityResult(screen.requestCode, result.getResultCode(), result.getResultIntent());
                }
                below.restart().resume();
            }
        }
        return finished;
    }

    // ---- a person at the keyboard ----

    /** Reads actions from the input, one a line, and prints the screen after each. */
    public void converse(BufferedReader in, PrintStream out) throws Exception {
        out.print(screen());
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+", 3);
            if (words[0].isEmpty()) continue;
            try {
                switch (words[0]) {
                    case "tap": tap(line.trim().substring(4)); break;
                    case "tapin": tapIn(words[2], words[1]); break;
                    case "type": type(words[1], words.length > 2 ? words[2] : ""); break;
                    case "pull": pull(words[1]); break;
                    case "pick": pick(words[1], Integer.parseInt(words[2])); break;
                    case "back": back(); break;
                    case "wait": waitMs(Long.parseLong(words[1])); break;
                    case "show": break;
                    case "png": png(words[1]); out.println("saved " + words[1]); break;
                    case "lock":
                        if (words[1].equals("in")) Locks.bringInRange(words[2]); else Locks.takeAway(words[2]);
                        settle();
                        break;
                    case "location": location(Double.parseDouble(words[1]), Double.parseDouble(words[2])); break;
                    case "network": network(words[1].equals("on")); break;
                    case "quit": return;
                    default: out.println(HELP); continue;
                }
            } catch (RuntimeException e) {
                out.println("! " + e.getMessage());
            }
            out.print(screen());
        }
    }

    static final String HELP = "actions: tap <id|text>, tapin <id> <row text>, type <id> <text>, pick <list id> <row>, pull <id>, back, "
            + "wait <ms>, show, "
            + "png <file>, lock in|out <lock id>, location <lat> <lon>, network on|off, quit";
}
