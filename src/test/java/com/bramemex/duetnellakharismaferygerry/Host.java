/*
 * Acts as Android's host for the tests under Robolectric. Services are built once per type and
 * reused, and dispatch drains started intents and delivers them. waitFor and settle repeatedly run
 * background work, dispatch and the main looper until all are idle or a condition holds, failing
 * after 60 seconds. The constructor must run before any screen starts: it routes AsyncTasks
 * through a counting executor, fixes media durations, mounts shared storage and registers the
 * binders of the cache and player services. It also answers permission and write-settings prompts
 * and provides an in-memory media store.
 */
package com.bramemex.duetnellakharismaferygerry;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part under Robolectric, shared by the start and the tests: it creates the services
 * the app binds and starts and hands them their intents, gives MediaPlayer media durations, and
 * mounts shared storage. It does nothing the app's own code should do.
 */
public class Host {
    /** What MediaPlayer is told each track lasts. */
    public static final int TRACK_MILLIS = 3000;

    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Keyed by class name and filled lazily by service(), so bind, start and test code all reach
     * the same instance.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Start ids given to onStartCommand increase from 1.
     */
    private int startId;
    /** The app's AsyncTasks not yet done: they run on AsyncTask's own executor, counted here. */
    private final AtomicInteger tasks = new AtomicInteger();

    public Host() {
        // Done before any screen can register receivers on the old instance.
        freshBroadcasts();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counted before the task is queued, so backgroundDone sees it even before it starts
            // running.
            tasks.incrementAndGet();
            // SERIAL_EXECUTOR runs the tasks one at a time off the main thread.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    // Decremented in finally, so a task that throws does not keep settle waiting
                    // until the timeout.
                    tasks.decrementAndGet();
                }
            });
        });
        // Every source reports TRACK_MILLIS, so any source can be prepared; a test may replace
        // this provider, as CacheTest does.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 10));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The cache service is bound by its plain intent; the player by intents of several actions.
        Intent cache = new Intent(app, AudioCacheService.class);
        // Binding the cache by its plain intent returns the binder of the instance kept in
        // services.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).onBind(cache));
        Intent player = new Intent(app, AudioService.class);
        // The player is matched by component alone, so intents of any action bind to the same
        // instance.
        shadowApp.setComponentNameAndServiceForBindService(player.getComponent(),
                service(AudioService.class).onBind(player));
    }

    /**
     * The support library keeps one LocalBroadcastManager for good, with the receivers of earlier
     * tests' screens still registered; each test starts with a fresh one.
     */
    private static void freshBroadcasts() {
        // Clears the support library's static singleton, so the next getInstance builds a new,
        // empty manager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            // create() runs the service's onCreate once; later calls return the stored instance.
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    public <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent launch) {
        // The default launch is ACTION_MAIN. setClass overrides any component of a given intent,
        // and the launcher category is always added.
        Intent intent = launch != null ? launch : new Intent(Intent.ACTION_MAIN);
        intent.setClass(app, screen).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup takes the activity through create, start, post-create and resume until it is
        // visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // Settling lets the work started by the lifecycle finish before the test goes on.
        settle();
        return controller;
    }

    /** Hands every intent started so far to its service (Robolectric lists the bind intents too). */
    public boolean dispatch() {
        boolean any = false;
        Intent intent;
        // Each getNextStartedService call removes the intent, so every intent is handled once.
        // Bind intents also set any, which makes waitFor loop again.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            any = true;
            // Bind intents are already served by the binders registered in the constructor;
            // passing them to onStartCommand would start the services as well.
            if (isBind(intent)) continue;
            try {
                Service service = service(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class));
                // Flags are always 0.
                service.onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return any;
    }

    private static boolean isBind(Intent intent) {
        // Counts as a bind intent: the player's START action, or the cache service's intent with
        // no action.
        return "com.bramemex.duetnellakharismaferygerry.audio.action.START".equals(intent.getAction())
                || intent.getAction() == null
                        && AudioCacheService.class.getName().equals(intent.getComponent().getClassName());
    }

    /**
     * Runs started services and the main looper until both are idle and the app's background work
     * (AsyncTasks, the IntentServices' threads) has ended.
     */
    public void settle() {
        // The condition is never true, so this runs until everything is idle or the time limit
        // fails it.
        waitFor(() -> false);
    }

    /**
     * Runs the app as settle does, but only until the condition holds (a download that only a cancel
     * ends is still running then); returns the condition.
     */
    public boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        // Background first: work it ends with reaches the main looper before it counts as done.
        while (!condition.getAsBoolean() && (!backgroundDone() | dispatch() | runMainLooper())) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("the app's background work did not end");
            // The 1 ms pause gives background threads time to make progress.
            sleep(1);
        }
        return condition.getAsBoolean();
    }

    private boolean backgroundDone() {
        if (tasks.get() > 0) return false;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Covers every other looper whose thread is still alive, such as IntentService
            // workers; loopers of ended threads are skipped.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle()) return false;
        }
        return true;
    }

    private static boolean runMainLooper() {
        // Returns whether messages were run, which feeds waitFor's loop.
        if (shadowOf(Looper.getMainLooper()).isIdle()) return false;
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Lets playback time pass on the main looper's clock. */
    public void pass(long millis) {
        // idleFor moves the main looper's clock forward and runs the messages that fall due, such
        // as playback progress; settle then drains any work they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** The user's switch in the system's write-settings screen (Settings.System.canWrite). */
    public void allowWriteSettings(boolean allow) {
        // MODE_ERRORED makes Settings.System.canWrite report false.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The user leaves the write-settings screen the activity opened, having set the switch. */
    public void answerWriteSettings(Activity activity, boolean allow) {
        allowWriteSettings(allow);
        // The result is always RESULT_CANCELED whatever the switch says, so only the switch's
        // state carries the answer.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
    }

    /** The user's answer in the permission prompt the activity opened, returned as the system does. */
    public void answerPermissions(Activity activity, boolean grant) {
        // The next activity started for result is taken as the permission prompt.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // Every permission asked for gets the same answer.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // When granted, the permissions are also granted to the application, so later permission
        // checks succeed.
        if (grant) shadowApp.grantPermissions(names);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Installs the media store. */
    public MediaStore mediaStore() {
        // Registers Host.MediaStore, not android.provider.MediaStore, under the "media" authority.
        return Robolectric.setupContentProvider(MediaStore.class, "media");
    }

    /** Android's media store as far as apps use it: a row's file is RELATIVE_PATH/DISPLAY_NAME in shared storage. */
    public static class MediaStore extends ContentProvider {
        /**
         * Rows exist only in memory. Ids come from files.size()+1, so the first row is id 1.
         */
        private final Map<Uri, File> files = new HashMap<>();

        /** The file behind a row's uri, or null. */
        public File file(Uri uri) {
            return files.get(uri);
        }

        @Override
        public Uri insert(Uri table, ContentValues values) {
            // Only RELATIVE_PATH and DISPLAY_NAME are read, as in the SDK 29+ branch of
            // SetRingtoneService: DIRECTORY_RINGTONES+"/" with "song.mp3" maps to song.mp3 in the
            // public Ringtones folder.
            File dir = Environment.getExternalStoragePublicDirectory(values.getAsString(MediaColumns.RELATIVE_PATH));
            dir.mkdirs();
            // Each insert gets a new id, so inserting the same name twice gives two rows that
            // point at the same file.
            Uri uri = ContentUris.withAppendedId(table, files.size() + 1);
            files.put(uri, new File(dir, values.getAsString(MediaColumns.DISPLAY_NAME)));
            return uri;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseMode turns a mode string such as "w" into the open flags.
            return ParcelFileDescriptor.open(files.get(uri), ParcelFileDescriptor.parseMode(mode));
        }

        // What the app does not use.
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
