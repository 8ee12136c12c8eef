/*
 * Drives the game inside a Robolectric test JVM as if it ran on a device. start resets game
 * statics, gives the SurfaceView shadow a fresh Screen, builds the activity and feeds it surface
 * callbacks. tap, drag, key, type and press then act on the game view or the newest dialog, and
 * every wait advances the main looper and calls idle, which logs new dialogs, scene changes,
 * started intents and finishing. The log, screen, controller and activity are static and shared
 * with the test classes, which read them to decide when to go on. play pairs its start with stop
 * and stopServers in a finally block.
 */
package app.game;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import game.engine.GameSurfaceView2;
import smpxg.egggzlite.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * The run example: the host's part of Android for the game under Robolectric.
 * It starts the stand-in servers of stubs/, builds the game's Activity, hands the game view a
 * 480x320 screen, plays a script of player input (-Dplay.script=FILE) and saves shots (-Dplay.out=DIR).
 * mvn -q test -Dtest=Play -Dplay.script=play/menu.txt -Dplay.out=target/play [-Dplay.licence=behind]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Play.ScreenShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {

    /** The window's surface: lockCanvas hands out a Canvas over a 480x320 Bitmap. */
    public static class Screen extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * The game draws into frame through lockCanvas, while shown holds the last posted frame,
         * so a shot sees a frame the game posted, not one it is still drawing.
         */
        final Bitmap frame = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
        final Bitmap shown = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(frame);

        @Override
        public Canvas lockCanvas() {
            // The same Canvas is returned on every lock and nothing here clears it, so each frame
            // starts from the previous frame's pixels.
            return canvas;
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas c) {
            // Posting copies the whole frame into shown under the lock that shot also takes, so a
            // copy and a shot never interleave.
            new Canvas(shown).drawBitmap(frame, 0, 0, null);
        }

        /**
         * Returns a separate immutable Bitmap, so later posts do not change a shot a test is still
         * comparing, as PauseTest does with sameAs.
         */
        public synchronized Bitmap shot() {
            return shown.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    /**
     * ScreenShadow hands this object to every SurfaceView that asks for its holder, so start
     * assigns it before the activity is built.
     */
    static Screen screen;

    @Implements(SurfaceView.class)
    public static class ScreenShadow extends ShadowSurfaceView {
        @Implementation
        protected SurfaceHolder getHolder() {
            return screen;
        }
    }

    /** A game's own exit (Runtime.halt) ends the game, not the JVM. */
    @SuppressWarnings("removal")
    static class ExitTrap extends SecurityManager {
        /**
         * Empty, so every other permission check passes, including stop's own
         * setSecurityManager(null).
         */
        @Override
        public void checkPermission(java.security.Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            // The flag is set before the throw, so play's loop and SafeModeTest see the exit
            // wherever the exception ends up being caught.
            halted = true;
            throw new SecurityException("the game halted");
        }
    }

    static boolean halted;
    static stubs.LicenseServer licenceServer;
    static stubs.NewsServer newsServer;
    static ActivityController<main> controller;
    static main activity;
    /**
     * Every line said since the last start; tests search it, and forDialog counts from its size.
     */
    static List<String> log = new ArrayList<String>();
    /**
     * Dialogs already reported, so idle logs each shown dialog once.
     */
    static List<Dialog> seenDialogs = new ArrayList<Dialog>();
    /**
     * Last scene name reported; idle logs a line only when the name it reads differs.
     */
    static String scene = "";

    /** Starts the stand-ins on loopback ports and points the program's server settings at them. */
    static void startServers(boolean licence) throws Exception {
        if (licence) {
            // Port 0 is passed to the server, and the URL it reports afterwards is what the game
            // is given.
            licenceServer = new stubs.LicenseServer(0);
            licenceServer.start();
            System.setProperty("egggz.licence.url", licenceServer.getUrl());
        } else {
            // Without the licence server, the licence URL points at a fixed loopback address where
            // nothing from here is started; the news server, serving stubs/news.txt, starts either
            // way.
            System.setProperty("egggz.licence.url", "http://127.0.0.1:9/licence");
        }
        newsServer = new stubs.NewsServer(0, "stubs/news.txt");
        newsServer.start();
        System.setProperty("egggz.news.url", newsServer.getUrl());
    }

    static void stopServers() {
        // Each server is stopped only if started, and both fields are cleared, so a second call
        // does nothing.
        if (licenceServer != null) {
            licenceServer.stop();
        }
        if (newsServer != null) {
            newsServer.stop();
        }
        licenceServer = null;
        newsServer = null;
    }

    /** Stores the Safe Mode choice, the way dialog type 5 does. */
    static void storeSafeMode() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The file name carries the installed versionCode, so the choice belongs to the running
        // version; SafeModeTest writes 1 into the same file instead of 3.
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        FileOutputStream out = app.openFileOutput("_startrep" + version, 0);
        out.write(3);
        out.close();
    }

    /** The program's real start, then the window's surface. */
    @SuppressWarnings("removal")
    static main start(boolean behindLicence) throws Exception {
        // Installed once; a later start finds the ExitTrap already in place and keeps it.
        if (!(System.getSecurityManager() instanceof ExitTrap)) {
            System.setSecurityManager(new ExitTrap());
        }
        // Clears what the previous start left in the shared flag, log, dialog list and scene, so
        // checks that search the log see only this run.
        halted = false;
        log.clear();
        seenDialogs.clear();
        scene = "";
        ShadowDialog.reset();
        // a new process: the statics that the game's start doesn't set again
        Object[][] statics = {{game.engine.LevelManager.class, "instance", null}, {game.engine.AdCache.class, "instance", null},
            {game.engine.AdCache.class, "initialized", false}, {LocaleStrings.class, "props", new java.util.Properties()},
            {CardinalGame.class, "timeScale", 1.0f}, {GameState.class, "loadMode", 1}};
        // Each row holds class, field name and value; the field is made accessible and set with no
        // instance, so it must be static, and a wrong name throws NoSuchFieldException and aborts
        // start.
        for (Object[] field : statics) {
            java.lang.reflect.Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            f.setAccessible(true);
            f.set(null, field[2]);
        }
        // Made before buildActivity, since from then on ScreenShadow hands this Screen to any
        // SurfaceView that asks.
        screen = new Screen();
        // a GL start plays its sounds through MediaPlayer: any sound resource plays
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo());
        // setup drives the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(main.class).setup();
        activity = controller.get();
        // play passes true for -Dplay.licence=behind, starts no licence server then, and startApp
        // is called here directly.
        if (behindLicence) {
            activity.startApp();
        }
        // The callbacks are copied first, so one that adds or removes a callback inside
        // surfaceCreated does not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(screen.getCallbacks())) {
            callback.surfaceCreated(screen);
        }
        // The reported size matches the Screen's 480x320 bitmaps; SettingsTest later emits 960x640
        // on the same holder while the bitmaps keep their size.
        screen.emitSurfaceChanged(1, 480, 320);
        idle();
        return activity;
    }

    @SuppressWarnings("removal")
    static void stop() {
        // The game may already have finished the activity, so finish is called only when it has
        // not.
        if (!activity.isFinishing()) {
            activity.finish();
        }
        try {
            // A lifecycle step that throws is logged, not rethrown, so rendering, the thread flag
            // and the exit trap are still cleaned up.
            controller.pause().stop().destroy();
        } catch (RuntimeException e) {
            say("stop: " + e);
        }
        if (GameState.gameEngine != null) {
            GameState.gameEngine.stopRendering();
        }
        GameState.threadAlive = false;
        // Removing the trap last lets later code exit the JVM normally; the next start installs it
        // again.
        System.setSecurityManager(null);
    }

    static void say(String line) {
        log.add(line);
        System.out.println(line);
    }

    static GameSurfaceView2 view() {
        return (GameSurfaceView2) GameState.gameEngine;
    }

    /** Runs the main looper and prints what the player would see change. */
    static void idle() {
        try {
            // Runs only tasks already due; the simulated clock does not move here, waitSeconds
            // moves it.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (SecurityException e) {
            say("exit: " + e.getMessage());
        }
        // getShownDialogs also returns dialogs closed again, hence the isShowing check; a dialog
        // opened and closed between two idles is never logged.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!seenDialogs.contains(dialog) && dialog.isShowing()) {
                seenDialogs.add(dialog);
                say("dialog: " + describe(dialog));
            }
        }
        String name = scene;
        try {
            // With no renderer the name reads as empty, so a renderer going away logs "scene: ".
            name = GameState.renderer == null ? "" : GameState.renderer.getCurrentLevelName();
        } catch (java.util.ConcurrentModificationException e) {
            // the game thread is adding its scenes: the scene is read at the next idle
        }
        if (!name.equals(scene)) {
            scene = name;
            say("scene: " + name);
        }
        Intent intent;
        // Drains every activity the game started since the last idle, logging each intent's action
        // and data.
        while (activity != null && (intent = shadowOf(activity).getNextStartedActivity()) != null) {
            say("intent: " + intent.getAction() + " " + intent.getData());
        }
        // "finished" is logged once per start, because only start clears the log.
        if (activity != null && activity.isFinishing() && !log.contains("finished")) {
            say("finished");
        }
    }

    static String describe(Dialog dialog) {
        StringBuilder s = new StringBuilder();
        if (dialog instanceof AlertDialog) {
            AlertDialog alert = (AlertDialog) dialog;
            CharSequence message = shadowOf(alert).getMessage();
            // Some dialogs carry their text in profilename_view instead of the alert message; an
            // empty message falls back to that view, or to nothing.
            if (message == null || message.length() == 0) {
                TextView text = alert.findViewById(R.id.profilename_view);
                message = text == null ? "" : text.getText();
            }
            s.append(message);
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                // A button counts only if it exists, is visible (0 is View.VISIBLE) and has text,
                // in the order positive, neutral, negative; so the Safe Mode question logs
                // "[Normal Mode] [Safe Mode] [Cancel]" and press("neutral") picks Safe Mode.
                if (alert.getButton(which) != null && alert.getButton(which).getVisibility() == 0 && alert.getButton(which).getText().length() > 0) {
                    s.append(" [").append(alert.getButton(which).getText()).append("]");
                }
            }
        } else if (dialog instanceof android.app.ProgressDialog) {
            // A ProgressDialog logs only as "progress"; any other kind logs nothing after "dialog:
            // ".
            s.append("progress");
        }
        return s.toString();
    }

    /** The newest dialog still open, or the newest open one holding the text field. */
    static AlertDialog openDialog(boolean withText) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the newest shown dialog backwards and skips closed ones; with withText
        // only a dialog containing profilename_edit qualifies.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog instanceof AlertDialog && dialog.isShowing() && (!withText || dialog.findViewById(R.id.profilename_edit) != null)) {
                return (AlertDialog) dialog;
            }
        }
        throw new IllegalStateException("no dialog is open");
    }

    static void waitSeconds(double seconds) {
        // end is on the looper's simulated clock and realEnd on the wall clock; the loop runs on
        // real time, so other threads get real time while the looper moves in 20 ms steps.
        long end = SystemClock.uptimeMillis() + (long) (seconds * 1000);
        long realEnd = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < realEnd) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            try {
                // Each round advances the main looper 20 ms and runs what became due; a game exit
                // thrown from there is logged.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            } catch (SecurityException e) {
                say("exit: " + e.getMessage());
            }
            idle();
        }
        // Sleeping and work make each round longer than 20 ms of real time, so the simulated clock
        // ends short, e.g. 60 rounds in 1.5 s move it only 1.2 s; this last idle runs what is due
        // without moving it further.
        if (SystemClock.uptimeMillis() < end) {
            idle();
        }
    }

    static void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, meta state is 0, and the event goes straight to
        // the game view.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view().dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // The 0.1 s between down and up and the 0.3 s after let the game see the press before the
        // release and react before the next step.
        waitSeconds(0.1);
        touch(MotionEvent.ACTION_UP, x, y);
        waitSeconds(0.3);
    }

    static void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        // Ten MOVE events, 0.03 s apart, walk in equal parts to the end: from (100, 100) to (200,
        // 150) the third is at (130, 115); UP is sent at the exact end point.
        for (int i = 1; i <= 10; i++) {
            waitSeconds(0.03);
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        waitSeconds(0.3);
    }

    static void key(String name) {
        // name is the part after KEYCODE_, e.g. "BACK" or "SLASH"; an unknown name yields
        // KEYCODE_UNKNOWN, which is still sent.
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        view().onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        view().onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        waitSeconds(0.2);
    }

    static void type(String text) {
        // Throws IllegalStateException if no open dialog holds the name field; the text is only
        // set, a press confirms it.
        EditText edit = openDialog(true).findViewById(R.id.profilename_edit);
        edit.setText(text);
        idle();
    }

    static void press(String button) {
        // Any word other than positive or negative selects the neutral button.
        int which = button.equals("positive") ? AlertDialog.BUTTON_POSITIVE : button.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
        try {
            // The click may end the game; its exit is logged as in idle.
            openDialog(false).getButton(which).performClick();
        } catch (SecurityException e) {
            say("exit: " + e.getMessage());
        }
        waitSeconds(0.2);
    }

    static void shot(File dir, String name) throws Exception {
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
        // Saves the last posted frame as name.png in dir, e.g. "shot menu" writes menu.png.
        screen.shot().compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        say("shot: " + new File(dir, name + ".png"));
    }

    /** Plays one script line. */
    static void step(String line, File out) throws Exception {
        // Splits into the command word and the rest, then the rest into arguments: "tap 240 166"
        // calls tap(240, 166), while type takes the whole rest, so "type a b!c_2" keeps its space.
        String[] w = line.trim().split("\\s+", 2);
        String[] a = w.length > 1 ? w[1].split("\\s+") : new String[0];
        switch (w[0]) {
            case "wait": waitSeconds(Double.parseDouble(a[0])); break;
            case "tap": tap(Float.parseFloat(a[0]), Float.parseFloat(a[1])); break;
            case "drag": drag(Float.parseFloat(a[0]), Float.parseFloat(a[1]), Float.parseFloat(a[2]), Float.parseFloat(a[3])); break;
            case "key": key(a[0]); break;
            case "type": type(w.length > 1 ? w[1] : ""); break;
            case "press": press(a[0]); break;
            case "shot": shot(out, a[0]); break;
            // Blank lines and lines starting with # pass silently; the # must be the very first
            // character, as this check uses the untrimmed line.
            default: if (line.trim().length() > 0 && !line.startsWith("#")) say("unknown step: " + line);
        }
    }

    @Test
    public void play() throws Exception {
        String script = System.getProperty("play.script", "play/menu.txt");
        File out = new File(System.getProperty("play.out", "target/play"));
        // Only the exact value behind turns the licence server off.
        boolean behind = "behind".equals(System.getProperty("play.licence"));
        startServers(!behind);
        try {
            storeSafeMode();
            start(behind);
            for (String line : Files.readAllLines(new File(script).toPath())) {
                // Ends at a game exit; once the activity is finishing, shot lines still run and
                // the first other line ends the script.
                if (halted || activity.isFinishing() && !line.startsWith("shot")) {
                    break;
                }
                say("> " + line);
                step(line, out);
            }
            idle();
            // Lists the app's stored files, so a run shows which files the script left.
            say("files: " + Arrays.toString(RuntimeEnvironment.getApplication().fileList()));
        } finally {
            // Runs even when a step throws, so the exit trap and servers do not outlive the run.
            stop();
            stopServers();
        }
    }
}
