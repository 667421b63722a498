/*
 * Drives AudioPlayerModule the way JavaScript would, against the Walks channel of tracks 11, 12
 * and 13. It checks what comes back: the events the host records, the state of Robolectric's
 * shadow MediaPlayer, the player notification and the bound service. Every test starts from
 * loadWalks, which attaches listeners and loads the channel, and most call play() to reach a
 * playing first track before acting. Tracks last 60 seconds and the ping half a second, so idleFor
 * moves playback by exact amounts.
 */
package com.melbeno.modules.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.melbeno.AppTest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

public class AudioPlayerTest extends AppTest {
    private AudioPlayerModule player;
    private final List<Object> resolved = new ArrayList<>();

    @Before
    public void loadWalks() {
        // This is the host's own instance, made after AppTest bound the service; only
        // playsAChosenTrack also builds a separate module.
        player = host.getNativeModule(AudioPlayerModule.class);
        player.attachListeners();
        player.setChannel(walks(), promise(resolved));
    }

    private void play() throws InterruptedException {
        player.start();
        // start() reports the track twice: once loaded, once playing
        waitFor(() -> host.events("CurrentPlayingItemChanged").size() == 2 && "PLAYING".equals(lastStatus()));
    }

    private MediaPlayer music() {
        return players.get(0);
    }

    private Notification playerNotification() {
        // Id 1 is the id the player posts its notification under;
        // loadsAChannelAndPlaysItsOfflineFile checks the same id for the foreground notification.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** What the system tells of audio focus changes: the listener the player asked focus with. */
    private AudioManager.OnAudioFocusChangeListener focusListener() {
        return shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
    }

    /** Lets the current track play to its end. */
    private void finishTrack() {
        // With the track at 10,000 ms this idles 50,000 ms, exactly to its 60-second end, so its
        // completion fires.
        idleFor(60_000 - music().getCurrentPosition());
    }

    @Test
    public void loadsAChannelAndPlaysItsOfflineFile() throws Exception {
        play();

        // setChannel resolves its promise with true.
        assertEquals(true, resolved.get(0));
        // Track 11 has an offline path, so it plays from the file rather than its stream URL.
        assertEquals(DataSource.toDataSource("/files/one.mp3"), shadowOf(music()).getDataSource());
        assertTrue(music().isPlaying());
        ReadableMap item = (ReadableMap) host.events("CurrentPlayingItemChanged").get(0);
        assertEquals("One", item.getString("title"));
        assertTrue(item.getBoolean("isTrack"));
        Notification notification = playerNotification();
        assertEquals("Walks", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("One", notification.extras.getString(Notification.EXTRA_TEXT));
        // The same notification id makes the service foreground.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void playsAChosenTrack() throws Exception {
        // none of these plays: a start before the service is bound, an id not in the playlist, no id
        new AudioPlayerModule(host).start();
        player.playTrack(99);
        player.startAtSpecificTrackId(null);
        player.startAtSpecificTrackId(13);
        waitFor(() -> "PLAYING".equals(lastStatus()) && music().isPlaying());
        assertEquals(13, currentItemId());
        // Track 13 has no offline path, so the stream URL that channel() built from its title is
        // used.
        assertEquals(DataSource.toDataSource("https://cdn.example/Three.mp3"), shadowOf(music()).getDataSource());

        // A second choice replaces the playing track.
        player.playTrack(12);
        waitFor(() -> currentItemId() == 12 && music().isPlaying());
        assertEquals(12, currentItemId());
    }

    @Test
    public void pausesResumesAndStops() throws Exception {
        // the player keeps to its states, as on a device
        shadowOf(music()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        play();

        player.pause();
        idle();
        assertEquals("PAUSED", lastStatus());
        assertEquals("Play", playerNotification().actions[1].title);
        // unplugging the headphones pauses once more
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        // After two pauses, start() still resumes, and the last reported item is 11.
        player.start();
        waitFor(() -> music().isPlaying());
        assertEquals("PLAYING", lastStatus());
        assertEquals(11, currentItemId());

        List<Object> stopped = new ArrayList<>();
        player.stop(promise(stopped));
        idle();
        assertEquals(true, stopped.get(0));
        assertEquals("STOPPED", lastStatus());
        // Stopping also drops the channel and takes the service out of the foreground.
        assertNull(player.getChannel());
        assertTrue(shadowOf(service).isForegroundStopped());
        // a stopped player takes no seek
        player.setCurrentPosition(10f);
        player.previous();
        idle();
        // The shadow stays STOPPED: neither the seek nor previous restarted the player.
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(music()).getState());
    }

    @Test
    public void seeksAndReportsProgressInSeconds() throws Exception {
        play();

        player.setCurrentPosition(30.5f);
        // 30.5 s plus one second of playback is 31.5 s, which the progress event reports as the
        // whole second 31; the duration is 60 because tracks last 60,000 ms.
        idleFor(1000);
        ReadableMap progress = (ReadableMap) host.events("PlayerProgress").get(host.events("PlayerProgress").size() - 1);
        assertEquals(31, progress.getInt("currentPosition"));
        assertEquals(60, progress.getInt("duration"));
        assertEquals("NOT_BUFFERING", progress.getString("bufferStatus"));
    }

    @Test
    public void nextWrapsToTheFirstTrack() throws Exception {
        play();

        for (int id : new int[] {12, 13, 11}) {
            player.next();
            waitFor(() -> currentItemId() == id && music().isPlaying());
        }
        // Wrapping back to 11 loads its offline file again.
        assertEquals(DataSource.toDataSource("/files/one.mp3"), shadowOf(music()).getDataSource());
    }

    @Test
    public void previousWithinThreeSecondsGoesBackThroughTheHistoryLaterToTheStart() throws Exception {
        play();
        // Each finished track advances to the next, 11 to 12 and then 12 to 13, building the
        // history that previous walks back through.
        finishTrack();
        waitFor(() -> currentItemId() == 12);
        finishTrack();
        waitFor(() -> currentItemId() == 13);

        player.previous();
        waitFor(() -> currentItemId() == 12 && music().isPlaying());
        // Five seconds puts track 12 past the three-second window, so this previous restarts it
        // instead of going back to 11.
        idleFor(5000);
        player.previous();
        idle();
        assertEquals(12, currentItemId());
        assertTrue(music().getCurrentPosition() < 1000);
    }

    @Test
    public void aFinishedTrackAdvancesPausedWithoutAutoplay() throws Exception {
        play();
        // Autoplay is turned off while 11 plays, so the end of 11 loads 12 paused.
        player.disableAutoPlay();
        finishTrack();
        waitFor(() -> currentItemId() == 12);
        assertEquals("PAUSED", lastStatus());
        assertTrue(!music().isPlaying());

        // With autoplay on again, the end of 12 starts 13 by itself.
        player.enableAutoPlay();
        player.start();
        waitFor(() -> music().isPlaying());
        finishTrack();
        waitFor(() -> currentItemId() == 13 && music().isPlaying());
        assertEquals("PLAYING", lastStatus());
    }

    @Test
    public void aQueuedTrackPlaysNext() throws Exception {
        play();

        // Queued behind 11, track 13 comes next; the later next() from 13 to 12 shows the order
        // became 11, 13, 12.
        player.movePlaylistItemToNextToBePlayed(13);
        player.next();
        waitFor(() -> currentItemId() == 13 && music().isPlaying());
        // from the last track: an earlier one queued, then the playing one, which stays
        player.next();
        waitFor(() -> currentItemId() == 12 && music().isPlaying());
        player.movePlaylistItemToNextToBePlayed(11);
        player.next();
        waitFor(() -> currentItemId() == 11 && music().isPlaying());
        // The loop's ids 13, 12, 11 are the order left once 11 was moved behind 12.
        player.movePlaylistItemToNextToBePlayed(11);
        for (int id : new int[] {13, 12, 11}) {
            player.next();
            waitFor(() -> currentItemId() == id && music().isPlaying());
        }
    }

    @Test
    public void notificationControlsDriveThePlayer() throws Exception {
        play();

        for (String action : new String[] {"Pause", "Play", "Next", "Previous", "Stop"}) {
            // Actions are read afresh each round: after a pause the notification shows Play where
            // Pause was.
            Notification.Action[] actions = playerNotification().actions;
            if (action.equals("Stop")) {
                // the stop action is one the notification doesn't show: Android delivers it alike
                service.onStartCommand(new Intent(app, service.getClass()).setAction("action_stop"), 0, 1);
            } else {
                for (Notification.Action shown : actions) {
                    if (shown.title.equals(action)) {
                        // The saved intent of a shown action is what its PendingIntent would
                        // deliver, so it goes straight to onStartCommand.
                        service.onStartCommand(shadowOf(shown.actionIntent).getSavedIntent(), 0, 1);
                    }
                }
            }
            switch (action) {
                case "Pause": waitFor(() -> "PAUSED".equals(lastStatus())); break;
                case "Play": waitFor(() -> "PLAYING".equals(lastStatus()) && music().isPlaying()); break;
                // The five-second idle takes track 12 past three seconds, so the following
                // Previous restarts it rather than returning to 11.
                case "Next": waitFor(() -> currentItemId() == 12 && music().isPlaying()); idleFor(5000); break;
                case "Previous": waitFor(() -> music().getCurrentPosition() < 1000); break;
                default: waitFor(() -> "STOPPED".equals(lastStatus()));
            }
        }
    }

    @Test
    public void focusLossPausesRegainResumesDuckingLowersAndNoisePauses() throws Exception {
        play();
        AudioManager.OnAudioFocusChangeListener focus = focusListener();

        // A transient loss pauses, and the matching gain below resumes because the pause came from
        // focus, not from the user.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle();
        assertEquals("PAUSED", lastStatus());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitFor(() -> music().isPlaying());
        assertEquals("PLAYING", lastStatus());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking sets the volume to 0.1, and gain restores it to 1.
        assertEquals(0.1f, shadowOf(music()).getLeftVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(music()).getLeftVolume(), 0);

        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertEquals("PAUSED", lastStatus());
        assertTrue(!music().isPlaying());
    }

    @Test
    public void regainingFocusLeavesAUserPauseAlone() throws Exception {
        play();
        player.pause();
        AudioManager.OnAudioFocusChangeListener focus = focusListener();

        // A full loss after the user's pause, followed by a gain, must not start playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        assertTrue(!music().isPlaying());
        assertEquals("PAUSED", lastStatus());
    }

    @Test
    public void announcesWithAPingThenSpeechAndResumesTheMusicThreeSecondsBack() throws Exception {
        // The announcement goes ahead only with English available; the next test leaves it out.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        List<String> started = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                started.add(intent.getStringExtra("notification"));
            }
        }, new IntentFilter("audio-notification-started"));
        play();
        // Ten seconds in, the music sits at 10,000 ms.
        idleFor(10_000);

        player.startTextToSpeechAudioNotification(announcement("Next stop: the river"));
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine's init is reported as success by calling its listener directly.
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        assertEquals(Arrays.asList("Next stop: the river"), started);
        assertTrue(!music().isPlaying());
        // A second MediaPlayer, players.get(1), plays the ping while the music is paused.
        assertEquals(ping, shadowOf(players.get(1)).getDataSource());
        // The ping lasts 500 ms, so it ends here and the speech follows.
        idleFor(500);
        assertEquals("Next stop: the river", shadowOf(speech).getLastSpokenText());
        assertTrue(music().isPlaying());
        // The music resumes three seconds back: 10,000 − 3,000 = 7000 ms.
        assertEquals(7000, music().getCurrentPosition());
    }

    @Test
    public void withoutAnEnglishVoiceNothingIsSpokenAndTheMusicPlaysOn() throws Exception {
        play();

        player.startTextToSpeechAudioNotification(announcement("Next stop: the river"));
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idleFor(1000);
        assertNull(shadowOf(speech).getLastSpokenText());
        // No ping player was created, so only the music player exists.
        assertEquals(1, players.size());
        assertTrue(music().isPlaying());
    }

    private static WritableNativeMap announcement(String text) {
        WritableNativeMap announcement = new WritableNativeMap();
        announcement.putString("textToBeSpoken", text);
        return announcement;
    }

    @Test
    public void aTrackThatFailsIsSkipped() throws Exception {
        // The shadow throws this IOException when the first track's offline file is set as a
        // source.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/files/one.mp3"), new IOException("no file"));

        player.start();
        // The failing track 11 is passed over and 12 plays.
        waitFor(() -> currentItemId() == 12 && music().isPlaying());
    }
}
