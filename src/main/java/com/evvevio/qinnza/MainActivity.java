package com.evvevio.qinnza;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * The main screen: the toolbar is the action bar, and the tabs search, favorites and profile are
 * switched by hiding and showing their fragments, which then set the title themselves.
 */
public class MainActivity extends AppCompatActivity {
    private static final Class[] TABS = {SearchFragment.class, FavoritesFragment.class, ProfileFragment.class};
    private static final int[] TAB_BUTTONS = {R.id.tab_search, R.id.tab_favorites, R.id.tab_profile};

    private int mCurrentTab = -1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        for (int i = 0; i < TAB_BUTTONS.length; i++) {
            final int tab = i;
            findViewById(TAB_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(tab);
                }
            });
        }
        showTab(0);
    }

    /**
     * A tab's fragment is added the first time it is shown and only hidden afterwards, so it keeps
     * its state and gets onHiddenChanged.
     */
    private void showTab(int tab) {
        if (tab == mCurrentTab) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (Class cls : TABS) {
            Fragment shown = fm.findFragmentByTag(cls.getName());
            if (shown != null && !shown.isHidden()) {
                ft.hide(shown);
            }
        }
        String tag = TABS[tab].getName();
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null) {
            ft.add(R.id.main_fragment_container, Fragment.instantiate(this, tag), tag);
        } else {
            ft.show(fragment);
        }
        ft.commit();
        mCurrentTab = tab;
    }
}
