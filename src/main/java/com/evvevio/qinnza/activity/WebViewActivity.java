/*
 * Shows a design's leaflet page and keeps track of its favored state. onCreate takes the design,
 * the starting favored flag and an optional URL from the intent. The "more" button opens a
 * CollectDialog seeded with the current state. Both back paths go through onBackPressed, which
 * reports the final state to the caller.
 */
package com.evvevio.qinnza.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvevio.qinnza.R;
import com.evvevio.qinnza.bean.DesignBean;
import com.evvevio.qinnza.utils.Constants;
import com.evvevio.qinnza.view.CollectDialog;

/**
 * Shows a design's leaflet page. Started with the design under Constants.DESIGN_BEAN, an optional
 * "leaflet_url" and "isCollect"; going back returns result code 205 with "favored".
 */
public class WebViewActivity extends Activity implements View.OnClickListener {

    private DesignBean design;
    private String leafletUrl;
    private boolean isCollect;
    private CollectDialog collectDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaflet_web_view);
        // The design extra is required: its id is needed for the dialog, and its URL is needed
        // whenever "leaflet_url" is absent.
        design = (DesignBean) getIntent().getSerializableExtra(Constants.DESIGN_BEAN);
        isCollect = getIntent().getBooleanExtra("isCollect", false);
        leafletUrl = getIntent().getStringExtra("leaflet_url");
        // A missing or empty "leaflet_url" falls back to the design's own leaflet URL.
        if (TextUtils.isEmpty(leafletUrl)) {
            leafletUrl = design.getLeaflet_url();
        }
        WebView web_view = (WebView) findViewById(R.id.web_view);
        web_view.getSettings().setJavaScriptEnabled(true);
        web_view.setWebViewClient(new WebViewClient());
        web_view.loadUrl(leafletUrl);
        findViewById(R.id.web_back).setOnClickListener(this);
        findViewById(R.id.web_more).setOnClickListener(this);
    }

    /**
     * The favored state as last left by the dialog, or the incoming one if it was never opened.
     */
    private boolean isFavored() {
        // Once a dialog exists, its status wins and is copied back into isCollect, so that value
        // holds even after collectDialog is replaced.
        if (collectDialog != null) {
            isCollect = collectDialog.getFavoredStatus();
        }
        return isCollect;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.web_back:
                onBackPressed();
                break;
            case R.id.web_more:
                // The state is read before collectDialog is replaced, so a new dialog starts from
                // what the previous one left. For example, if the incoming state is false and the
                // user favors the design in the first dialog, the second dialog opens with true.
                boolean favored = isFavored();
                collectDialog = new CollectDialog();
                collectDialog.showDialog(this, String.valueOf(design.getId()), leafletUrl, favored, null);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Result code 205 carries the favored state under "favored", whether the user pressed the
        // system back key or web_back.
        setResult(205, new Intent().putExtra("favored", isFavored()));
        finish();
    }
}
