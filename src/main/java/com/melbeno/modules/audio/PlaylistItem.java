/*
 * Holds one track's id, url, name and description, plus the JavaScript map that is set on it after
 * construction.
 */
package com.melbeno.modules.audio;

import com.facebook.react.bridge.ReadableMap;

/**
 * One track of a channel's playlist. Identity is the id alone.
 */
public class PlaylistItem {

  private int id;
  private String url;
  private String name;
  private String description;
  private ReadableMap originalJavascriptPlaylistItem;

  public PlaylistItem(int id, String url, String name, String description) {
    this.id = id;
    this.url = url;
    this.name = name;
    this.description = description;
  }

  public int getId() {
    return id;
  }
  public String getUrl() {
    return url;
  }
  public String getName() {
    return name;
  }

  public void setOriginalJavascriptPlaylistItem(ReadableMap originalJavascriptPlaylistItem) {
    this.originalJavascriptPlaylistItem = originalJavascriptPlaylistItem;
  }

  public ReadableMap getOriginalJavascriptPlaylistItem() {
    return originalJavascriptPlaylistItem;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || PlaylistItem.class != o.getClass()) return false;

    // Items with the same id are equal even when their url or name differ, so lists and sets treat
    // them as the same track. Because the classes must match exactly, a subclass instance never
    // equals a base-class one.
    return id == ((PlaylistItem) o).id;
  }

  @Override
  public int hashCode() {
    return id;
  }
}
