/*
 * Shows one design's web page in an X5 WebView and offers toolbar actions to share it to a WeChat
 * chat or timeline, and to favorite or unfavorite it. The intent built by newIntent supplies the
 * id, title, page URL and cover URL that onCreate reads. The favorite state lives in mFavored and
 * in the menu title. It is read from DesignService when the menu is created and changes only after
 * a favorite or unfavorite call completes. Sharing first loads the cover through Picasso as a
 * thumbnail, then sends the request through the WeChat API from AuthService, and Umeng records
 * screen views and share events.
 */
package com.evvevio.qinnza;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evvevio.qinnza.model.Favorite;
import com.evvevio.qinnza.model.User;
import com.evvevio.qinnza.service.AuthService;
import com.evvevio.qinnza.service.DesignService;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import rx.Subscriber;

public class DesignActivity extends AppCompatActivity {

    /**
     * These extra keys are shared by newIntent and onCreate, so renaming one side breaks the
     * other.
     */
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_COVER_URL = "cover_url";

    private static final String TAG = DesignActivity.class.getName();
    private static final String SCREEN_NAME = "DesignScreen";

    private ProgressBar mProgressBar;

    private WebView mWebView;

    private String mTitle;

    private String mUrl;

    private String mCoverUrl;

    /**
     * Design id from the intent, or -1 when the extra is missing; it is used for favorite lookups
     * and share events.
     */
    private int mId;

    /**
     * Starts false and changes only through setFavored, which also updates the menu title.
     */
    private boolean mFavored;

    /**
     * Set in onCreateOptionsMenu; setFavored dereferences it, so setFavored must not run before
     * the menu exists.
     */
    private Menu mMenu;

    private AuthService mAuthService;

    private DesignService mDesignService;

    /** Picasso holds a Target only weakly, so the share's target is kept here until it loads. */
    private Target mShareTarget;

    /**
     * Builds the intent that onCreate reads; the id goes in as an int extra to match getIntExtra.
     */
    public static Intent newIntent(Context context, final int id, final String title, final String url,
                                   final String coverUrl) {
        Intent intent = new Intent(context, DesignActivity.class);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_COVER_URL, coverUrl);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_design);

        mId = getIntent().getIntExtra(EXTRA_ID, -1);
        mTitle = getIntent().getStringExtra(EXTRA_TITLE);
        mUrl = getIntent().getStringExtra(EXTRA_URL);
        mCoverUrl = getIntent().getStringExtra(EXTRA_COVER_URL);
        mFavored = false;

        mAuthService = AuthService.newInstance(this);
        mDesignService = DesignService.newInstance(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.design_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(mTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mProgressBar = (ProgressBar) findViewById(R.id.design_progress_bar);
        mWebView = (WebView) findViewById(R.id.design_web_view);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar hides at 100 and reappears for any lower value, so a new navigation
                // shows it again.
                if (newProgress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    mProgressBar.setVisibility(View.VISIBLE);
                }

                mProgressBar.setProgress(newProgress);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false makes the WebView load every link itself instead of handing it
                // to another app.
                return false;
            }
        });

        mWebView.loadUrl(mUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page start/end and onResume/onPause are paired so that Umeng measures time on this
        // screen; App turns off activity-based duration tracking.
        MobclickAgent.onPageStart(SCREEN_NAME);           //统计页面
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(SCREEN_NAME);
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_share, menu);
        mMenu = menu;
        // The initial state comes from a local lookup: a stored Favorite for this design id means
        // the design is favored.
        setFavored(mDesignService.getFavoriteByDesignId(mId) != null);
        return true;
    }

    private void setFavored(final boolean favored) {
        mFavored = favored;
        MenuItem favorItem = mMenu.findItem(R.id.menu_item_favor);
        if (favorItem != null) {
            favorItem.setTitle(mFavored ? R.string.un_favorite : R.string.favorite);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up first walks back through the page's web history and finishes the activity only when
        // no history remains.
        if (item.getItemId() == android.R.id.home) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
            return true;
        } else if (item.getItemId() == R.id.menu_item_share_friend) {
            shareToWeChat(SendMessageToWX.Req.WXSceneSession);
            trackShareEvent("wx_session");
        } else if (item.getItemId() == R.id.menu_item_share_timeline) {
            shareToWeChat(SendMessageToWX.Req.WXSceneTimeline);
            trackShareEvent("wx_timeline");
        } else if (item.getItemId() == R.id.menu_item_favor) {
            if (mFavored) {
                unFavorite();
            } else {
                favorite();
            }
        }

        // Share and favor actions fall through to here after starting their work; only home
        // returns true directly.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only onCompleted flips the state, so an error leaves the menu unchanged; the error is
     * reported to Bugly.
     */
    private void favorite() {
        mDesignService.favoriteDesign(mId).subscribe(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {
                setFavored(true);
                Toast.makeText(DesignActivity.this, R.string.success_favorite, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Throwable e) {
                CrashReport.postCatchedException(e);
                e.printStackTrace();
            }

            @Override
            public void onNext(Boolean aBoolean) {

            }
        });
    }

    /**
     * Needs the local Favorite to get its record id, so nothing happens when none is found. Errors
     * are only printed and leave the state unchanged.
     */
    private void unFavorite() {
        Favorite favorite = mDesignService.getFavoriteByDesignId(mId);
        if (favorite != null) {
            mDesignService.unFavorite(favorite.getId()).subscribe(new Subscriber<Boolean>() {
                @Override
                public void onCompleted() {
                    setFavored(false);
                    Toast.makeText(DesignActivity.this, R.string.success_un_favorite, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                }

                @Override
                public void onNext(Boolean aBoolean) {

                }
            });
        }
    }

    /**
     * Sends nothing until the cover loads; if the load fails, a toast appears and no request goes
     * out. scene selects a chat or the timeline.
     */
    private void shareToWeChat(final int scene) {

        mShareTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                User user = mAuthService.getActiveUser();

                WXWebpageObject webpageObject = new WXWebpageObject();
                webpageObject.webpageUrl = mUrl;

                WXMediaMessage msg = new WXMediaMessage(webpageObject);
                msg.title = mTitle;
                // The contact line uses the active user's name and mobile and blanks either one
                // when it is empty. For example, name "Wang" with no mobile gives "联系方式：\nWang ".
                msg.description = "联系方式：\n" + (TextUtils.isEmpty(user.getName()) ? "" : user.getName()) + " "
                        + (TextUtils.isEmpty(user.getMobile()) ? "" : user.getMobile());

                // The 100x100 cover, compressed to JPEG, becomes the thumbnail bytes.
                msg.thumbData = bitmapToByteArray(bitmap);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = AuthService.WECHAT_SHARE_TRANSACTION;
                req.message = msg;
                req.scene = scene;
                mAuthService.getWeChatApi().sendReq(req);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                Toast.makeText(DesignActivity.this, R.string.error_cover_load_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };
        // centerCrop with resize(100, 100) gives a square thumbnail whatever the cover's aspect
        // ratio.
        Picasso.with(this).load(mCoverUrl).centerCrop().resize(100, 100).into(mShareTarget);
    }

    private byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 gives the least compression and the largest JPEG for the thumbnail.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    private void trackShareEvent(final String to) {
        User user = mAuthService.getActiveUser();
        HashMap<String, String> map = new HashMap<>();
        // The attributes record who shared which design, to which scene, and whether it was
        // favored at that moment.
        map.put("user_id", user.getId().toString());
        map.put("design_id", String.valueOf(mId));
        map.put("to", to);
        map.put("is_favored", String.valueOf(mFavored));
        // Each share counts with value 1.
        MobclickAgent.onEventValue(this, "share", map, 1);
    }

}
