/*
 * Holds a video ad's click-through URL and two raw lists for click tracking and custom clicks; the
 * lists have no setters, so callers fill them through the live references the getters return.
 */
package com.lantano.adsmobusi.vast.models;

import java.util.ArrayList;
import java.util.List;

public class VideoClicks {

    private String clickThrough;
    private List clickTracking = new ArrayList<>();
    private List customClick = new ArrayList<>();

    public VideoClicks() {
    }


    public String getClickThrough() {
        return clickThrough;
    }

    public List getClickTracking() {
        return clickTracking;
    }

    public List getCustomClick() {
        return customClick;
    }

    public void setClickThrough(String clickThrough) {
        this.clickThrough = clickThrough;
    }
}
