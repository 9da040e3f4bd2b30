/*
 * Sets up the app as a device process would for the tests and the launcher. One lazily started
 * ContentServer serves the whole JVM run. A SecurityManager turns the app's System.exit into an
 * Exit error, and processEnds first resets the local store's statics and the shared AudioPlayer,
 * so later tests start as if in a new process. The idle, until and nextStarted helpers advance the
 * Robolectric main looper in 100 ms steps with short real sleeps, so background threads can post
 * results. launch chains them in a fixed order: reset the player, start the server, set the device
 * id, build Cover, then start the activity Cover asks for.
 */
package me.misavex.library.newconceptuu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;


import com.evdario.stub.ContentServer;
import com.evdario.util.AudioPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Runs the app the way a device does, for the tests and the launcher: the content-server stand-in
 * on the host that the app.host property names (one server for the whole run), a device id, and
 * the screens reached from Cover.
 */
public final class AppRun {
    /**
     * Shared by every test in the JVM; it is only assigned inside the synchronized server(), so
     * concurrent callers never start two servers.
     */
    private static ContentServer server;
    /** The content server's data folder (see ContentServer for its layout). */
    public static File serverData;

    /**
     * Only the first call does any work; later calls return the running instance, and serverData
     * keeps the folder from that first call.
     */
    public static synchronized ContentServer server() throws Exception {
        if (server == null) {
            // Only the port after the first ':' is used here; for the default value, substring
            // gives "18731". The property must therefore contain ':port', or parseInt receives the
            // whole string.
            String host = System.getProperty("app.host", "127.0.0.1:18731");
            serverData = Files.createTempDirectory("content").toFile();
            // The exit trap goes in before the server starts, so app code reached from any later
            // test is already covered.
            trapExit();
            server = new ContentServer(serverData, Integer.parseInt(host.substring(host.indexOf(':') + 1))).start();
        }
        return server;
    }

    /** Thrown in place of the app's System.exit, so that a test sees it and the run goes on. */
    public static class Exit extends Error {
        /**
         * It extends Error rather than Exception, so an app's catch (Exception) block does not
         * swallow it and it reaches the test.
         */
        Exit() { super("System.exit"); }
    }

    @SuppressWarnings("removal")
    public static synchronized void trapExit() {
        // Installs at most once per JVM; an existing manager, whether this one or another, is left
        // as it is.
        if (System.getSecurityManager() != null) return;
        System.setSecurityManager(new SecurityManager() {
            // Every permission check passes, so exit checks are the only thing this manager
            // changes.
            @Override public void checkPermission(java.security.Permission perm) { }
            @Override public void checkExit(int status) {
                // Walks the stack of the exit call. The exit is refused only when some frame
                // belongs to a com.evdario. class; any other caller, such as the test runner,
                // still exits normally.
                for (StackTraceElement e : new Throwable().getStackTrace()) {
                    if (e.getClassName().startsWith("com.evdario.")) {
                        // The process-end reset runs before the throw, so the test that catches
                        // Exit already sees the store and the player in their fresh state.
                        processEnds();
                        throw new Exit();
                    }
                }
            }
        });
    }

    /** Forgets the local store's statics, as a new process starts with them empty (its file stays). */
    public static void forgetStore() {
        // Each named static is cleared through reflection with a null target. If a field is
        // missing, a RuntimeException stops the run instead of leaving some of them set.
        for (String name : new String[] {"storage", "database", "storagePath", "appContext"}) {
            try {
                Field f = com.evdario.util.BookDataStore.class.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * What the end of the process does: the app closed the local store before System.exit, and a
     * new process opens it afresh.
     */
    static void processEnds() {
        // The store is forgotten first, then the player is rebuilt.
        forgetStore();
        // The one AudioPlayer of the process was released: a new process starts with a live player,
        // whose end-of-track listener (AudioPlayer's own) advances that one instance's playlist.
        try {
            // getInstance still returns the same object, so code holding it keeps working; only
            // its private player field is swapped.
            AudioPlayer p = AudioPlayer.getInstance();
            Field f = AudioPlayer.class.getDeclaredField("player");
            f.setAccessible(true);
            MediaPlayer mp = new MediaPlayer();
            // AudioPlayer$1 is built with p as its enclosing AudioPlayer. Its completion callbacks
            // therefore act on the same singleton whose field is set below.
            Constructor<?> c = Class.forName("com.evdario.util.AudioPlayer$1").getDeclaredConstructor(AudioPlayer.class);
            c.setAccessible(true);
            mp.setOnCompletionListener((MediaPlayer.OnCompletionListener) c.newInstance(p));
            f.set(p, mp);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes ANDROID_ID into the Robolectric application's secure settings, so later reads of that
     * id by the app return this value.
     */
    public static void setDeviceId(String id) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** Runs the main looper for ms of clock time, letting worker threads post in between. */
    public static void idle(long ms) throws InterruptedException {
        // Advances the looper's clock in 100 ms steps, each followed by 20 ms of real sleep for
        // worker threads. For example, ms = 250 gives steps at t = 0, 100 and 200, which is 300 ms
        // of looper time.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // A final idle runs whatever was posted during the last sleep without moving the clock
        // further.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and lets workers post) until done holds or ms of clock time pass; done's last value. */
    public static boolean until(long ms, java.util.concurrent.Callable<Boolean> done) throws Exception {
        // done is checked before each 100 ms step, so a condition that already holds costs no
        // idling. The result is a fresh call of done, not a timeout flag.
        for (long t = 0; t < ms && !done.call(); t += 100) idle(100);
        return done.call();
    }

    /** Waits (up to 20 s of clock time) for the next activity that the app starts. */
    public static Intent nextStarted() throws InterruptedException {
        // 200 rounds of idle(100) give 20 s of looper time but only about 4 s of real sleep. The
        // method returns null if nothing was started in that time.
        for (int i = 0; i < 200; i++) {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) return intent;
            idle(100);
        }
        return null;
    }

    /** Starts the activity that an intent names, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws Exception {
        // The intent must name an explicit component; its class is loaded by name and the cast to
        // T is unchecked.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start, resume and making it visible; the idle
        // afterwards drains anything those callbacks posted.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** The one AudioPlayer of the process, stopped (processEnds gives it a new player after an exit). */
    public static void livePlayer() {
        // Stops and clears any playback that an earlier test left on the shared player.
        AudioPlayer.getInstance().reset();
    }

    /** Launches Cover with a device id and follows it to the screen it opens (House). */
    public static Activity launch() throws Exception {
        // The device id is set before Cover is built, because Cover checks it at startup:
        // CoverTest shows an unknown id ending in an exit.
        livePlayer();
        server();
        setDeviceId("robolectric-device-01");
        Robolectric.buildActivity(Cover.class).setup();
        // null when Cover starts nothing within the 20 s wait; launch then returns null instead of
        // a screen.
        Intent house = nextStarted();
        return house == null ? null : start(house);
    }
}
