/*
 * Runs audio playback for the app as an Android service: clients bind through LocalBinder and call
 * its public methods, and notification buttons reach it as intent actions through onStartCommand.
 * A Channel's PlaylistItems are loaded into a list, and one MediaPlayer plays the entry at
 * currentlyPlayingTrack, moving on when a track completes or fails. State is kept in shared flags
 * (isPlaying, isPaused, isPrepared and others) and announced through local broadcasts and a
 * media-style foreground notification. It also plays a ping followed by a spoken text-to-speech
 * announcement, pausing music meanwhile. Geofence and location calls are passed to a
 * GeoFenceBuilder, which exists only after setReactContext has been called.
 */
package com.melbeno.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.whereverly.coig.android.R;
import com.melbeno.MainActivity;
import com.melbeno.modules.audio.Channel;
import com.melbeno.modules.audio.PlaylistItem;
import com.melbeno.modules.geofence.GeoFenceBuilder;
import com.melbeno.modules.geofence.GeoFenceTriggerHandler;
import com.melbeno.modules.geofence.PointOfInterestRepository;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

public class ForegroundService extends Service implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Used both when the notification channel is created on Android 8+ and in the builder's
     * setChannelId, so the two always name the same channel.
     */
    public static String CHANNEL_ID = "audio_player_channel";

    private GeoFenceBuilder geoFenceBuilder;
    /**
     * Handed out by onBind; its getService gives bound clients this very service instance.
     */
    private final IBinder mBinder = new LocalBinder();
    private AudioManager audioManager;
    /**
     * The one player reused for every track: playTrack resets it before each new source, and it is
     * released only in onDestroy.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private Channel channel;
    /**
     * Indexed by currentlyPlayingTrack. clearPlaylist replaces the list with a new one instead of
     * emptying it in place.
     */
    private List<PlaylistItem> playlist = new ArrayList<>();
    /**
     * History read by previousTrack. playTrack pushes an item only on an automatic advance with
     * autoplay on, so tracks chosen by the user are not recorded here.
     */
    private Stack<PlaylistItem> previouslyPlayedPlaylistItems = new Stack<>();
    private boolean isPrepared = false; // Have we called mediaplayer.prepare()?
    private boolean isPlaying = false; // Is the player playing in the background / can we call isPlaying()?
    private boolean isPaused = false; // Is the player paused in the background?
    private boolean isPausedByNotification = false; // Is the player paused in the background by a notification?
    private boolean isPausedBySystem = false; // Is the player paused by the system
    private boolean isDucking = false; // Is the player volume lowered for example by another audio source
    /**
     * True while a ping and spoken announcement are under way. start() then returns at once, and
     * pause() stops the speech instead of the music.
     */
    private boolean isAudioNotificationPlaying = false;
    /**
     * Index of the current playlist entry. Each place that advances it wraps it to 0 when it
     * reaches the playlist size.
     */
    private int currentlyPlayingTrack = 0;
    /**
     * The same id is passed to startForeground and to notify, so updateNotification replaces the
     * foreground notification instead of adding a second one.
     */
    private int notificationId = 1;
    private NotificationCompat.Builder notificationBuilder;
    private WifiManager.WifiLock wifiLock;
    /**
     * The position loop reschedules itself only while this is true.
     */
    private Boolean monitorPlayerStatus = false;
    /**
     * Created with no looper argument, so it posts to the thread that built the service, which
     * Android uses for service creation.
     */
    private Handler monitorPlayerStatusHandler = new Handler();
    private TextToSpeech textToSpeech;
    private MediaPlayer notificationMediaPlayer;
    private boolean autoplay = true;


    /**
     * While the player is prepared, broadcasts its position and duration in milliseconds, then
     * reposts itself one second later for as long as monitoring is on.
     */
    private final Runnable monitorPlayerStatusRunnable = new Runnable() {

        public void run() {
            if (isPrepared) {
                Intent intent = new Intent("player-position-update");
                intent.putExtra("current", mediaPlayer.getCurrentPosition());
                intent.putExtra("duration", mediaPlayer.getDuration());
                LocalBroadcastManager.getInstance(ForegroundService.this).sendBroadcast(intent);
            }

            if (monitorPlayerStatus) {
                monitorPlayerStatusHandler.postDelayed(monitorPlayerStatusRunnable, 1000);
            }
        }
    };

    /**
     * Pauses playback when the system reports that audio is becoming noisy, such as when
     * headphones are unplugged.
     */
    private final BroadcastReceiver audioBecomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                pause();
            }
        }
    };

    /**
     * Registers the noisy receiver, which onDestroy unregisters, and sets up the player and the
     * notification channel.
     */
    @Override
    public void onCreate() {
        // Register audio become noisy broadcast receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(this.audioBecomingNoisyReceiver, intentFilter);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Music stream, matching the STREAM_MUSIC focus requests in start() and playTrack.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // A natural end of track passes userInitiated as false, so the autoplay setting decides
        // whether the next track starts and whether it goes onto the history stack.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mMediaPlayer) {
                onTrackCompletion(mMediaPlayer, false);
            }
        });

        // Create the NotificationChannel for android 8+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // IMPORTANCE_DEFAULT together with the null sound below lets the player notification
            // update without making any sound.
            NotificationChannel notificationChannel =
                    new NotificationChannel(CHANNEL_ID, "Audio Player", NotificationManager.IMPORTANCE_DEFAULT);
            // No sound for this channel
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }

    }

//    NOTIFICATION INTEREST TRACKING:
    public void setReactContext(ReactContext currentContext) {
        // Only the first call builds the geofence objects; later calls are ignored even with a
        // different context. Every geofence method below dereferences geoFenceBuilder, so this
        // must run before them.
        if (geoFenceBuilder == null) {
            this.geoFenceBuilder = new GeoFenceBuilder(currentContext);
            new GeoFenceTriggerHandler(new PointOfInterestRepository(), PreferenceManager.getDefaultSharedPreferences(currentContext), currentContext);

        }
    }

    public void setInterests(ReadableArray interests) {
        geoFenceBuilder.setInterests(interests);
    }

    public void buildGeoFencesFromLastKnownLocation() {
        this.geoFenceBuilder.buildGeoFencesFromLastKnownLocation();
    }

    public void clearGeofences() {
        this.geoFenceBuilder.clearAllGeoFences();
    }

    public void startListeningForLocationUpdates() {
        this.geoFenceBuilder.startListeningForLocationUpdates();
    }

    public void stopListeningForLocationUpdates() {
        // Besides stopping location updates, drops the foreground notification when no channel or
        // only the null channel is set, since no playlist audio then needs it.
        this.geoFenceBuilder.stopListeningForLocationUpdates();
//        remove notification
        if(this.getCurrentChannel()==null)
        { stopForeground(true);}
        else{
                if(this.getCurrentChannel().getId().equals(Channel.getNullChannel().getId())){
                stopForeground(true);
                    }
            }
    }

    /**
     * Does nothing without a channel. Any loss of focus while playing pauses and marks the pause
     * as caused by the system, so only that kind of pause is resumed on a later gain. A duckable
     * loss lowers the volume to 10% instead, and a gain restores full volume.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (channel == null) {
            return;
        }

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (isPausedBySystem) {
                    start();
                    mediaPlayer.setVolume(1.0f, 1.0f);
                    isPausedBySystem = false;
                }

                if (isDucking) {
                    mediaPlayer.setVolume(1.0f, 1.0f);
                    isDucking = false;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (isPlaying()) {
                    isPausedBySystem = true;
                    pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (isPlaying()) {
                    isPausedBySystem = true;
                    pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (isPlaying()) {
                    isDucking = true;
                    mediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the restart comes
     * with a null intent, which handleIntent ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);

        // if we get killed, restart
        return START_STICKY;
    }

    public class LocalBinder extends Binder {
        public ForegroundService getService() {
            // Return this instance so clients can call public methods
            return ForegroundService.this;
        }
    }

    /**
     * Maps the action strings set in generateAction, compared without regard to case, to player
     * calls. Each intent gets its own new thread, so the blocking prepare inside start() and
     * playTrack stays off the thread that delivers the intent. Unknown actions do nothing.
     */
    private void handleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        Thread intentThread = new Thread(new Runnable() {
            public void run() {
                String action = intent.getAction();

                if (action.equalsIgnoreCase("action_play")) {
                    start();
                } else if (action.equalsIgnoreCase("action_pause")) {
                    pause();
                } else if (action.equalsIgnoreCase("action_previous")) {
                    previousTrack();
                } else if (action.equalsIgnoreCase("action_next")) {
                    nextTrack();
                } else if (action.equalsIgnoreCase("action_stop")) {
                    stop();
                }
            }
        });
        intentThread.start();
    }

    /**
     * Rebuilds the notification from scratch on each call and posts it with startForeground. The
     * channel's large image is downloaded on the calling thread each time, with 2-second connect
     * and read timeouts; a failed download leaves the notification without a large icon. The
     * play/pause action passed in is used only for a real channel.
     */
    private void initNotification(NotificationCompat.Action playPauseAction) {
        if (channel == null) {
            return;
        }

        Bitmap icon = getBitmapFromURL(channel.getLargeImageURL());

        notificationBuilder = new NotificationCompat.Builder(this);

        if (channel == null) {
            return;
        }

        notificationBuilder
                .setSmallIcon(R.drawable.status_bar_icon)
                .setLargeIcon(icon)
                .setColor(getResources().getColor(R.color.primary))
                .setContentTitle(channel.getTitle())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setShowWhen(false)
                .setOnlyAlertOnce(true) // so when data is updated don't make sound and alert in android 8.0+
                .setChannelId(CHANNEL_ID)
                // Set the Notification priority for < android 8
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // Bind back into the app
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The launcher-style intent brings the existing app task forward when the notification is
        // tapped.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        notificationBuilder.setContentIntent(pendingIntent);

        if (!channel.isNullChannel()) {
            // The actions are added as previous, play/pause and next, so compact-view indexes 0, 1
            // and 2 show all three buttons.
            notificationBuilder
                    .setStyle(new MediaStyle()
                            .setShowActionsInCompactView(0, 1, 2))
                    .addAction(generateAction(android.R.drawable.ic_media_previous, "Previous", "action_previous"))
                    .addAction(playPauseAction)
                    .addAction(generateAction(android.R.drawable.ic_media_next, "Next", "action_next"));
        } else {
            // For the null channel, no media buttons are shown and the notification can be
            // dismissed.
            notificationBuilder
                    .setContentText("Listen to your own audio")
                    .setOngoing(false);
        }

        // start in foreground
        try {
            startForeground(notificationId, notificationBuilder.build());
        } catch (ConcurrentModificationException e) {
            Log.v(ForegroundService.class.getName(), "Catching ConcurrentModificationException");
        }
    }


    /**
     * Builds a notification button that sends the given action back to this service. All buttons
     * share request code 1, but their intents differ by action, so Android keeps a separate
     * PendingIntent for each.
     */
    private NotificationCompat.Action generateAction(int icon, String title, String intentAction) {
        Intent intent = new Intent(getApplicationContext(), ForegroundService.class);
        intent.setAction(intentAction);
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, 0);
        return new NotificationCompat.Action.Builder(icon, title, pendingIntent).build();
    }

    /**
     * Does nothing if the item is not in the playlist or is the current track. Items are matched
     * with equals, so with duplicates the first match moves.
     */
    public synchronized void movePlaylistItemToNextToBePlayed(PlaylistItem item) {
        if (this.playlist.contains(item)) {
            int nextTrackPosition = this.currentlyPlayingTrack + 1;
            int selectedPlaylistItemPosition = getPlaylistPosition(item);

            // The element is removed before it is inserted. When it sits before the current track,
            // the current track and every later index shift down by one, and so do both positions.
            // The current track itself is already playing and stays where it is.
            if (selectedPlaylistItemPosition < this.currentlyPlayingTrack) {
                this.currentlyPlayingTrack--;
                nextTrackPosition--;
            } else if (selectedPlaylistItemPosition == this.currentlyPlayingTrack) {
                return;
            }

            // Example: playlist A,B,C,D,E with D (index 3) current and B chosen. Both indexes drop
            // by one to current 2 and next 3. Removing B gives A,C,D,E, and inserting at 3 gives
            // A,C,D,B,E, with D still at index 2. Choosing E while B (index 1) plays instead
            // inserts it at 2, giving A,B,E,C,D.
            try {
                this.playlist.add(nextTrackPosition, this.playlist.remove(selectedPlaylistItemPosition));
            } catch (IndexOutOfBoundsException e) {
                Log.v(ForegroundService.class.getName(), "Caught IndexOutOfBoundsException in movePlaylistItemToNextToBePlayed");
            }
        }
    }

    public void previousTrack() {
        // Without a prepared player, neither the position check nor the seek is possible, so the
        // call is ignored.
        if (!isPrepared) {
            return;
        }

        // Pops the current item, then the one before it
        if (this.mediaPlayer.getCurrentPosition() <= 3000 && this.previouslyPlayedPlaylistItems.size() > 1) {
            this.previouslyPlayedPlaylistItems.pop();
            // Example: history A,B,C with C playing at 2 s. C and B are popped, leaving A, and B
            // is started. start() plays it as user-initiated, so it is not pushed back. Past 3 s,
            // or with one item or fewer in history, the track restarts from 0 instead.
            start(this.previouslyPlayedPlaylistItems.pop());
        } else {
            mediaPlayer.seekTo(0);
        }
    }

    /**
     * Marks the player as playing and shows the Pause button, then advances through the
     * one-argument completion path. Because that path counts as user-initiated, the next track
     * starts even with autoplay off and is not added to history.
     */
    public void nextTrack() {
        this.isPaused = false;
        this.isPlaying = true;
        initNotification(generateAction(android.R.drawable.ic_media_pause, "Pause", "action_pause"));
        onTrackCompletion(mediaPlayer);
    }

    /**
     * Clears isPlaying and shows the Play button first. During an announcement, only the speech is
     * affected: it is stopped if speaking, otherwise the engine reference is dropped, and the
     * player is left untouched.
     */
    public void pause() {
        this.isPlaying = false;
        initNotification(generateAction(android.R.drawable.ic_media_play, "Play", "action_play"));

        if (this.isAudioNotificationPlaying) {
            if (textToSpeech.isSpeaking()) {
                textToSpeech.stop();
            } else {
                textToSpeech = null;
            }
            this.isAudioNotificationPlaying = false;
            return;
        }

        // A player that is neither playing nor paused is stopped rather than paused. After this,
        // only playTrack's reset can reuse it, so start() with isPaused false must reload the
        // track. An already paused player is left paused, so start() can resume it.
        if (this.mediaPlayer.isPlaying()) {
            this.isPaused = true;
            mediaPlayer.pause();
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        } else if (!this.isPaused) {
            mediaPlayer.stop();
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        // Runs for both the paused and the stopped outcome, so the UI receives the new state
        // either way.
        this.updateNotification();
        this.broadcastTrackUpdate();
    }


    /**
     * Resumes the loaded track when paused, after regaining focus and taking a partial wake lock
     * and a Wi-Fi lock. Otherwise it loads the current index, and on failure tries the next one
     * once, wrapping. For example, with three items and index 2 failing, index 0 is tried. The
     * blocking prepare runs on the caller's thread. If nothing plays, the foreground notification
     * is removed unless the null channel is set.
     */
    public synchronized boolean start() {
        if (this.isAudioNotificationPlaying) {
            return isPlaying;
        }
        initNotification(generateAction(android.R.drawable.ic_media_pause, "Pause", "action_pause"));
        // Do we want to resume the currently loaded track
        isPlaying = true;

        if (isPaused) {
            int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                isPaused = false;
                mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
                wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "radioPlayerWifiLock");
                wifiLock.acquire();
                mediaPlayer.start();
            }
        } else {
            isPlaying = playTrack(currentlyPlayingTrack);

            if (!isPlaying) {
                currentlyPlayingTrack++;
                if (currentlyPlayingTrack >= playlist.size()) {
                    currentlyPlayingTrack = 0;
                }
                isPlaying = playTrack(currentlyPlayingTrack);
            }

        }

        // The position loop and track-name update run only when playback really began.
        if (isPlaying()) {
            startPlayerMonitoring();
            updateNotification();
        }

        broadcastTrackUpdate();

        if(!isPlaying){
            if(channel==null){
                stopForeground(true);
            } else if(!channel.isNullChannel()){
                stopForeground(true);
            }
        }

        return isPlaying;
    }

    /**
     * A null argument selects the null-channel sentinel with an empty playlist and shows its
     * notification. The same channel id is ignored, so its playlist is not reloaded. A different
     * id first calls stop(), which resets the index, history and notification. The new items are
     * then copied in order, but playback waits for a call to start().
     */
    public void setChannel(Channel newChannel) {
        if (newChannel == null) {
            channel = Channel.getNullChannel();
            this.clearPlaylist();
            initNotification(generateAction(android.R.drawable.ic_media_pause, "Pause", "action_pause"));
            return;
        }

        // do nothing if user hits current channel to play
        if (channel != null && channel.getId().equals(newChannel.getId())) {
            return;
        }

        // we have a new channel to play stop current
        if (channel != null && !channel.getId().equals(newChannel.getId())) {
            stop();
        }

        channel = newChannel;

        this.clearPlaylist();

        for (PlaylistItem playlistItem : newChannel.getPlaylistItems()) {
            this.addToPlaylist(playlistItem);
        }
    }

    public void setCurrentPosition(Integer position) {
        // Position is in milliseconds and is ignored until a track has been prepared.
        if (isPrepared) {
            this.mediaPlayer.seekTo(position);
        }
    }

    /**
     * Appends without checking for duplicates; later lookups by equals find the first copy.
     */
    public void addToPlaylist(PlaylistItem playlistItem) {
        this.playlist.add(playlistItem);
    }

    /**
     * Clearing isPaused forces start() to load a track instead of resuming. If the item is not in
     * the playlist, the index is kept and the current entry is loaded from the start.
     */
    public synchronized boolean start(PlaylistItem item) {
        this.isPaused = false;
        Integer position = getPlaylistPosition(item);

        if (position != null) {
            this.currentlyPlayingTrack = position;
        }

        return start();
    }

    private void startPlayerMonitoring() {
        monitorPlayerStatus = true;
        // The first position broadcast is sent right away; later ones follow at one-second
        // intervals.
        monitorPlayerStatusHandler.post(monitorPlayerStatusRunnable);
    }

    private void stopPlayerMonitoring() {
        // An already queued run still executes once, but it sees the flag off and does not repost.
        monitorPlayerStatus = false;
    }

    /**
     * Resets the service to idle: index 0, no channel, empty playlist and history, speech stopped
     * or dropped, player stopped, locks released and foreground notification removed. With nothing
     * playing or paused, the final broadcast reports "stopped".
     */
    public void stop() {
        currentlyPlayingTrack = 0;
        isPlaying = false;
        isPaused = false;
        // The stopped player takes no seek until playTrack prepares it again.
        isPrepared = false;
        channel = null;
        this.clearPlaylist();
        if (textToSpeech != null && textToSpeech.isSpeaking()) {
            textToSpeech.stop();
        } else {
            textToSpeech = null;
        }
        this.isAudioNotificationPlaying = false;
        mediaPlayer.stop();
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        this.previouslyPlayedPlaylistItems.clear();
        this.stopPlayerMonitoring();
        stopForeground(true);
        broadcastTrackUpdate();
    }

    public void clearPlaylist() {
        // currentlyPlayingTrack is not reset here; getCurrentlyPlayingItem returns null for an
        // empty list, and stop() resets the index itself.
        this.playlist = new ArrayList<>();
    }

    /**
     * The one-argument form counts as user-initiated and is used by nextTrack.
     */
    private void onTrackCompletion(MediaPlayer mp) {
        onTrackCompletion(mp, true);
    }

    /**
     * Advances the index, wrapping, before any attempt; for example, with three items, index 2
     * becomes 0. The attempts run on a new thread. That thread takes the service lock only after
     * this synchronized method has returned, so the caller does not wait for prepare. With an
     * empty playlist nothing happens.
     */
    private synchronized void onTrackCompletion(MediaPlayer mp, final Boolean userInitiated) {
        if (playlist.size() > 0) {
            this.isPaused = false;
            this.currentlyPlayingTrack++;
            if (currentlyPlayingTrack >= playlist.size()) {
                // start from beginning
                currentlyPlayingTrack = 0;
            }

            // thread for urls that are not valid
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    int currentErrorCount = 0;
                    int maxErrors = 3;
                    // The bound is inclusive, so up to maxErrors + 1 (4) tracks are tried before
                    // giving up. With a three-item playlist of bad URLs, the same items are
                    // retried in a cycle.
                    // The service's lock is held while the player and currentlyPlayingTrack are
                    // changed, as in start(), so other threads wait for this to finish.
                    synchronized (ForegroundService.this) {
                        while (currentErrorCount <= maxErrors) {
                            // playTrack runs on this worker thread, so prepare() blocks here and
                            // not on the caller's thread.
                            if (playTrack(currentlyPlayingTrack, userInitiated)) {
                                break;
                            }
                            currentlyPlayingTrack++;
                            if (currentlyPlayingTrack >= playlist.size()) {
                                currentlyPlayingTrack = 0;
                            }
                            currentErrorCount++;
                        }
                    }
                }
            });

            thread.start();
        }
    }

    private boolean playTrack(int trackNumber) {
        return playTrack(trackNumber, true);
    }

    /**
     * Loads and prepares the given index and, if audio focus is granted, starts it when the call
     * is user-initiated or autoplay is on. Otherwise it leaves the track loaded and marked paused,
     * so a later start() resumes it. Any failure returns false, and the retry loops above move on
     * to the next index.
     */
    private synchronized boolean playTrack(int trackNumber, boolean userInitiated) {
        // Cleared first, so the position loop and seeks skip the player while it is being reset
        // and loaded.
        isPrepared = false;

        Uri uri;
        PlaylistItem playlistItem;
        try {
            playlistItem = playlist.get(trackNumber);
        } catch (IndexOutOfBoundsException e) {
            Log.v(ForegroundService.class.getName(), "Attempted to play track number that does not exist");
            return false;
        }
        uri = Uri.parse(playlistItem.getUrl());
        // Reset returns the player to its idle state, which setDataSource requires after a
        // previous track, a stop or an error.
        mediaPlayer.reset();

        try {
            mediaPlayer.setDataSource(this.getApplicationContext(), uri);
        } catch (Exception e) {
            Log.v(ForegroundService.class.getName(), "Setting data source in radio player failed");
            return false;
        }

        try {
            mediaPlayer.prepare();
        } catch (Exception e) {
            Log.v(ForegroundService.class.getName(), playlistItem.getName());
            Log.v(ForegroundService.class.getName(), uri.toString());
            Log.v(ForegroundService.class.getName(), "Preparing in radio player failed");
            return false;
        }

        // Set before the focus check, so a prepared track that fails to get focus still accepts
        // seeks and position reports.
        isPrepared = true;

        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return false;
        }

        try {
            if (userInitiated) {
                mediaPlayer.start();
            } else if (!userInitiated && autoplay) {
                mediaPlayer.start();
            } else {
                isPlaying = false;
                isPaused = true;
            }

            // Makes the player hold a partial wake lock while it plays, keeping the CPU awake with
            // the screen off.
            mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);

            // A new lock object is created on every play but is not acquired here. Only start()'s
            // resume path acquires one; a lock still held from it is released before it is replaced.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
            wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "radioPlayerWifiLock");
        } catch (Exception e) {
            Log.v(ForegroundService.class.getName(), "Mediaplayer start failed");
            return false;
        }

        // Only automatic advances with autoplay on are recorded, which is what previousTrack pops.
        if (!userInitiated && autoplay) {
            this.previouslyPlayedPlaylistItems.push(playlistItem);
        }

        this.updateNotification();
        this.broadcastTrackUpdate();

        return true;
    }

    /**
     * Changes only the text of the existing builder, so initNotification must have created it
     * first. The track name is shown only when there is a current item.
     */
    private void updateNotification() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (getCurrentlyPlayingItem() != null) {
            this.notificationBuilder.setContentText(getCurrentlyPlayingItem().getName());
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    /**
     * Sends one of three "playing-update" forms. With a current item, it carries
     * hasCurrentlyPlayingItem, the channel id when one is set, and paused only while paused. When
     * neither playing nor paused, it carries stopped. When playing or paused with no valid item,
     * it carries paused.
     */
    private void broadcastTrackUpdate() {
        if (getCurrentlyPlayingItem() != null) {
            Intent intent = new Intent("playing-update");
            intent.putExtra("hasCurrentlyPlayingItem", true);
            // only add channel id if a channel is set
            if (channel != null) {
                intent.putExtra("channelId", channel.getId());
            }

            if (this.isPaused) {
                intent.putExtra("paused", true);
            }

            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else if (!this.isPaused && !this.isPlaying) {
            Intent intent = new Intent("playing-update");
            intent.putExtra("stopped", true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            Intent intent = new Intent("playing-update");
            intent.putExtra("paused", true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Returns null when idle, when the playlist is empty, or when the index is out of range; the
     * broadcast and notification code depend on this to pick their forms.
     */
    public PlaylistItem getCurrentlyPlayingItem() {
        if (!this.isPlaying() && !this.isPaused()) {
            return null;
        }

        if (playlist.size() == 0) {
            return null;
        }

        try {
            return playlist.get(currentlyPlayingTrack);
        } catch (IndexOutOfBoundsException e) {
            Log.v(ForegroundService.class.getName(), "Attempted to get currently playing item with incorrect index");
            return null;
        }
    }

    /**
     * Linear scan using equals that returns the first match, or null rather than -1 when the item
     * is absent.
     */
    private Integer getPlaylistPosition(PlaylistItem item) {
        for (int i = 0; i < playlist.size(); i++) {
            if (playlist.get(i).equals(item)) {
                return i;
            }
        }
        return null;
    }

    public boolean isPlaying() {
        return this.isPlaying;
    }

    public boolean isPaused() {
        return this.isPaused;
    }

    /**
     * Sequence: takes transient, duckable focus on the notification stream and creates a new
     * speech engine. After it initialises in English, it broadcasts the start and pauses music
     * that is playing. It then plays the ping, and when the ping ends it speaks the
     * "textToBeSpoken" text under utterance id "1". If focus is denied, nothing is played and the
     * flag is cleared at once.
     */
    public void startTextToSpeechAudioNotification(final ReadableMap audioNotification) {
        // Stop streaming audio, if playing

        final AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {

            }
        };

        this.isAudioNotificationPlaying = true;

        int result = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            this.isAudioNotificationPlaying = false;
            return;
        }

        textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Negative values mean English is missing or unsupported on the device, and the
                // announcement is dropped.
                int languageAvailability = textToSpeech.isLanguageAvailable(Locale.ENGLISH);

                if (status != TextToSpeech.SUCCESS || languageAvailability < 0) {
                    isAudioNotificationPlaying = false;
                    return;
                }

                textToSpeech.setLanguage(Locale.ENGLISH);

                textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        // Gives the notification focus back and clears the flag, so start() and
                        // pause() act on the music again.
                        audioManager.abandonAudioFocus(afChangeListener);
                        isAudioNotificationPlaying = false;

                        // The music was paused with mediaPlayer.pause directly, so isPlaying
                        // stayed true and only this flag records the pause. After a one-second
                        // sleep on this callback's thread, it rewinds 3000 ms and resumes; a
                        // position of 10,000 ms resumes at 7,000.
                        if (isPausedByNotification) {

                            // Give the media player a second before resuming
                            SystemClock.sleep(1000);
                            // rewind 3 seconds before resuming
                            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 3000);
                            mediaPlayer.start();
                            isPausedByNotification = false;
                        }

                        broadcastTrackUpdate();
                    }

                    @Override
                    public void onError(String utteranceId) {
                        // On an error, only the flag is cleared; focus is not abandoned and music
                        // paused by the announcement is not resumed here.
                        isAudioNotificationPlaying = false;
                    }
                });

                broadcastNotificationStarted(audioNotification);

                if (ForegroundService.this.isPlaying()) {
                    isPausedByNotification = true;
                    mediaPlayer.pause();
                }

                // Android 5.0 and later take the Bundle form of speak with an utterance id; older
                // versions take the HashMap form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    playNotificationSound(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mMediaPlayer) {
                            mMediaPlayer.release();
                            if(textToSpeech != null) {
                                Bundle params = new Bundle();
                                params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "1");
                                textToSpeech.speak(audioNotification.getString("textToBeSpoken"), TextToSpeech.QUEUE_FLUSH, params, "1");
                            }
                        }
                    });
                } else {
                    playNotificationSound(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mMediaPlayer) {
                            mMediaPlayer.release();
                            if(textToSpeech != null) {
                                HashMap<String, String> params = new HashMap<>();
                                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "1");
                                textToSpeech.speak(audioNotification.getString("textToBeSpoken"), TextToSpeech.QUEUE_FLUSH, params);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * These switches affect only automatic advances after a track ends; explicit start, next and
     * previous calls always play.
     */
    public void enableAutoPlay() {
        autoplay = true;
    }

    public void disableAutoPlay() {
        autoplay = false;
    }

    public boolean isAutoPlayEnabled() {
        return autoplay;
    }

    /**
     * After release the MediaPlayer cannot be used again, so this must stay the last use of it.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(this.audioBecomingNoisyReceiver);
        mediaPlayer.release();
        super.onDestroy();
    }

    /**
     * When the app's task is removed, playback is stopped, the service is stopped, and the whole
     * app process is killed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        this.stop();
        this.stopSelf();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void playNotificationSound(MediaPlayer.OnCompletionListener audioListener) {
        // create returns a player already prepared with the bundled ping sound. The completion
        // listener passed in releases it, and each call replaces the field with a new player.
        notificationMediaPlayer = MediaPlayer.create(this, R.raw.ping);
        notificationMediaPlayer.start();
        notificationMediaPlayer.setOnCompletionListener(audioListener);
    }

    /**
     * Tells the app which text is about to be spoken, under the extra "notification".
     */
    private void broadcastNotificationStarted(ReadableMap audioNotification) {
        Intent intent = new Intent("audio-notification-started");
        intent.putExtra("notification", audioNotification.getString("textToBeSpoken"));

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Any failure, including a malformed or unreachable URL, yields null. Each call opens a new
     * blocking connection with 2-second connect and read timeouts.
     */
    private static Bitmap getBitmapFromURL(String strURL) {
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            return null;
        }
    }


    //Exporters
    public Channel getCurrentChannel() {
        // Null before any setChannel call and after stop(); the null-channel sentinel after
        // setChannel(null).
        return this.channel;
    }

    //GeoFenceExporters
    public WritableNativeArray getLocationsList() {
        // These location exporters pass straight to geoFenceBuilder, so setReactContext must have
        // been called first.
        return this.geoFenceBuilder.getLocationsList();
    }
    public WritableNativeArray getLocationsListKalman(){
        return this.geoFenceBuilder.getLocationsListKalman();
    }
    public void startWritingLocationsLists(){
        this.geoFenceBuilder.startWritingLocationsLists();
    }
    public void stopWritingLocationsLists(){
        this.geoFenceBuilder.stopWritingLocationsLists();
    }
}
