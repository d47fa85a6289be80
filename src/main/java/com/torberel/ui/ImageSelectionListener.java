package com.torberel.ui;

import com.torberel.utils.ImageData;

/** Classes may implement this interface in order to be notified when
    a user selects a new image.
    */

public interface ImageSelectionListener {
    /**
     * Receives the image the user has just selected.
     */
    public void onImageSelected(ImageData item);
}
