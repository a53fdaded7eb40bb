package com.evvevio.qinnza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evvevio.qinnza.service.DesignService;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class FavoritesFragmentTest extends ScreenTestBase {
    private ActivityController<MainActivity> mMain;

    private MainActivity favoritesTab() throws Exception {
        mMain = signedInMainController();
        click(mMain.get(), R.id.tab_favorites);
        return mMain.get();
    }

    /** The favorites tab pulled after 13 favorites were made: one page of 12 and one more. */
    private MainActivity favoritesTabPulledWithThirteen() throws Exception {
        MainActivity main = favoritesTab();
        for (int id = 1; id <= 13; id++) {
            favoriteApi().favorite(id).toBlocking().first();
        }
        pull(main, R.id.favorite_swipe_refresh);
        return main;
    }

    @Test
    public void pullToRefreshLoadsTheServersFavoritesAndATapOpensTheDesign() throws Exception {
        MainActivity main = favoritesTab();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_favorites_empty).getVisibility());

        // Favorited elsewhere: on the server only, not yet in this device's Realm.
        favoriteApi().favorite(3).toBlocking().first();
        favoriteApi().favorite(4).toBlocking().first();
        pull(main, R.id.favorite_swipe_refresh);
        // The last favorited first; the only page, so no footer stays.
        View first = row(list(main, R.id.rv_favorites, 2), 0);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tv_favorites_empty).getVisibility());
        assertEquals(2, DesignService.newInstance(app()).getFavorites().size());

        first.performClick();
        DesignActivity design = next(main, DesignActivity.class);
        assertEquals("https://app.example/leaflets/4/", design.getIntent().getStringExtra(DesignActivity.EXTRA_URL));
    }

    @Test
    public void aFailedRefreshShowsTheToastAndKeepsTheStoredFavorites() throws Exception {
        final MainActivity main = favoritesTab();
        favoriteApi().favorite(5).toBlocking().first();
        pull(main, R.id.favorite_swipe_refresh);
        list(main, R.id.rv_favorites, 1);

        // The server no longer takes the token.
        app().getCredential().setAccessToken("revoked");
        SwipeRefreshLayout layout = pull(main, R.id.favorite_swipe_refresh);
        waitFor(() -> main.getString(R.string.error_data_loading_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, list(main, R.id.rv_favorites, 1).getChildCount());
        assertFalse(layout.isRefreshing());
    }

    @Test
    public void aFailedPageIsAskedForAgainOnTheNextScroll() throws Exception {
        MainActivity main = favoritesTabPulledWithThirteen();
        final RecyclerView list = list(main, R.id.rv_favorites, 12 + 1);
        failThenScrollBackTo(main, list, 12);
        // The page arrives in place of the footer.
        waitFor(() -> list.getAdapter().getItemViewType(12) == 0);
    }

    @Test
    public void theNextPageAfterComingBackAddsToTheStoredFavoritesWithoutDroppingOne() throws Exception {
        MainActivity main = favoritesTabPulledWithThirteen();
        list(main, R.id.rv_favorites, 12 + 1);
        // Back from a design page: the list is the 12 stored favorites again, without the footer.
        mMain.pause().resume();
        RecyclerView list = list(main, R.id.rv_favorites, 12);
        // Scrolled to the end, it loads page 2: the oldest favorite joins the twelve.
        row(list, 11);
        list(main, R.id.rv_favorites, 13);
        assertEquals("Nordic Loft Living Room",
                ((TextView) row(list, 12).findViewById(R.id.text_view)).getText().toString());
    }
}
