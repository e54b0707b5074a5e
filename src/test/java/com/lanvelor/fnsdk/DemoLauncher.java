/*
 * Runs a script against a Robolectric DemoActivity: run echoes each line, step dispatches its
 * verb, and settle drains the main looper while report prints whatever appeared since the last
 * look. System.out is teed into printed, so expect can search earlier output, but only up to mark,
 * the size before the current line's echo. The identity maps and counters remember what was
 * already reported, so each dialog appearance, permission request, toast and demo log line prints
 * once. Dialog pictures and shot images go under target/screens.
 */
package com.lanvelor.fnsdk;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvelor.fnsdk.core.FNGuestManager;
import com.lanvelor.fnsdk.core.SsjjFNSplashManager;
import com.lanvelor.fnsdk.demo.u3d.DemoActivity;
import com.lanvelor.fnsdk.lang.SsjjFNLang;
import com.lanvelor.fnsdk.stub.FNServer;
import com.lanvelor.fnsdk.stub.FNServerLang;
import com.lanvelor.fnsdk.lib.sdk.FNBack;
import com.lanvelor.fnsdk.lib.sdk.FNParam;
import com.lanvelor.fnsdk.lib.sdk.FNSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: mvn -q test -Dtest=DemoLauncher -Dscript=scripts/start.txt
 * Starts DemoActivity and plays the host's part from a script: Android (activities the SDK starts,
 * permission answers, the main looper), the Unity game (bridge calls) and the person (clicks by text).
 * Prints each dialog, toast, started activity, UnitySendMessage and FNAdapterDemo's own log of each adapter
 * call (DEMO ...); dialogs are saved under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DemoLauncher {

    /**
     * Copy of every byte printed since run began; expect searches it.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<DemoActivity> demo;
    /**
     * The demo activity first, then each activity report builds from a started intent; finishing
     * ones are dropped, except the demo.
     */
    private final List<Activity> activities = new ArrayList<Activity>();
    /**
     * Last seen showing state per dialog; identity keys keep distinct dialog objects apart
     * whatever equals says.
     */
    private final Map<Dialog, Boolean> dialogs = new IdentityHashMap<Dialog, Boolean>();
    /**
     * Picture name given when a dialog is printed, reused in its DIALOG CLOSED line.
     */
    private final Map<Dialog, String> dialogNames = new IdentityHashMap<Dialog, String>();
    /**
     * Each permission request seen: false when first reported, true once answered.
     */
    private final Map<Object, Boolean> requests = new IdentityHashMap<Object, Boolean>();
    /**
     * Activities in the order their unanswered requests were seen; answer walks it oldest first.
     */
    private final List<Activity> requesters = new ArrayList<Activity>();
    /**
     * How many shown toasts and fnsdk log entries were already read, and how many dialog pictures
     * were numbered.
     */
    private int toasts = 0;
    private int logs = 0;
    private int screens = 0;
    /** What was printed before the current script line was echoed; expect looks only there. */
    private int mark = 0;

    @Test
    public void run() throws Exception {
        // Without -Dscript the start script is used.
        String script = System.getProperty("script", "scripts/start.txt");
        List<String> lines = Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8);
        final PrintStream out = System.out;
        // Every byte goes both to the real output and into printed; UTF-8 with autoflush keeps the
        // two alike, so expect decodes printed as UTF-8.
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) { out.write(b); printed.write(b); }
            @Override public void write(byte[] b, int off, int len) { out.write(b, off, len); printed.write(b, off, len); }
        }, true, "UTF-8"));
        try {
            System.out.println("SCRIPT " + script);
            System.out.println("START com.lanvelor.fnsdk.demo.u3d.DemoActivity");
            // setup takes the activity through create, start and resume, as a launch does.
            demo = Robolectric.buildActivity(DemoActivity.class).setup();
            activities.add(demo.get());
            // Settling before the first line prints the startup output, so the first expect can
            // match it.
            settle();
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i).trim();
                // Skipped lines still advance i, so a failure names the line's position in the
                // script file.
                if (line.isEmpty() || line.startsWith("#")) continue;
                // Set before the echo, so expect never matches its own echoed text.
                mark = printed.size();
                System.out.println("> " + line);
                try {
                    step(line);
                } catch (Throwable e) {
                    // Any failure stops the run, naming script, position and line text.
                    throw new AssertionError(script + ":" + (i + 1) + ": " + line + ": " + e, e);
                }
                settle();
            }
            System.out.println("END " + script);
        } finally {
            // The real output comes back even when a line fails.
            System.setOut(out);
        }
    }

    /** One script line. A new verb is one more case here. */
    private void step(String line) throws Exception {
        // Only the first run of whitespace splits, so rest keeps inner spaces, as in JSON.
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "unity": unity(rest); break;
            case "java": java(rest); break;
            case "click": click(rest); break;
            case "grant": answer(true); break;
            case "deny": answer(false); break;
            case "life": life(rest); break;
            case "result": {
                String[] a = rest.split("\\s+");
                Intent data = a.length > 2 ? new Intent().setData(Uri.parse(a[2])) : null;
                shadowOf(demo.get()).callOnActivityResult(Integer.parseInt(a[0]), Integer.parseInt(a[1]), data);
                break;
            }
            case "wait": pass(Long.parseLong(rest)); break;
            case "shot": shot(rest); break;
            case "splash":
                SsjjFNSplashManager.showSplash(demo.get());
                // Prints whether the latest dialog is showing once showSplash returns.
                System.out.println("SPLASH showing " + ShadowDialog.getLatestDialog().isShowing());
                break;
            case "server":
                // server close <login|pay> <msg>: the game operator's switch on the stand-in; URL_CFG answers it from then on
                String[] c = rest.split("\\s+", 3);
                // Without a message word the closed entry holds an empty message; any first word
                // other than close switches the language class instead.
                if (c[0].equals("close")) FNServer.closed.put(c[1], c.length > 2 ? c[2] : "");
                else SsjjFNLang.setLang(FNServerLang.class);
                break;
            case "guest": {
                // As a Java game: FNGuestManager.getInstance().<name>(activity), or <name>() where it takes no activity
                Object ret;
                try {
                    // The Activity form is tried first, then the no-argument one; a name with
                    // neither throws out of step and fails the line.
                    ret = FNGuestManager.class.getMethod(rest, Activity.class).invoke(FNGuestManager.getInstance(), demo.get());
                } catch (NoSuchMethodException e) {
                    ret = FNGuestManager.class.getMethod(rest).invoke(FNGuestManager.getInstance());
                }
                System.out.println("GUEST " + rest + " -> " + ret);
                break;
            }
            case "expect":
                // Only output from before this line's echo counts, so expect checks what earlier
                // lines produced.
                if (!new String(printed.toByteArray(), 0, mark, StandardCharsets.UTF_8).contains(rest))
                    throw new AssertionError("not printed: " + rest);
                System.out.println("OK " + rest);
                break;
            // run turns this into an AssertionError naming the line.
            default: throw new IllegalArgumentException("unknown verb " + w[0]);
        }
    }

    /** As the Unity game: unity Bridge setCallbackDefault|isSupport|invoke|init ... */
    private void unity(String rest) throws Exception {
        // unity <Bridge> <method> <args>, with Bridge a simple class name in the unity.sdk
        // package, as in unity FNSDKUnity invoke login {}.
        String[] a = rest.split("\\s+", 3);
        Class<?> bridge = Class.forName("com.lanvelor.fnsdk.unity.sdk." + a[0]);
        String args = a.length > 2 ? a[2] : "";
        Object ret;
        if ("setCallbackDefault".equals(a[1])) {
            String[] m = args.split("\\s+");
            // Two words, passed in order as the two string arguments.
            ret = bridge.getMethod(a[1], String.class, String.class).invoke(null, m[0], m[1]);
        } else if ("isSupport".equals(a[1])) {
            ret = bridge.getMethod(a[1], String.class).invoke(null, args);
        } else if ("invoke".equals(a[1])) {
            String[] m = args.split("\\s+", 2);
            // Tag, then JSON, which defaults to {}.
            ret = bridge.getMethod(a[1], String.class, String.class).invoke(null, m[0], m.length > 1 ? m[1] : "{}");
        } else if ("init".equals(a[1])) {
            // FNSDKUnity / FNCustomUnity init(FNParam, FNBack): the game builds the FNParam, here from the json.
            ret = bridge.getMethod(a[1], FNParam.class, FNBack.class).invoke(null, new FNParam(args), new FNBack() {
                @Override
                public void onBack(int code, String msg, FNParam param) {
                    // Prints the init answer under the bridge's name.
                    System.out.println("BACK " + a[0] + ".init " + code + " " + msg);
                }
            });
        } else {
            throw new IllegalArgumentException("unknown bridge call " + a[1]);
        }
        // ret is the static method's return value, null for a void method.
        System.out.println("UNITY " + a[0] + "." + a[1] + " " + args + " -> " + ret);
    }

    /** As a Java game: FNSDK.invoke(tag, param, back). */
    private void java(String rest) {
        String[] a = rest.split("\\s+", 2);
        final String tag = a[0];
        // $FILES stands for the app's files directory, a place the game may write and FNFileProvider shares
        String json = (a.length > 1 ? a[1] : "{}").replace("$FILES", app.getFilesDir().getPath());
        // A synchronous answer prints its BACK line before the JAVA line, since JAVA is printed
        // only after invoke returns.
        Object ret = FNSDK.invoke(tag, new FNParam(json), new FNBack() {
            @Override
            public void onBack(int code, String msg, FNParam param) {
                System.out.println("BACK " + tag + " " + code + " " + msg + " " + (param == null ? null : param.toJson()));
            }
        });
        System.out.println("JAVA " + tag + " -> " + ret);
    }

    /** As Android: answers the oldest pending permission request. */
    private void answer(boolean grant) {
        // Only each activity's latest request is considered; already answered ones are skipped.
        for (Activity a : requesters) {
            ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
            if (r == null || Boolean.TRUE.equals(requests.get(r))) continue;
            // Marked answered so the next grant or deny moves on to another request.
            requests.put(r, true);
            int[] results = new int[r.requestedPermissions.length];
            Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            // The app-level grant or deny keeps later permission checks in line with the answer.
            if (grant) shadowOf(app).grantPermissions(r.requestedPermissions);
            else shadowOf(app).denyPermissions(r.requestedPermissions);
            System.out.println("PERMISSIONS " + (grant ? "granted " : "denied ") + Arrays.toString(r.requestedPermissions));
            a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
            return;
        }
        // A grant or deny with nothing pending fails the line.
        throw new IllegalStateException("no permission request pending");
    }

    private void life(String rest) {
        String[] a = rest.split("\\s+", 2);
        switch (a[0]) {
            case "onPause": demo.pause(); break;
            case "onResume": demo.resume(); break;
            case "onStop": demo.stop(); break;
            case "onRestart": demo.restart(); break;
            case "onStart": demo.start(); break;
            case "onDestroy": demo.destroy(); break;
            case "onNewIntent": // with a uri, as a browser delivers a link: VIEW, BROWSABLE
                // Without a uri a plain intent to DemoActivity is delivered.
                demo.newIntent(a.length < 2 ? new Intent(app, DemoActivity.class)
                        : new Intent(Intent.ACTION_VIEW, Uri.parse(a[1])).addCategory(Intent.CATEGORY_BROWSABLE));
                break;
            // Always request 0, RESULT_OK and an empty intent; the result verb covers other codes.
            case "onActivityResult": shadowOf(demo.get()).callOnActivityResult(0, Activity.RESULT_OK, new Intent()); break;
            default: throw new IllegalArgumentException("unknown lifecycle call " + rest);
        }
    }

    /** Runs the main looper (clock included) and lets background threads work for ms. */
    private void pass(long ms) throws InterruptedException {
        // Each 20 ms step sleeps so background threads can run, advances the clock so delayed main
        // tasks fall due, then settles; wait 50 takes three steps, 60 ms.
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(20);
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            settle();
        }
    }

    /** Runs the main looper's due tasks one by one, reporting after each, so a dialog is seen as it was shown. */
    private void settle() {
        report();
        // Idleness is rechecked after each task, so tasks posted by tasks run too; delayed tasks
        // wait for a clock advance.
        while (!ShadowLooper.shadowMainLooper().isIdle()) {
            ShadowLooper.shadowMainLooper().runOneTask();
            report();
        }
    }

    /** Prints what appeared since the last look: started activities, permission requests, dialogs, toasts. */
    private void report() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            // Permission intents are skipped here; requests are picked up below from each
            // activity's latest request.
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction())) continue;
            System.out.println("STARTED " + started + " " + (started.getExtras() == null ? "" : started.getExtras()));
            Class<?> c = null;
            try {
                // Only explicit intents can be built; a class missing from the classpath gets a
                // note and no activity.
                c = started.getComponent() == null ? null : Class.forName(started.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                System.out.println("  (no such activity here)");
            }
            if (c != null && Activity.class.isAssignableFrom(c)) {
                @SuppressWarnings("unchecked")
                Activity a = Robolectric.buildActivity((Class<? extends Activity>) c, started).setup().get();
                activities.add(a);
                System.out.println("  created " + c.getSimpleName());
            }
        }
        for (Activity a : new ArrayList<Activity>(activities)) {
            // The demo activity is never dropped, so activities never empties and shot always has
            // a window.
            if (a.isFinishing() && a != demo.get()) {
                activities.remove(a);
                System.out.println("FINISHED " + a.getClass().getSimpleName());
            }
            ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
            // A request is reported and queued only the first time it is seen.
            if (r != null && !requests.containsKey(r)) {
                requests.put(r, false);
                requesters.add(a);
                System.out.println("PERMISSION REQUEST " + Arrays.toString(r.requestedPermissions) + " code " + r.requestCode);
            }
        }
        // Prints a dialog on each change to showing and DIALOG CLOSED on each change to hidden; a
        // dialog shown again is printed and numbered again.
        for (Dialog d : new ArrayList<Dialog>(ShadowDialog.getShownDialogs())) {
            boolean now = d.isShowing();
            Boolean before = dialogs.put(d, now);
            if (now && !Boolean.TRUE.equals(before)) printDialog(d);
            if (!now && Boolean.TRUE.equals(before)) System.out.println("DIALOG CLOSED " + dialogNames.get(d));
        }
        // Only fnsdk entries beginning with the 15-character prefix fnsdk: [demo]: are printed,
        // without it; logs still steps past every other entry once.
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("fnsdk");
        for (; logs < log.size(); logs++) {
            if (log.get(logs).msg.startsWith("fnsdk: [demo]: ")) System.out.println("DEMO " + log.get(logs).msg.substring(15));
        }
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            // The toast's text is read by reflection from its shadow's text field.
            Object text = ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text");
            System.out.println("TOAST " + text);
        }
    }

    private void printDialog(Dialog d) {
        View root = d.getWindow().getDecorView();
        // The size is kept so restore can put it back after the 720-pixel-wide layout used for
        // printing and the picture.
        int w = root.getWidth(), h = root.getHeight();
        layout(root);
        System.out.println("DIALOG");
        printViews(root);
        // Names follow order of appearance: 01-dialog, 02-dialog and so on.
        dialogNames.put(d, String.format("%02d-dialog", ++screens));
        save(root, dialogNames.get(d));
        restore(root, w, h);
    }

    private void printViews(View v) {
        // An invisible or gone view hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof AdapterView) {
            AdapterView<?> av = (AdapterView<?>) v;
            int count = av.getAdapter() == null ? 0 : av.getAdapter().getCount();
            // At most 30 rows are printed; with 45 rows the summary says 15 more, up to the text
            // of row 44.
            for (int i = 0; i < Math.min(count, 30); i++)
                System.out.println("  row: " + rowText(av, i));
            if (count > 30) System.out.println("  rows: " + (count - 30) + " more, up to " + rowText(av, count - 1));
        } else if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                String id = idName(v);
                // Button is checked first because it is also a TextView; then an id ending in
                // title, any case, or exactly message, else text.
                String kind = v instanceof Button ? "button" : id.toLowerCase().endsWith("title") ? "title" : "message".equals(id) ? "message" : "text";
                System.out.println("  " + kind + ": " + norm(t));
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printViews(g.getChildAt(i));
        }
    }

    private String idName(View v) {
        try {
            // Some ids have no resource entry, and the lookup throws; such views get an empty id
            // name.
            return v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "";
        }
    }

    /** The text of one list row: the item itself if it is text, else the texts of its view. */
    private String rowText(AdapterView<?> av, int pos) {
        Adapter adapter = av.getAdapter();
        // For non-text items a fresh row view is built with getView, its texts joined by " | ".
        Object item = adapter.getItem(pos);
        if (item instanceof CharSequence) return norm((CharSequence) item);
        List<String> texts = new ArrayList<String>();
        collectTexts(adapter.getView(pos, null, av), texts);
        return String.join(" | ", texts);
    }

    /** Text as printed and as matched by click: trimmed, each line break as one space. */
    private static String norm(CharSequence text) {
        // "  Pay\n  now " becomes "Pay now".
        return text.toString().trim().replaceAll("\\s*\n\\s*", " ");
    }

    private void collectTexts(View v, List<String> texts) {
        // A TextView with text is added before any children are visited.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(norm(((TextView) v).getText()));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), texts);
    }

    /** As the person: clicks the view or row with this text, newest showing dialog first, then every window. */
    private void click(String text) {
        List<View> roots = new ArrayList<View>();
        // Showing dialogs are searched newest first.
        List<Dialog> shown = new ArrayList<Dialog>(ShadowDialog.getShownDialogs());
        Collections.reverse(shown);
        for (Dialog d : shown) if (d.isShowing()) roots.add(d.getWindow().getDecorView());
        // Other windows come from WindowManagerGlobal's private mViews list, reversed so its later
        // entries are searched first.
        List<View> windows = new ArrayList<View>(ReflectionHelpers.<List<View>>getField(
                ReflectionHelpers.callStaticMethod(android.view.WindowManagerGlobal.class, "getInstance"), "mViews"));
        Collections.reverse(windows);
        roots.addAll(windows);
        // Activity windows come last, newest first.
        for (int i = activities.size() - 1; i >= 0; i--) roots.add(activities.get(i).getWindow().getDecorView());
        for (View root : roots) {
            // The first root holding a match wins, so a dialog's text beats the same text beneath
            // it.
            if (clickIn(root, text)) {
                System.out.println("CLICKED " + text);
                return;
            }
        }
        throw new IllegalStateException("nothing to click with text " + text);
    }

    private boolean clickIn(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof AdapterView) {
            AdapterView<?> av = (AdapterView<?>) v;
            // Rows match on the same text printViews prints for them.
            for (int i = 0; av.getAdapter() != null && i < av.getAdapter().getCount(); i++) {
                if (!text.equals(rowText(av, i))) continue;
                // A row outside the visible range has no child view, so a fresh one is built.
                View row = av.getChildAt(i - av.getFirstVisiblePosition());
                if (row == null) row = av.getAdapter().getView(i, null, av);
                // a row with its own click listener takes the tap itself, as on a device
                if (row.hasOnClickListeners()) row.performClick();
                else av.performItemClick(row, i, av.getAdapter().getItemId(i));
                return true;
            }
        }
        // The whole normalized text must match exactly.
        if (v instanceof TextView && text.equals(norm(((TextView) v).getText()))) {
            // Text often sits in a TextView inside a clickable layout, so the click climbs to the
            // nearest clickable ancestor, else clicks the TextView itself.
            View target = v;
            while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
            (target.isClickable() ? target : v).performClick();
            return true;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (clickIn(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** PNG of the newest showing dialog, or of the newest activity's window. */
    private void shot(String name) {
        List<Dialog> shown = new ArrayList<Dialog>(ShadowDialog.getShownDialogs());
        Collections.reverse(shown);
        for (Dialog d : shown) {
            if (d.isShowing()) {
                save(d.getWindow().getDecorView(), name);
                return;
            }
        }
        // With no dialog showing, the newest activity's window is saved.
        save(activities.get(activities.size() - 1).getWindow().getDecorView(), name);
    }

    private void layout(View v) {
        // Exactly 720 wide and at most 1280 tall, so output does not depend on the window's own
        // size.
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
    }

    /** Gives a view back the size its window had, so a picture leaves what the app measures (a drawing cache) as it was. */
    private void restore(View v, int w, int h) {
        // A view never laid out is sent back to normal layout instead of being left at the picture
        // size.
        if (w <= 0 || h <= 0) {
            v.requestLayout();
            return;
        }
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
    }

    private void save(View v, String name) {
        int w = v.getWidth(), h = v.getHeight();
        layout(v);
        // createBitmap rejects zero sizes, hence the minimum of 1.
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getMeasuredWidth()), Math.max(1, v.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        // PNG is lossless, so the quality argument does not change the file.
        try (FileOutputStream o = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        } catch (Exception e) {
            // A write failure becomes unchecked and fails the current line.
            throw new RuntimeException(e);
        }
        System.out.println("  png: " + file.getPath());
        restore(v, w, h);
    }
}
