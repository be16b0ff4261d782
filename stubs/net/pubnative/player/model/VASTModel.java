package net.pubnative.player.model;

/**
 * Stand-in for the outside VAST player library's model (no registry here serves it): holds what
 * VASTParser found in a VAST document, the InLine ad's media file address.
 */
public class VASTModel {

    private final String mediaFileUrl;

    public VASTModel(String mediaFileUrl) {
        this.mediaFileUrl = mediaFileUrl;
    }

    public String getMediaFileUrl() {
        return mediaFileUrl;
    }
}
