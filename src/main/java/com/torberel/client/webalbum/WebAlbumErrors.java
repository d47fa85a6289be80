/*
 * Groups web album exception types; OrderIncomplete's toString returns only its message, without
 * the class name.
 */
package com.torberel.client.webalbum;

public class WebAlbumErrors {

    public static class OrderIncomplete extends Exception {
        private String message = null;
        public OrderIncomplete(String message) {
            super(message);
            this.message = message;
        }
        public String toString() {
            return message;
        }
    }

}
