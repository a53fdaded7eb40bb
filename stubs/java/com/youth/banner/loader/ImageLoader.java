// Stand-in for the banner widget library (com.youth.banner): a small working replacement written
// from the app's callers (no registry serves it for this build).
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

/** Puts one banner image (given by its path, e.g. a URL) into an ImageView. */
public abstract class ImageLoader {
    public abstract void displayImage(Context context, Object path, ImageView imageView);

    public ImageView createImageView(Context context) {
        return new ImageView(context);
    }
}
