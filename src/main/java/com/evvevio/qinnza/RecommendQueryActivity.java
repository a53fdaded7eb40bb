/*
 * Opens one recommended query. It reads the title and query string from the launching intent,
 * shows the title in a toolbar with an up arrow, and hosts a SearchResultFragment for the query
 * string. Analytics page and session tracking follow onResume and onPause.
 */
package com.evvevio.qinnza;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class RecommendQueryActivity extends AppCompatActivity {

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_QUERY_STRING = "query_string";
    private static final String SCREEN_NAME = "RecommendQueryScreen";

    private String mTitle;
    private String mQueryString;

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recommend);

        // These extras are the ones RecommendFragment puts in when a query cell is tapped. If an
        // extra is missing, its field is null.
        mTitle = getIntent().getStringExtra(EXTRA_TITLE);
        mQueryString = getIntent().getStringExtra(EXTRA_QUERY_STRING);

        Toolbar toolbar = (Toolbar) findViewById(R.id.recommend_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(mTitle);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.single_fragment_container);
        // After recreation the fragment manager has already restored the results fragment, so it
        // is reused and only a first launch builds a new one with the query bundle.
        if (fragment == null) {
            fragment = createFragment();
        }
        fm.beginTransaction().replace(R.id.single_fragment_container, fragment).commit();
    }

    @Override protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(SCREEN_NAME);
        MobclickAgent.onResume(this);

        Map<String, String> props = new HashMap<>();
        props.put("title", mTitle);
        props.put("query", mQueryString);
    }

    @Override protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(SCREEN_NAME);
        MobclickAgent.onPause(this);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar's up arrow goes to the parent activity through NavUtils instead of
            // simply finishing this one.
            case android.R.id.home: {
                NavUtils.navigateUpFromSameTask(this);
                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    /**
     * The query string is passed as a fragment argument, so it survives recreation along with the
     * fragment.
     */
    protected Fragment createFragment() {
        Bundle bundle = new Bundle();
        bundle.putString(SearchResultFragment.ARG_QUERY_STRING, mQueryString);
        return Fragment.instantiate(this, SearchResultFragment.class.getName(), bundle);
    }
}
