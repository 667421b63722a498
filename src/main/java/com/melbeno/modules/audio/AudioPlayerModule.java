/*
 * Connects JavaScript to ForegroundService, which does the actual playback. The constructor starts
 * and binds the service. The connection callback stores it, and until then most calls return
 * silently or reject their promise. Commands from JavaScript are forwarded to the service, with
 * setChannel first turning the JavaScript channel map into a Channel holding PlaylistItems. Local
 * broadcasts from the service are turned into the JavaScript events CurrentPlayingItemChanged,
 * PlayerStatusChanged and PlayerProgress. These events only flow after JavaScript calls
 * attachListeners, and onHostDestroy unregisters the receivers again.
 */
package com.melbeno.modules.audio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.melbeno.utils.ForegroundService;

import java.util.ArrayList;
import java.util.List;

@ReactModule(name = "AudioPlayerManager")
public class AudioPlayerModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

  private ReactContext reactContext;
  /**
   * Set and cleared only by the connection callbacks, and checked by every command before it
   * touches foregroundService.
   */
  private boolean audioPlayerServiceBound = false;
  /**
   * Null until the first connection. It is not cleared on disconnect, so the bound flag, not this
   * field, tells whether it may be used.
   */
  private ForegroundService foregroundService;
  private ServiceConnection foregroundServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioPlayerServiceBound = true;
      ForegroundService.LocalBinder binder = (ForegroundService.LocalBinder) service;
      foregroundService = binder.getService();
      foregroundService.setReactContext(reactContext);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      audioPlayerServiceBound = false;
    }
  };

  private BroadcastReceiver playingUpdateMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      RCTDeviceEventEmitter deviceEventManagerModule = reactContext.getJSModule(RCTDeviceEventEmitter.class);
      // The item event is sent before the status event, so JavaScript already knows the new item
      // when the status arrives.
      if (intent.getBooleanExtra("hasCurrentlyPlayingItem", false)) {
        PlaylistItem currentlyPlayingItem = foregroundService.getCurrentlyPlayingItem();
        deviceEventManagerModule.emit(
          "CurrentPlayingItemChanged",
          convertPlaylistItemToJavascriptPlaylistItem(currentlyPlayingItem)
        );
      }
      // Paused takes precedence over stopped. An intent carrying neither flag reports PLAYING,
      // including one that only announces a new item.
      if (intent.getBooleanExtra("paused", false)) {
        deviceEventManagerModule.emit("PlayerStatusChanged", "PAUSED");
      } else if (intent.getBooleanExtra("stopped", false)) {
        deviceEventManagerModule.emit("PlayerStatusChanged", "STOPPED");
      } else {
        deviceEventManagerModule.emit("PlayerStatusChanged", "PLAYING");
      }
    }
  };
  // currently ignored
  private BroadcastReceiver audioNotificationStartedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {

    }
  };

  private BroadcastReceiver playerPositionUpdateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Missing extras default to 0, so such a broadcast reports a position and duration of 0.
      Integer current = intent.getIntExtra("current", 0);
      Integer duration = intent.getIntExtra("duration", 0);

      WritableNativeMap writableNativeMap = new WritableNativeMap();
      writableNativeMap.putString("bufferStatus", "NOT_BUFFERING");
      // seconds instead of milliseconds
      writableNativeMap.putInt("duration", duration / 1000);
      // Integer division truncates, for example 125900 ms becomes 125.
      writableNativeMap.putInt("currentPosition", current / 1000);

      RCTDeviceEventEmitter deviceEventManagerModule = reactContext.getJSModule(RCTDeviceEventEmitter.class);
      deviceEventManagerModule.emit("PlayerProgress", writableNativeMap);
    }
  };

  public AudioPlayerModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    // bind to the service immediately
    Intent serviceIntent = new Intent(reactContext, ForegroundService.class);
    // Starting the service as well as binding keeps it running under Android's rules even after
    // the binding ends.
    reactContext.startService(serviceIntent);
    reactContext.bindService(serviceIntent, foregroundServiceConnection, Context.BIND_AUTO_CREATE);
    // Registered so that onHostDestroy is called and can unregister the receivers.
    reactContext.addLifecycleEventListener(this);
  }


  /**
   * Puts isTrack true first, then copies every key of the map stored by setChannel, so events
   * carry the item as JavaScript originally sent it.
   */
  private WritableNativeMap convertPlaylistItemToJavascriptPlaylistItem(PlaylistItem playlistItem) {
    ReadableMap currentPlayingItemOriginalJavascriptPlaylistItem = playlistItem
      .getOriginalJavascriptPlaylistItem();

    WritableNativeMap currentPlayingItemMap = new WritableNativeMap();
    currentPlayingItemMap.putBoolean("isTrack", true);
    currentPlayingItemMap.merge(currentPlayingItemOriginalJavascriptPlaylistItem);
    return currentPlayingItemMap;
  }

  /**
   * Returns null while the service is not bound.
   */
  public Channel getChannel() {
    if (audioPlayerServiceBound) {
      return foregroundService.getCurrentChannel();
    }
    return null;
  }

  @ReactMethod
  public void setChannel(final ReadableMap javascriptChannel, final Promise promise) {
    // Until the service has connected there is nowhere to load the channel, so the promise is
    // rejected.
    if (!audioPlayerServiceBound) {
      promise.reject("not_bound", "The audio player service is not bound yet");
      return;
    }

    // A null channel is passed on to the service as null and still resolves true.
    if (javascriptChannel == null) {
      if (audioPlayerServiceBound) {
        foregroundService.setChannel(null);
      }
      promise.resolve(true);
      return;
    }

    // The channel map must contain primary_image.assets with big and small entries, each holding a
    // url. The big url becomes the large image and the small url the thumbnail.
    ReadableMap imagesMap = javascriptChannel.getMap("primary_image").getMap("assets");
    // Build a channel
    Channel channel = new Channel(
      Integer.toString(javascriptChannel.getInt("position")),
      imagesMap.getMap("big").getString("url"),
      imagesMap.getMap("small").getString("url"),
      javascriptChannel.getString("title") ,
      javascriptChannel.getString("summary")
    );
    // Build playlist items for channel
    List<PlaylistItem> playlistItemList = new ArrayList<>();
    ReadableArray channelPlaylistItemsJavascriptList = javascriptChannel.getArray("playlist_items");
    for (int i = 0; i < channelPlaylistItemsJavascriptList.size(); i++) {
      ReadableMap javascriptPlaylistItem = channelPlaylistItemsJavascriptList.getMap(i);
      // prefer an offline file when there is one
      String audioFileURL;
      Boolean isLocalFile = javascriptPlaylistItem.hasKey("offline_audio_file_path");
      if (isLocalFile) {
        audioFileURL = javascriptPlaylistItem.getString("offline_audio_file_path");
      } else {
        audioFileURL = javascriptPlaylistItem.getString("cloudfront_playlist_file_url");
      }

      PlaylistItem playlistItem = new PlaylistItem(
        javascriptPlaylistItem.getInt("id"),
        audioFileURL,
        javascriptPlaylistItem.getString("title"),
        ""
      );
      // Kept so that item events can send back the original JavaScript map.
      playlistItem.setOriginalJavascriptPlaylistItem(javascriptPlaylistItem);
      playlistItemList.add(playlistItem);
    }
    channel.setPlaylistItems(playlistItemList);
    if (audioPlayerServiceBound) {
      foregroundService.setChannel(channel);
    }
    promise.resolve(true);
  }

  @ReactMethod
  public void start() {
    // Runs off the bridge thread. Nothing happens until the service has connected.
    if (!audioPlayerServiceBound) {
      return;
    }
    // AsyncTask.execute runs tasks one at a time in submission order, so start and play requests
    // reach the service in the order JavaScript made them. PLAYING is emitted before the service
    // actually starts.
    AsyncTask.execute(new Runnable() {
      @Override
      public void run() {
        RCTDeviceEventEmitter deviceEventManagerModule = reactContext.getJSModule(RCTDeviceEventEmitter.class);
        deviceEventManagerModule.emit("PlayerStatusChanged", "PLAYING");
        foregroundService.start();
      }
    });
  }

  @ReactMethod
  public void startAtSpecificTrackId(final Integer trackId) {
    if (!audioPlayerServiceBound) {
      return;
    }
    AsyncTask.execute(new Runnable() {
      @Override
      public void run() {
        PlaylistItem playlistItem = getPlaylistItemFromTrackId(trackId);
        // A null id, or one not in the playlist, plays nothing.
        if (playlistItem != null) {
          RCTDeviceEventEmitter deviceEventManagerModule = reactContext.getJSModule(RCTDeviceEventEmitter.class);
          deviceEventManagerModule.emit(
            "CurrentPlayingItemChanged",
            convertPlaylistItemToJavascriptPlaylistItem(playlistItem)
          );
          foregroundService.start(playlistItem);
        }
      }
    });
  }

  /**
   * Does the same as startAtSpecificTrackId: emit the item, then start the service on that item.
   */
  @ReactMethod
  public void playTrack(final Integer trackId) {
    if (!audioPlayerServiceBound) {
      return;
    }
    AsyncTask.execute(new Runnable() {
      @Override
      public void run() {
        PlaylistItem playlistItem = getPlaylistItemFromTrackId(trackId);
        // A null id, or one not in the playlist, plays nothing.
        if (playlistItem != null) {
          RCTDeviceEventEmitter deviceEventManagerModule = reactContext.getJSModule(RCTDeviceEventEmitter.class);
          deviceEventManagerModule.emit(
            "CurrentPlayingItemChanged",
            convertPlaylistItemToJavascriptPlaylistItem(playlistItem)
          );
          foregroundService.start(playlistItem);
        }
      }
    });
  }

  /**
   * Requires a bound service with a current channel. A null id matches no item.
   */
  private PlaylistItem getPlaylistItemFromTrackId(Integer trackId) {
    // Scans the playlist in order and returns the first item whose id matches. An empty playlist
    // or no match gives null.
    Channel channel = foregroundService.getCurrentChannel();
    for (int i = 0; i < channel.getPlaylistItems().size(); i++) {
      PlaylistItem playlistItem = channel.getPlaylistItems().get(i);
      if (trackId != null && playlistItem.getId() == trackId) {
        return playlistItem;
      }
    }
    return null;
  }

  @ReactMethod
  public void stop(Promise promise) {
    // The promise resolves only after the service's stop call returns.
    if (audioPlayerServiceBound) {
      foregroundService.stop();
      promise.resolve(true);
    } else {
      promise.reject("not_bound", "The audio player service is not bound yet");
    }
  }

  @ReactMethod
  public void pause() {
    if (audioPlayerServiceBound) {
      foregroundService.pause();
    }
  }

  @ReactMethod
  public void setCurrentPosition(Float position) {
    if (audioPlayerServiceBound) {
      // convert to milliseconds
      Integer currentPositionMilliseconds = Math.round(position * 1000);
      foregroundService.setCurrentPosition(currentPositionMilliseconds);
    }
  }

  @ReactMethod
  public void next() {
    if (audioPlayerServiceBound) {
      foregroundService.nextTrack();
    }
  }

  @ReactMethod
  public void previous() {
    if (audioPlayerServiceBound) {
      foregroundService.previousTrack();
    }
  }

  @ReactMethod
  public void startTextToSpeechAudioNotification(ReadableMap audioNotification) {
    if (audioPlayerServiceBound) {
      foregroundService.startTextToSpeechAudioNotification(audioNotification);
    }
  }

  @ReactMethod
  public void movePlaylistItemToNextToBePlayed(Integer trackId) {
    if (audioPlayerServiceBound) {
      PlaylistItem playlistItem = getPlaylistItemFromTrackId(trackId);
      // The request is forwarded only when autoplay is enabled in the service.
      if (trackId != null && foregroundService.isAutoPlayEnabled()) {
        foregroundService.movePlaylistItemToNextToBePlayed(playlistItem);
      }
    }
  }

  @ReactMethod
  public void enableAutoPlay() {
    if (audioPlayerServiceBound) {
      foregroundService.enableAutoPlay();
    }
  }

  @ReactMethod
  public void disableAutoPlay() {
    if (audioPlayerServiceBound) {
      foregroundService.disableAutoPlay();
    }
  }

  // unregister first so the receivers are never registered twice
  @ReactMethod
  public void attachListeners() {
    LocalBroadcastManager.getInstance(reactContext).unregisterReceiver(playingUpdateMessageReceiver);
    LocalBroadcastManager.getInstance(reactContext).unregisterReceiver(audioNotificationStartedReceiver);
    LocalBroadcastManager.getInstance(reactContext).unregisterReceiver(playerPositionUpdateReceiver);
    // These action names must match the ones the service broadcasts, or the receivers never fire.
    LocalBroadcastManager.getInstance(reactContext).registerReceiver(
      playingUpdateMessageReceiver, new IntentFilter("playing-update"));
    LocalBroadcastManager.getInstance(reactContext).registerReceiver(
      playerPositionUpdateReceiver, new IntentFilter("player-position-update"));
    LocalBroadcastManager.getInstance(reactContext).registerReceiver(
      audioNotificationStartedReceiver, new IntentFilter("audio-notification-started"));
  }

  @Override
  public void onHostResume() {
  }

  @Override
  public void onHostPause() {
  }

  @Override
  public void onHostDestroy() {
      // Without this, the receivers would keep holding the module after the host is gone.
      LocalBroadcastManager.getInstance(reactContext).unregisterReceiver(playingUpdateMessageReceiver);
      LocalBroadcastManager.getInstance(reactContext).unregisterReceiver(audioNotificationStartedReceiver);
      LocalBroadcastManager.getInstance(reactContext).unregisterReceiver(playerPositionUpdateReceiver);
  }

  @Override
  public String getName() {
    // Must equal the name in @ReactModule, because JavaScript finds the module by this name.
    return "AudioPlayerManager";
  }
}
