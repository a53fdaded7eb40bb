/*
 * Checks tab switching on the main screen. One test clicks the tab buttons in a fixed order and
 * checks the toolbar title and which fragment is visible after each click. `assertShown` finds
 * each tab's fragment by its class-name tag.
 */
package com.evvevio.qinnza;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;

import org.junit.Test;

public class MainActivityTest extends ScreenTestBase {
    /**
     * Each fragment is looked up by its class name as tag, and the array index is the tab number
     * used in `tabs`.
     */
    private static final Class[] TABS = {SearchFragment.class, FavoritesFragment.class, ProfileFragment.class};

    @Test
    public void eachTabShowsItsFragmentHidesTheOthersAndSetsItsTitle() throws Exception {
        MainActivity main = signedInMain();
        // The toolbar is the action bar: the search tab's title shows on it.
        assertEquals(main.getString(R.string.title_search), toolbar(main, R.id.toolbar).getTitle());
        assertShown(main, 0);

        // The last two steps show tabs that were hidden, whose onHiddenChanged sets the title back.
        int[] buttons = {R.id.tab_favorites, R.id.tab_profile, R.id.tab_search, R.id.tab_favorites};
        // `tabs` and `titles` run parallel to `buttons`: click `i` must show tab `tabs[i]` with
        // title `titles[i]`.
        int[] tabs = {1, 2, 0, 1};
        int[] titles = {R.string.title_favorites, R.string.title_profile, R.string.title_search, R.string.title_favorites};
        for (int i = 0; i < buttons.length; i++) {
            click(main, buttons[i]);
            assertEquals(main.getString(titles[i]), toolbar(main, R.id.toolbar).getTitle());
            assertShown(main, tabs[i]);
        }
    }

    private static void assertShown(MainActivity main, int tab) {
        for (int i = 0; i < TABS.length; i++) {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(TABS[i].getName());
            if (i == tab) {
                assertEquals(TABS[i].getSimpleName() + " shown", true, f.isVisible());
            } else if (f != null) {
                assertEquals(TABS[i].getSimpleName() + " hidden", true, f.isHidden());
            }
        }
    }
}
