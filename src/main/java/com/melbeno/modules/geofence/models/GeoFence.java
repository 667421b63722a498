/*
 * Describes a circular area by latitude, longitude and radius, all fixed at construction, and can
 * link it to a point of interest or a playlist item through a trigger id and the resolved object.
 * The trigger kind is read from which id has been set. isPointOfInterestTrigger and
 * isPlaylistItemTrigger each test only their own id for null, so both can be true at once or both
 * false.
 */
package com.melbeno.modules.geofence.models;

import com.melbeno.modules.audio.Channel;
import com.melbeno.modules.audio.PlaylistItem;

public class GeoFence {
    private String pointOfInterestTriggerId;
    private PointOfInterest pointOfInterest;
    private String playlistItemTriggerId;
    private PlaylistItem playlistItem;
    private Double latitude;
    private Double longitude;
    private Integer radius;
    private Channel channel;

    public GeoFence(Double latitude, Double longitude, Integer radius) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public String getPointOfInterestTriggerId() {
        return pointOfInterestTriggerId;
    }

    public void setPointOfInterestTriggerId(String pointOfInterestTriggerId) {
        this.pointOfInterestTriggerId = pointOfInterestTriggerId;
    }

    public PointOfInterest getPointOfInterest() {
        return pointOfInterest;
    }

    public void setPointOfInterest(PointOfInterest pointOfInterest) {
        this.pointOfInterest = pointOfInterest;
    }

    public String getPlaylistItemTriggerId() {
        return playlistItemTriggerId;
    }

    public void setPlaylistItemTriggerId(String playlistItemTriggerId) {
        this.playlistItemTriggerId = playlistItemTriggerId;
    }

    public PlaylistItem getPlaylistItem() {
        return playlistItem;
    }

    public void setPlaylistItem(PlaylistItem playlistItem) {
        this.playlistItem = playlistItem;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Integer getRadius() {
        return radius;
    }

    /**
     * Returns true as soon as the id is set, even if setPointOfInterest was never called, so
     * getPointOfInterest may still return null here.
     */
    public Boolean isPointOfInterestTrigger () {
        return this.pointOfInterestTriggerId != null;
    }

    /**
     * This check is independent of the other trigger id; setting both ids makes both checks true.
     */
    public Boolean isPlaylistItemTrigger () {
        return this.playlistItemTriggerId != null;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }
}
