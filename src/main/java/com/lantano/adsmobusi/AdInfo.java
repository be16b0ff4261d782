/*
 * Holds one ad's settings and image data as plain mutable fields, each with a package-private
 * getter and setter. The constructor fills defaults: a 320x50 banner at the bottom, auto and mute
 * off, zero timers, empty strings and empty byte arrays. An instance can therefore be read without
 * null checks, except description, which starts null. LantanoAdActivity reads an instance from a
 * static field to choose the image, the close button's place and delay, the timeout and the pixel
 * URL.
 */
package com.lantano.adsmobusi;

import com.lantano.adsmobusi.Constants.AutoStates;
import com.lantano.adsmobusi.Constants.BannerAutoPosition;
import com.lantano.adsmobusi.Constants.BannerSize;
import com.lantano.adsmobusi.Constants.MuteStates;

import java.io.Serializable;

class AdInfo implements Serializable {
    private LantanoAdType typeAdvert;
    private String zoneId, linkUrl;
    private String title, description;
    private BannerSize bannerSize;
    private AutoStates auto;
    /**
     * LantanoAdActivity multiplies this by 1000 for a delay in milliseconds, so it counts seconds.
     * 0 turns the timeout off, and banner ads ignore it.
     */
    private int timeout;
    /**
     * 0 makes LantanoAdActivity show the close button at once. Any other value is handed to
     * CloseCountdownTimer.
     */
    private int close;
    private int repeatTime;
    /**
     * LantanoAdActivity treats the image as a GIF when this URL, lowercased, contains ".gif". When
     * this URL is empty it uses the landscape URL instead.
     */
    private String imgUrlPortrait;
    private String imgUrlLandscape;
    private String videoUrl;
    private String pixelUrl;
    private BannerAutoPosition position;
    private MuteStates mute;
    /**
     * An empty array tells LantanoAdActivity to fall back to the bytes for the other orientation.
     */
    private byte[] imgPortrait;
    private byte[] imgLandscape;
    private int bannerClosePosition;
    private int bannerCloseVisibility;
    /**
     * 0 puts the interstitial close button at the left. Any other value puts it at the right edge.
     */
    private int interstitialClosePosition;

    /**
     * Only description is left unset here, so getDescription returns null until setDescription is
     * called.
     */
    AdInfo() {
        typeAdvert = LantanoAdType.BANNER;

        zoneId = "";
        bannerSize = BannerSize.B320x50;
        auto = AutoStates.AUTO_OFF;
        timeout = 0;
        close = 0;
        repeatTime = 0;
        imgUrlPortrait = "";
        imgUrlLandscape = "";
        videoUrl = "";
        linkUrl = "";
        pixelUrl = "";
        position = BannerAutoPosition.BOTTOM;
        mute = MuteStates.MUTE_OFF;
        title = "";

        imgPortrait = new byte[0];
        imgLandscape = new byte[0];

        bannerClosePosition = 0;
        bannerCloseVisibility = 0;
        interstitialClosePosition = 0;
    }

    AutoStates getAuto() {
        return auto;
    }

    int getBannerClosePosition() {
        return bannerClosePosition;
    }

    int getBannerCloseVisibility() {
        return bannerCloseVisibility;
    }

    BannerSize getBannerSize() {
        return bannerSize;
    }

    int getClose() {
        return close;
    }

    String getDescription() {
        return description;
    }

    byte[] getImgLandscape() {
        return imgLandscape;
    }

    /**
     * Returns the stored array itself, so a caller that changes its contents changes this object's
     * image.
     */
    byte[] getImgPortrait() {
        return imgPortrait;
    }

    String getImgUrlLandscape() {
        return imgUrlLandscape;
    }

    String getImgUrlPortrait() {
        return imgUrlPortrait;
    }

    int getInterstitialClosePosition() {
        return interstitialClosePosition;
    }

    String getLinkUrl() {
        return linkUrl;
    }

    MuteStates getMute() {
        return mute;
    }

    String getPixelUrl() {
        return pixelUrl;
    }

    BannerAutoPosition getPosition() {
        return position;
    }

    int getRepeatTime() {
        return repeatTime;
    }

    int getTimeout() {
        return timeout;
    }

    String getTitle() {
        return title;
    }

    LantanoAdType getTypeAdvert() {
        return typeAdvert;
    }

    String getVideoUrl() {
        return videoUrl;
    }

    String getZoneId() {
        return zoneId;
    }

    void setAuto(AutoStates auto) {
        this.auto = auto;
    }

    void setBannerClosePosition(int position) {
        bannerClosePosition = position;
    }

    void setBannerCloseVisibility(int closeVisibility) {
        bannerCloseVisibility = closeVisibility;
    }

    void setBannerSize(BannerSize bannerSize) {
        this.bannerSize = bannerSize;
    }

    void setClose(int close) {
        this.close = close;
    }

    void setDescription(String description) {
        this.description = description;
    }

    void setImgLandscape(byte[] imgLandscape) {
        this.imgLandscape = imgLandscape;
    }

    void setImgPortrait(byte[] imgPortrait) {
        this.imgPortrait = imgPortrait;
    }

    void setImgUrlLandscape(String imgUrlLandscape) {
        this.imgUrlLandscape = imgUrlLandscape;
    }

    void setImgUrlPortrait(String imgUrlPortrait) {
        this.imgUrlPortrait = imgUrlPortrait;
    }

    void setInterstitialClosePosition(int position ){
        interstitialClosePosition = position;
    }

    void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    void setMute(MuteStates mute) {
        this.mute = mute;
    }

    void setPixelUrl(String pixelUrl) {
        this.pixelUrl = pixelUrl;
    }

    void setPosition(BannerAutoPosition position) {
        this.position = position;
    }

    void setRepeatTime(int repeatTime) {
        this.repeatTime = repeatTime;
    }

    void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    void setTitle(String title) {
        this.title = title;
    }

    void setTypeAdvert(LantanoAdType typeAdvert) {
        this.typeAdvert = typeAdvert;
    }

    void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }
}
