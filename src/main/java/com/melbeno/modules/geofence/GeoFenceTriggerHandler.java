/*
 * Turns geofence entry broadcasts into announcements. A local receiver parses each fence's request
 * id and routes it to either the playlist path or the point-of-interest path. The
 * point-of-interest path runs on a new thread and looks the point up through the repository. It
 * announces the point with a notification, spoken text and a JS event only when both a 12-hour
 * per-point cooldown and a 5-minute global cooldown have passed. The playlist path moves the
 * matching item of the audio module's current channel to play next, subject to a 10-minute
 * per-item cooldown. All cooldowns are minute-precision timestamp strings kept in the shared
 * preferences.
 */
package com.melbeno.modules.geofence;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.whereverly.coig.android.R;
import com.melbeno.modules.audio.AudioPlayerModule;
import com.melbeno.modules.audio.Channel;
import com.melbeno.modules.audio.PlaylistItem;
import com.melbeno.modules.geofence.models.PointOfInterest;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoFenceTriggerHandler {

    private ReactContext reactContext;

    private PointOfInterestRepository pointOfInterestRepository;
    private SharedPreferences sharedPreferences;

    public GeoFenceTriggerHandler(PointOfInterestRepository pointOfInterestRepository,
                                  SharedPreferences sharedPreferences, ReactContext reactContext) {

        this.pointOfInterestRepository = pointOfInterestRepository;
        this.sharedPreferences = sharedPreferences;
        this.reactContext = reactContext;
        // The receiver field is set by its initializer before this constructor body runs, so it is
        // non-null here. Entry broadcasts come from GeofenceTransitionsIntentService through the
        // local broadcast manager, which delivers them on the main thread.
        LocalBroadcastManager.getInstance(reactContext).registerReceiver(geofenceEntryReceiver,
                new IntentFilter("geofence-entry"));

        // Notification channels exist only from API 26. On older releases NotificationCompat
        // ignores the channel id passed to the builders below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager =
                    (NotificationManager) reactContext.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel channel = new NotificationChannel("WHEREVERLY_GEOFENCE_CHANNEL_ID",
                    "Geo Location Triggers",
                    NotificationManager.IMPORTANCE_DEFAULT);
            // A null sound makes notifications on this channel post silently while the
            // text-to-speech announcement plays.
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void handlePointOfInterestGeoFenceEntry(String pointOfInterestId) {

        // The repository lookup blocks for up to five seconds waiting on the database, so it
        // cannot run on the broadcast's main thread. A new thread is started for every
        // point-of-interest entry.
        Thread pointOfInterestThread = new Thread(new Runnable() {
            @Override
            public void run() {

                PointOfInterest pointOfInterest = pointOfInterestRepository
                        .getPointOfInterestById(pointOfInterestId);

                // Null covers a missing or hidden point and a lookup that timed out. No timestamp
                // is written in that case.
                if (pointOfInterest == null) return;

                // Check if it is time for the POI to be played
                if (!hasExceededSpecificPointOfInterestTimeout(pointOfInterest)) {
                    // Even when suppressed, the point's stamp is rewritten to now, so repeated
                    // entries keep pushing its 12-hour window forward. For example, entries at
                    // 09:00 and 20:00 leave the next possible announcement at 08:00 the following
                    // day.
                    markPointOfInterestAsTriggered(pointOfInterest);
                    return;
                }

                // Check if the timeout has been exceeded for all POIs
                if (!hasExceededGlobalPointOfInterestTimeout())  {
                    // Here the point's own cooldown has passed but something played within the
                    // last few minutes. The point's stamp is still refreshed, so the point waits
                    // another 12 hours.
                    markPointOfInterestAsTriggered(pointOfInterest);
                    return;
                }

                AudioPlayerModule audioPlayerModule = reactContext.getNativeModule(
                        AudioPlayerModule.class
                );

                WritableMap audioAnnouncement = new WritableNativeMap();
                // The spoken text carries both name and description, while the notification shows
                // only the name.
                audioAnnouncement.putString("textToBeSpoken",
                        "You may be interested in " + pointOfInterest.getName() + ", " +
                                pointOfInterest.getDescription());

                showPointOfInterestNotification(pointOfInterest);
                audioPlayerModule.startTextToSpeechAudioNotification(audioAnnouncement);

                DeviceEventManagerModule.RCTDeviceEventEmitter jsModule =
                        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);

                jsModule.emit("OnPointOfInterestTrigger", pointOfInterestId);

                // The global stamp is written only after an actual announcement, so suppressed
                // entries do not hold back other points.
                markPointOfInterestPlayedAt();
                markPointOfInterestAsTriggered(pointOfInterest);
            }
        });

        pointOfInterestThread.start();
    }

    /**
     * Writes the single global stamp read by hasExceededGlobalPointOfInterestTimeout. apply()
     * updates the in-memory preferences at once and persists in the background.
     */
    private void markPointOfInterestPlayedAt() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The pattern drops seconds, so every stored time is truncated to its minute. Writers and
        // readers share the same pattern and the default time zone, so the strings round-trip.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        String date = df.format(new Date());
        editor.putString("LAST_PLAYED_DATETIME", date);
        editor.apply();
    }

    private void markPointOfInterestAsTriggered(PointOfInterest pointOfInterest) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        String date = df.format(new Date());
        editor.putString(getPointOfInterestTriggeredAtKey(pointOfInterest), date);
        editor.apply();
    }

    /**
     * Returns true when the point was never stamped or its stamp cannot be parsed. Otherwise it
     * returns true only once 720 whole minutes have passed: a stamp of 09:00 gives diff 719 at
     * 20:59 (false) and 720 at 21:00 (true).
     */
    private boolean hasExceededSpecificPointOfInterestTimeout(PointOfInterest pointOfInterest) {
        String dateAsString = sharedPreferences.getString(getPointOfInterestTriggeredAtKey(pointOfInterest), null);

        Date triggeredAt = null;

        if (dateAsString != null) {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
            try {
                triggeredAt = df.parse(dateAsString);
            } catch (ParseException e) {
                // Do nothing
            }
        }

        if (triggeredAt != null) Log.d(GeoFenceTriggerHandler.class.getName(), "Triggered At: " + triggeredAt.toString());
        else Log.d(GeoFenceTriggerHandler.class.getName(), "Triggered At: never");

        Date now = new Date();

        if (triggeredAt != null) {
            long diff = getDateDiff(triggeredAt, now, TimeUnit.MINUTES);
            Log.v(GeoFenceTriggerHandler.class.getName(), "Triggered Time Diff: " + diff);
            if (diff < 12*60) { // The POI has not timed out
                return false;
            }
        }

        return true;
    }

    /**
     * The key is the point's firebase key plus a fixed suffix. Playlist items use their id with a
     * different suffix.
     */
    private String getPointOfInterestTriggeredAtKey(PointOfInterest pointOfInterest) {
        return pointOfInterest.getFirebaseKey() + "_point_of_interest_triggered_at";
    }

    private String getPlaylistItemTriggeredAtKey(PlaylistItem playlistItem) {
        return playlistItem.getId() + "_playlist_item_triggered_at";
    }

    /**
     * Returns true when nothing has played yet or the stamp is unreadable. Otherwise strictly more
     * than 5 minutes must have passed: a stamp of 10:00 still blocks at 10:05 and allows at 10:06.
     */
    private boolean hasExceededGlobalPointOfInterestTimeout() {
        String lastPlayedDateAsString = sharedPreferences.getString("LAST_PLAYED_DATETIME", null);

        if (lastPlayedDateAsString != null) Log.d(GeoFenceTriggerHandler.class.getName(), "Last played as string: " + lastPlayedDateAsString);

        if (lastPlayedDateAsString == null) {
            return true;
        }

        Date now = new Date();
        Date lastPlayed;

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        try {
            lastPlayed = df.parse(lastPlayedDateAsString);
        } catch (ParseException e) {
            return true;
        }

        long diff = getDateDiff(lastPlayed, now, TimeUnit.MINUTES);

        Log.d(GeoFenceTriggerHandler.class.getName(), "Time diff: " + diff);

        return diff > 5;
    }

    /**
     * Runs on the caller's thread, which is the main thread when reached through the receiver. It
     * takes the first item of the current channel whose original JavaScript map has a matching
     * firebase_key. With no channel, no match or an active cooldown it returns without stamping,
     * so unlike the point path the stamp is written only after a trigger.
     */
    public void handlePlaylistGeoFenceEntry(final String firebaseKey) {

        AudioPlayerModule audioPlayerModule = reactContext.getNativeModule(AudioPlayerModule.class);

        Channel channel = audioPlayerModule.getChannel();

        if (channel == null) return;

        List<PlaylistItem> playlistItems = channel.getPlaylistItems();

        PlaylistItem playlistItem = null;

        // Find the playlist item whose firebase key matches the geofence
        for (PlaylistItem item : playlistItems) {
            ReadableMap originalJavascriptPlaylistItem = item.getOriginalJavascriptPlaylistItem();
            if (originalJavascriptPlaylistItem.getString("firebase_key").equals(firebaseKey)) {
                playlistItem = item;
                break;
            }
        }

        if (playlistItem == null) {
            return;
        }

        if (!hasExceededPlaylistItemTimeout(playlistItem)) {
            return;
        }

        // The item is moved up the queue rather than started immediately.
        audioPlayerModule.movePlaylistItemToNextToBePlayed(playlistItem.getId());

        showPlaylistItemNotification(playlistItem);

        DeviceEventManagerModule.RCTDeviceEventEmitter jsModule =
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);

        WritableMap writableMap = new WritableNativeMap();
        // The emitted map is a fresh copy of the item's original JavaScript map.
        writableMap.merge(playlistItem.getOriginalJavascriptPlaylistItem());
        jsModule.emit("OnPlaylistItemTrigger", writableMap);

        markPlaylistItemAsTriggered(playlistItem);
    }

    public void markPlaylistItemAsTriggered(PlaylistItem playlistItem) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        String date = df.format(new Date());
        editor.putString(getPlaylistItemTriggeredAtKey(playlistItem), date);
        editor.apply();
    }

    /**
     * The 10-minute cooldown is inclusive: a stamp of 10:00 returns false at 10:09 and true from
     * 10:10. A missing or unparseable stamp returns true.
     */
    private boolean hasExceededPlaylistItemTimeout(PlaylistItem playlistItem) {
        Date now = new Date();
        Date lastPlayed = null;
        String lastPlayedDateAsString = sharedPreferences.getString(getPlaylistItemTriggeredAtKey(playlistItem), null);

        if (lastPlayedDateAsString != null)
            Log.d(GeoFenceTriggerHandler.class.getName(), "Last played as string: " +
                    lastPlayedDateAsString);

        if (lastPlayedDateAsString == null) {
            return true;
        }

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        try {
            lastPlayed = df.parse(lastPlayedDateAsString);
        } catch (ParseException e) {
            return true;
        }

        if (lastPlayed == null) return true;

        long diff = getDateDiff(lastPlayed, now, TimeUnit.MINUTES);

        return diff >= 10;
    }

    private void showPointOfInterestNotification(PointOfInterest pointOfInterest) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(reactContext,
                "WHEREVERLY_GEOFENCE_CHANNEL_ID");

        builder.setSmallIcon(R.drawable.status_bar_icon);
        builder.setContentTitle("Nearby");
        builder.setContentText("You may be interested in " + pointOfInterest.getName());
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // The millisecond clock cast to int serves as the notification id, so each call posts a
        // separate notification rather than replacing the previous one.
        NotificationManagerCompat.from(reactContext)
                .notify((int) System.currentTimeMillis(), builder.build());
    }

    private void showPlaylistItemNotification(PlaylistItem playlistItem) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(reactContext,
                "WHEREVERLY_GEOFENCE_CHANNEL_ID");

        builder.setSmallIcon(R.drawable.status_bar_icon);
        builder.setContentTitle("Nearby");
        builder.setContentText(playlistItem.getName());
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat.from(reactContext)
                .notify((int) System.currentTimeMillis(), builder.build());
    }

    /**
     * Request ids are JSON objects. A "pi" key routes to the playlist path and is checked before
     * "poi". An object with neither key is ignored, and an id that is not valid JSON is dropped
     * silently.
     */
    private BroadcastReceiver geofenceEntryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                JSONObject geofenceData = new JSONObject(intent.getStringExtra("id"));
                if (geofenceData.has("pi")) {
                    handlePlaylistGeoFenceEntry(geofenceData.getString("pi"));
                } else if (geofenceData.has("poi")) {
                    handlePointOfInterestGeoFenceEntry(geofenceData.getString("poi"));
                }
            } catch (JSONException e) {
                // do nothing
            }
        }
    };

    /**
     * Computes date2 minus date1 in the given unit, and TimeUnit.convert truncates toward zero, so
     * 719.9 minutes becomes 719. A date1 in the future gives a negative diff, which all three
     * cooldown checks treat as not yet timed out.
     */
    private long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        long diffInMillies = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillies, TimeUnit.MILLISECONDS);
    }
}
