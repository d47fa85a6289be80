/*
 * Stand-in for the old com.sun.image.codec.jpeg API: the encoder's quality setting.
 */
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {
    float quality = 0.75f;

    public void setQuality(float quality, boolean forceBaseline) {
        this.quality = quality;
    }
}
