/*
 * Runs the app's services inside a Robolectric test by draining the service starts the shadow
 * application has recorded. The single AudioService is created in the constructor and its binder
 * registered for binding, so the host must exist before an activity binds. run alternates between
 * idling the main looper and delivering one queued start intent. As a result, broadcasts and
 * further starts caused by a delivery are handled within the same call.
 */
package com.mivorio.dev542436.app514676;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The host's part for services (Robolectric records startService and bindService but runs no service):
 * one AudioService is created and handed to every bindService for it; run() delivers the started
 * intents: to that AudioService (onStartCommand), and to a new instance of an IntentService such as a
 * page's PlaylistManager (onHandleIntent), until none is left, letting the main looper deliver the
 * broadcasts in between.
 */
final class ServiceHost {
    final AudioService audioService;
    /** The actions delivered so far, in order. */
    final List<String> delivered = new ArrayList<>();
    private final Application application;
    private int startId;

    ServiceHost(Application application) {
        this.application = application;
        // Created once, so every start and every bind reaches the same instance and its state.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, AudioService.class), audioService.onBind(null));
    }

    void run() {
        // Idling first runs posted work, which may itself start services.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = shadowOf(application).getNextStartedService(); intent != null;
                intent = shadowOf(application).getNextStartedService()) {
            delivered.add(intent.getAction());
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // startId counts 1, 2, 3 and so on across all deliveries, as the system's would.
                audioService.onStartCommand(intent, 0, ++startId);
            } else {
                try {
                    Class<? extends IntentService> type = Class.forName(name).asSubclass(IntentService.class);
                    // A fresh instance is built for each intent and destroyed after
                    // onHandleIntent. asSubclass throws ClassCastException for any service class
                    // that is not an IntentService.
                    Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Idling after each delivery lets its broadcasts arrive before the next intent is
            // taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** run(), then lets time pass on the main looper (a player prepares in 100 ms). */
    void run(long millis) {
        run();
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        // The second run delivers starts caused by callbacks that fired during the idled time.
        run();
    }
}
