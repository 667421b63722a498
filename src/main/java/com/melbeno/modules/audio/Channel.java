/*
 * Holds one channel's id, images, title, description and playlist items. Equality and hashing use
 * the id alone. getNullChannel builds a sentinel channel with the fixed id "null_channel", which
 * isNullChannel recognises.
 */
package com.melbeno.modules.audio;

import java.util.ArrayList;
import java.util.List;

public class Channel {

  private String id;
  /**
   * Starts as an empty list. The setter stores the caller's list itself, so later changes to that
   * list show through the getter.
   */
  private List<PlaylistItem> playlistItems = new ArrayList<>();
  private String shortDescription;
  private String title;
  private String thumbnailImageURL;
  private String largeImageURL;

  public Channel(
    String id,
    String largeImageURL,
    String thumbnailImageURL,
    String title,
    String shortDescription
  ) {
    this.id = id;
    this.largeImageURL = largeImageURL;
    this.thumbnailImageURL = thumbnailImageURL;
    this.title = title;
    this.shortDescription = shortDescription;
  }

  public void setPlaylistItems(List<PlaylistItem> playlistItems) {
    this.playlistItems = playlistItems;
  }

  public List<PlaylistItem> getPlaylistItems() {
    return this.playlistItems;
  }

  public static Channel getNullChannel() {
    return new Channel(
      "null_channel",
      "http://assets.example/default_logo.png",
      "http://assets.example/default_logo.png",
      "No Audio / External Player",
      "Play music or podcasts in another app (e.g. Spotify)"
    );
  }
  public boolean isNullChannel() {
    // Any channel whose id is "null_channel" counts as the sentinel.
    return this.id.equals("null_channel");
  }

  public String getId() {
    return id;
  }
  public String getLargeImageURL() {
    return largeImageURL;
  }
  public String getTitle() {
    return title;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || Channel.class != o.getClass()) return false;

    Channel channel = (Channel) o;

    // Two null ids count as equal, which agrees with hashCode using 0 for a null id.
    return id != null ? id.equals(channel.id) : channel.id == null;
  }

  @Override
  public int hashCode() {
    return id != null ? id.hashCode() : 0;
  }
}
