package com.melbeno;

import android.app.Application;

import com.facebook.react.bridge.PromiseImpl;
import com.melbeno.modules.audio.AudioPlayerModule;
import com.melbeno.modules.geofire.GeoFireModule;
import com.melbeno.utils.ForegroundService;
import com.whereverly.coig.android.host.HostContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app's native half under Robolectric as React Native starts it on a phone, then runs a
 * short session as JavaScript would, printing every event that comes back. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void session() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The phone's part: each track lasts three minutes, and binding gets the service's binder.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
        // Bound before the host starts, in the same order AppTest follows.
        HostContext.createBoundService(application, ForegroundService.class);

        // React Native's part: the modules of the app's packages, and what JavaScript calls.
        HostContext host = HostContext.start(application);
        // Prints every event that comes back to JavaScript, as each arrives.
        host.printEvents = true;
        AudioPlayerModule player = host.getNativeModule(AudioPlayerModule.class);
        GeoFireModule geoFire = host.getNativeModule(GeoFireModule.class);
        // Filled by the promises below: setChannel resolves first and the nearby ids second, so
        // the session is over when this holds two.
        List<Object> resolved = new ArrayList<>();

        System.out.println("> setChannel, attachListeners, start");
        player.setChannel(AppTest.channel(1, "Porto Walks", new Object[] {1, "Ribeira", "ribeira", null},
                new Object[] {2, "Cathedral", "cathedral", "/files/cathedral.mp3"}), promise(resolved));
        player.attachListeners();
        player.start();
        // Two changes for the first track: one when it is loaded and one when it is playing.
        // Ribeira has no offline file, so it plays from its stream URL.
        AppTest.waitFor(() -> host.events("CurrentPlayingItemChanged").size() == 2);

        System.out.println("> next");
        player.next();
        // One more change, for Cathedral.
        AppTest.waitFor(() -> host.events("CurrentPlayingItemChanged").size() == 3);

        System.out.println("> getNearbyPointsOfInterestIds(41.1496, -8.6110)");
        geoFire.getNearbyPointsOfInterestIds(41.1496f, -8.6110f, promise(resolved));
        AppTest.waitFor(() -> resolved.size() == 2);
    }

    /** A promise as the bridge makes one for each call: what it resolves with is printed. */
    private static PromiseImpl promise(List<Object> resolved) {
        // The bridge passes the resolved value as args[0].
        return new PromiseImpl(args -> {
            System.out.println("resolved " + args[0]);
            resolved.add(args[0]);
        }, args -> System.out.println("rejected " + args[0]));
    }
}
