package com.lantano.adsmobusi;

/**
 * The kinds of ad a zone can deliver.
 */
public enum LantanoAdType {
    BANNER,
    INTERSTITIAL,
    VIDEO,
    VAST
}
