/*
 * Tests the recommendations list on the main tab against the stub server's catalog, using
 * ScreenTestBase helpers. The recommendations helper waits until the list shows one banner row
 * plus six query rows. Tests then tap the banner row or a query row and check that WebViewActivity
 * or RecommendQueryActivity opens with the expected title. One test changes the server's shared
 * banner list during a pull-to-refresh and restores it in finally, so later tests see the original
 * catalog.
 */
package com.evvevio.qinnza;

import static org.junit.Assert.assertEquals;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;

import stubserver.StubServer;

public class RecommendFragmentTest extends ScreenTestBase {
    /** The server's three banners make one row above its six recommended queries. */
    private static RecyclerView recommendations(MainActivity main) throws Exception {
        // That makes seven rows: position 0 is the banner, and positions 1 to 6 are the queries.
        return list(main, R.id.rv_recommend, 1 + 6);
    }

    @Test
    public void bannerTapOpensItsLinkInTheWebView() throws Exception {
        MainActivity main = signedInMain();
        // Tapping the banner row opens the link of the slide it is showing, which is the first
        // one.
        row(recommendations(main), 0).performClick();
        WebViewActivity web = next(main, WebViewActivity.class);
        assertEquals("Spring Collection", toolbar(web, R.id.web_view_toolbar).getTitle());
        assertEquals("https://app.example/pages/1/", lastLoadedUrl(web, R.id.web_view));
    }

    @Test
    public void afterARefreshTheBannerShowsAndOpensTheNewSlides() throws Exception {
        List<StubServer.Banner> banners = server.catalog.banners;
        MainActivity main = signedInMain();
        ViewGroup banner = (ViewGroup) row(recommendations(main), 0);
        // With the first banner removed during the refresh, the next one leads; the finally
        // restores it even if the wait fails.
        StubServer.Banner first = banners.remove(0);
        try {
            final SwipeRefreshLayout layout = pull(main, R.id.recommend_swipe_refresh);
            // The refreshing flag clears once the reload has finished.
            waitFor(() -> !layout.isRefreshing());
        } finally {
            banners.add(0, first);
        }
        TextView title = null;
        // The banner's title is taken as the last TextView child of the row; if there is none,
        // title stays null and the assert below fails.
        for (int i = 0; i < banner.getChildCount(); i++) {
            if (banner.getChildAt(i) instanceof TextView) {
                title = (TextView) banner.getChildAt(i);
            }
        }
        assertEquals("Nordic Style Guide", title.getText().toString());
        // The same row view is clicked after the refresh, so it must now open the new first slide.
        banner.performClick();
        WebViewActivity web = next(main, WebViewActivity.class);
        assertEquals("Nordic Style Guide", toolbar(web, R.id.web_view_toolbar).getTitle());
    }

    @Test
    public void queryTapOpensItsResultsTitledWithTheQuery() throws Exception {
        MainActivity main = signedInMain();
        // Position 1 holds the first query, shown as a Button.
        Button query = (Button) row(recommendations(main), 1);
        assertEquals("Loft style", query.getText().toString());
        query.performClick();
        RecommendQueryActivity results = next(main, RecommendQueryActivity.class);
        assertEquals("Loft style", toolbar(results, R.id.recommend_toolbar).getTitle());
        // Seven of the server's designs have "loft" in their names: one page, no footer left.
        RecyclerView list = list(results, R.id.rv_search_result, 7);
        assertEquals("Nordic Loft Living Room",
                ((TextView) row(list, 0).findViewById(R.id.text_view)).getText().toString());
    }
}
