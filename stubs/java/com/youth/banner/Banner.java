// Stand-in for the banner widget library (com.youth.banner): a small working replacement written
// from the app's callers (no registry serves it for this build).
package com.youth.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.youth.banner.listener.OnBannerClickListener;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one image at a time, with its title along the bottom, and turns to the next image every
 * delayTime ms while auto-play runs. A tap reports the shown item, 1-based.
 */
public class Banner extends FrameLayout {
    private final TextView mTitleView;
    private ImageView mImageView;
    private ImageLoader mImageLoader;
    private List<Object> mImages = new ArrayList<>();
    private List<String> mTitles = new ArrayList<>();
    private int mBannerStyle;
    private boolean mAutoPlay = true;
    private int mDelayTime = 2000;
    private int mCurrentItem;
    private boolean mPlaying;
    private OnBannerClickListener mListener;
    /** Main-thread handler, so turning works whether or not the view is attached yet. */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mTurnTask = new Runnable() {
        @Override
        public void run() {
            if (!mPlaying || mImages.size() < 2) {
                return;
            }
            show((mCurrentItem + 1) % mImages.size());
            mHandler.postDelayed(this, mDelayTime);
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTitleView = new TextView(context);
        mTitleView.setTextColor(Color.WHITE);
        mTitleView.setBackgroundColor(0x66000000);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        mTitleView.setPadding(padding, padding / 2, padding, padding / 2);
        mTitleView.setSingleLine(true);
        mTitleView.setVisibility(GONE);
        addView(mTitleView, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null && !mImages.isEmpty()) {
                    mListener.OnBannerClick(mCurrentItem + 1);
                }
            }
        });
    }

    public Banner setBannerStyle(int bannerStyle) {
        // The style is only stored here; in the banner library it selects the indicator and title
        // layout, while this stub never draws an indicator.
        mBannerStyle = bannerStyle;
        return this;
    }

    public int getBannerStyle() {
        return mBannerStyle;
    }

    public Banner setImageLoader(ImageLoader imageLoader) {
        mImageLoader = imageLoader;
        return this;
    }

    public Banner setImages(List<?> images) {
        mImages = images == null ? new ArrayList<>() : new ArrayList<Object>(images);
        return this;
    }

    public Banner setBannerTitles(List<String> titles) {
        mTitles = titles == null ? new ArrayList<String>() : new ArrayList<>(titles);
        return this;
    }

    public Banner isAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
        return this;
    }

    public Banner setDelayTime(int delayTime) {
        mDelayTime = delayTime;
        return this;
    }

    /** Shows item 0 and starts auto-play if it is on. */
    public Banner start() {
        if (mImageView == null && mImageLoader != null) {
            mImageView = mImageLoader.createImageView(getContext());
            addView(mImageView, 0, new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
        }
        show(0);
        if (mAutoPlay) {
            startAutoPlay();
        }
        return this;
    }

    public void setOnBannerClickListener(OnBannerClickListener listener) {
        mListener = listener;
    }

    /** 0-based index of the shown item. */
    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void startAutoPlay() {
        if (mPlaying) {
            return;
        }
        mPlaying = true;
        mHandler.removeCallbacks(mTurnTask);
        if (mImages.size() > 1) {
            mHandler.postDelayed(mTurnTask, mDelayTime);
        }
    }

    public void stopAutoPlay() {
        mPlaying = false;
        mHandler.removeCallbacks(mTurnTask);
    }

    /**
     * Swaps the image in place, with no paging animation and no swipe gesture, unlike the
     * library's banner, which pages through a ViewPager that the user can drag.
     */
    private void show(int index) {
        mCurrentItem = index;
        if (index >= mImages.size()) {
            mTitleView.setVisibility(GONE);
            return;
        }
        if (mImageLoader != null && mImageView != null) {
            mImageLoader.displayImage(getContext(), mImages.get(index), mImageView);
        }
        String title = index < mTitles.size() ? mTitles.get(index) : null;
        mTitleView.setText(title);
        mTitleView.setVisibility(title == null || title.isEmpty() ? GONE : VISIBLE);
    }
}
