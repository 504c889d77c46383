/*
 * Stands in for the Android runtime, on Robolectric, for the AudioCache and PlaylistManager tests
 * and the start class. The constructor registers one recorder on the process-wide
 * LocalBroadcastManager, so each matching local broadcast is added to the broadcasts list in the
 * order it arrives. Services made by create, or by a start of a service that is not an
 * IntentService, stay in a map by class until stop or finish destroys them, and later starts of
 * that class reuse them. runUntilIdle takes the intents that Robolectric queued through
 * startService and passes each to start. A caller enqueues work, calls runUntilIdle and then reads
 * broadcasts, and must call finish after each test.
 */
package com.selratro.rohani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Plays Android's part for the tests and the start, on Robolectric: it creates services, hands
 * each intent that is started to the service it names (an IntentService gets a new instance that
 * handles it and ends, as its worker thread would), runs the main looper and AsyncTasks until
 * nothing is left, and records the local broadcasts of the actions it is given.
 */
final class AndroidHost {

    /**
     * The Robolectric application, used as the context for broadcasts, services and files.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recorded local broadcast, in the order it arrived; tests clear it to look at one
     * stretch of work only.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Services kept alive, one per class; start sends intents to these first, and finish destroys
     * them all.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();

    /**
     * The filter also carries CATEGORY_DEFAULT, so a broadcast matches whether or not it adds that
     * category.
     */
    AndroidHost(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /**
     * A host that records every broadcast of AudioCacheService.
     */
    static AndroidHost audioCache() {
        String[] actions = {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED",
                "SAVED", "CANCELLED", "ERROR"};
        // Each short name becomes a full action, e.g. SAVED becomes
        // com.selratro.rohani.AudioCache.broadcast.SAVED; actions() cuts it back to SAVED.
        for (int i = 0; i < actions.length; i++) actions[i] = "com.selratro.rohani.AudioCache.broadcast." + actions[i];
        return new AndroidHost(actions);
    }

    /**
     * Creates the service, as a first bind or start does, and keeps it running.
     */
    <T extends Service> T create(Class<T> cls) {
        // Only create runs here, so onBind and onStartCommand run only when a caller or start
        // invokes them.
        ServiceController<T> controller = Robolectric.buildService(cls).create();
        running.put(cls, controller);
        return controller.get();
    }

    /**
     * Creates AudioCacheService, binds to it and returns what its LocalBinder hands over.
     */
    AudioCacheService bindAudioCache() {
        // The cast holds only if onBind returns a LocalBinder; anything else ends the test with a
        // ClassCastException.
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) create(AudioCacheService.class).onBind(new Intent());
        return binder.getService();
    }

    /**
     * Ends a running service, as Android does once nothing is bound to it or it stops itself.
     */
    void stop(Class<? extends Service> cls) {
        // The class must be in running; removing it from the map first means finish will not
        // destroy it a second time.
        running.remove(cls).destroy();
    }

    /**
     * Ends every running service and stops recording. LocalBroadcastManager is one for the whole
     * process, so what is left registered would hear the next test's broadcasts.
     */
    void finish() {
        for (ServiceController<? extends Service> controller : running.values()) controller.destroy();
        running.clear();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    /**
     * Hands the intent to the service it names.
     */
    void start(Intent intent) {
        try {
            // Only explicit intents work here: the intent must have a component, whose class name
            // picks the service class.
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = running.get(cls);
            if (controller != null) {
                controller.get().onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(cls)) {
                @SuppressWarnings("unchecked")
                ServiceController<? extends Service> worker = Robolectric.buildService((Class<? extends Service>) cls, intent).create();
                // getDeclaredMethod looks only at cls itself, so the service class must declare
                // onHandleIntent; setAccessible lets the protected method be called from here.
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(worker.get(), intent);
                // The worker is destroyed right after its one intent, as an IntentService stops
                // once its queue is empty.
                worker.destroy();
            } else {
                @SuppressWarnings("unchecked")
                Service service = create((Class<? extends Service>) cls);
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an AssertionError, so the calling test fails and need not
            // declare them.
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper, the started services and the AsyncTasks until all are idle.
     */
    void runUntilIdle() {
        // AsyncTask's shared pool, cast so the loop can read how many tasks are running and how
        // many are waiting.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // A cap of 20 seconds, so work that never settles ends the loop instead of hanging the
        // test.
        long end = System.currentTimeMillis() + 20000;
        // The loop needs three quiet passes in a row; for example, after a pass that starts a
        // service, at least three more passes of about 10 ms each must find no queued start and an
        // idle pool.
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            // Delivers what was posted to the main thread, local broadcasts among it, before
            // checking for more work.
            shadowOf(Looper.getMainLooper()).idle();
            // Takes the oldest intent queued by startService, so each one is handled once.
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                start(next);
                quiet = 0;
            } else {
                // A pass counts as quiet only when the pool is idle; a running or queued task sets
                // the count back to zero.
                quiet = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() ? quiet + 1 : 0;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /**
     * Short action names: com.selratro.rohani.AudioCache.broadcast.ERROR gives ERROR; every
     * recorded action must be non-null.
     */
    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent i : broadcasts) actions.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
        return actions;
    }
}
