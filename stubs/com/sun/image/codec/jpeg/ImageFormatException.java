/*
 * Stand-in for the old com.sun.image.codec.jpeg API: thrown when a stream is not a readable JPEG.
 */
package com.sun.image.codec.jpeg;

public class ImageFormatException extends RuntimeException {
    public ImageFormatException(String message) {
        super(message);
    }
}
