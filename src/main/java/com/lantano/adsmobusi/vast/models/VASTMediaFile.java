package com.lantano.adsmobusi.vast.models;

import java.math.BigInteger;

/**
 * One media file of a VAST ad: its MIME type, its URL (the value) and its size in pixels.
 */
public class VASTMediaFile {

    /**
     * Every field stays null until its setter runs; nothing here checks the type or the URL.
     */
    private String type;
    private String value;
    /**
     * BigInteger holds any size the XML gives; reading it as pixels with intValue keeps only the
     * low 32 bits.
     */
    private BigInteger width;
    private BigInteger height;

    public VASTMediaFile() {
    }

    public BigInteger getHeight() {
        return height;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public BigInteger getWidth() {
        return width;
    }

    public void setHeight(BigInteger height) {
        this.height = height;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setWidth(BigInteger width) {
        this.width = width;
    }
}
