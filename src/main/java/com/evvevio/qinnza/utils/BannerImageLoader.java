/*
 * Gives the banner widget a Picasso image loader: each path, a URL string, is loaded to fill its
 * view, centre-cropped, with a default cover until it arrives.
 */
package com.evvevio.qinnza.utils;

import android.content.Context;
import android.widget.ImageView;

import com.evvevio.qinnza.R;
import com.squareup.picasso.Picasso;
import com.youth.banner.loader.ImageLoader;

/**
 * Loads a banner's cover into the banner's image view.
 */
public class BannerImageLoader extends ImageLoader {
    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        // The cast requires a String path; fit() waits until the view has been measured.
        Picasso.with(context).load((String) path).placeholder(R.drawable.ic_default_cover)
                .fit().centerCrop().into(imageView);
    }
}
