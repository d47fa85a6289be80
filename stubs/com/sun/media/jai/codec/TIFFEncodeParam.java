/*
 * Stand-in for the JAI codec package: the encoder parameters, left at their defaults here.
 */
package com.sun.media.jai.codec;

public class TIFFEncodeParam {
}
