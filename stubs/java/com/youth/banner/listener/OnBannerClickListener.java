// Stand-in for the banner widget library (com.youth.banner): a small working replacement written
// from the app's callers (no registry serves it for this build).
package com.youth.banner.listener;

public interface OnBannerClickListener {
    /** position is 1-based: the first image is 1. */
    void OnBannerClick(int position);
}
