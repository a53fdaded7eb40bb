package com.evvevio.qinnza;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;

public class RecommendFragmentTest extends ScreenTestBase {
    /** The server's three banners make one row above its six recommended queries. */
    private static RecyclerView recommendations(MainActivity main) throws Exception {
        return list(main, R.id.rv_recommend, 1 + 6);
    }

    @Test
    public void bannerTapOpensItsLinkInTheWebView() throws Exception {
        MainActivity main = signedInMain();
        row(recommendations(main), 0).performClick();
        WebViewActivity web = next(main, WebViewActivity.class);
        assertEquals("Spring Collection", toolbar(web, R.id.web_view_toolbar).getTitle());
        assertEquals("https://app.example/pages/1/", lastLoadedUrl(web, R.id.web_view));
    }

    @Test
    public void queryTapOpensItsResultsTitledWithTheQuery() throws Exception {
        MainActivity main = signedInMain();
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
