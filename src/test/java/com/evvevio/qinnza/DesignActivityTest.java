/*
 * Robolectric tests of the design screen, driven through the inherited screen helpers. The first
 * test reaches the screen by tapping the first row of a "loft" recommend query. It checks the
 * loaded page and the toolbar title, then toggles the favorite menu item twice and reads the
 * server's favorites after each toggle. The second test builds the screen directly from
 * `newIntent` and fires both WeChat share items in turn, checking each captured request. `menu`
 * and `favorTitle` read the toolbar menu that `toggleFavorite` drives.
 */
package com.evvevio.qinnza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import com.evvevio.qinnza.model.Favorite;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DesignActivityTest extends ScreenTestBase {
    /**
     * The page the first "loft" result opens, and the page the share test hands to `newIntent` and
     * expects in each request.
     */
    private static final String LEAFLET = "https://app.example/leaflets/1/";

    private static Menu menu(DesignActivity design) {
        return toolbar(design, R.id.design_toolbar).getMenu();
    }

    private static String favorTitle(DesignActivity design) {
        return menu(design).findItem(R.id.menu_item_favor).getTitle().toString();
    }

    /** Picks the menu item and waits until the favorite item's title is the expected one. */
    private static void toggleFavorite(final DesignActivity design, int expectedTitle) throws Exception {
        final String expected = design.getString(expectedTitle);
        menu(design).performIdentifierAction(R.id.menu_item_favor, 0);
        // The toggle answers asynchronously, so the title is polled until it flips; the server
        // checks that follow run only after that.
        waitFor(() -> expected.equals(favorTitle(design)));
    }

    @Test
    public void resultTapOpensTheLeafletAndTheMenuFavoritesAndUnFavoritesOnTheServer() throws Exception {
        signIn();
        Intent intent = new Intent(app(), RecommendQueryActivity.class)
                .putExtra(RecommendQueryActivity.EXTRA_TITLE, "Loft style")
                .putExtra(RecommendQueryActivity.EXTRA_QUERY_STRING, "loft");
        RecommendQueryActivity results = Robolectric.buildActivity(RecommendQueryActivity.class, intent).setup().get();
        // The third argument is the row count the "loft" query is expected to reach before a row
        // is tapped.
        RecyclerView list = list(results, R.id.rv_search_result, 7);
        row(list, 0).performClick();
        DesignActivity design = next(results, DesignActivity.class);
        idle();
        assertEquals(LEAFLET, lastLoadedUrl(design, R.id.design_web_view));
        assertEquals("Nordic Loft Living Room", toolbar(design, R.id.design_toolbar).getTitle());

        // A newly opened design starts unfavorited, and each toggle swaps the item between the two
        // titles.
        assertEquals(design.getString(R.string.favorite), favorTitle(design));
        toggleFavorite(design, R.string.un_favorite);
        List<Favorite> favorites = serverFavorites();
        assertEquals(1, favorites.size());
        // The only favorite is design 1, the one the tapped row opened.
        assertEquals(Integer.valueOf(1), favorites.get(0).getDesign().getId());

        toggleFavorite(design, R.string.favorite);
        assertEquals(0, serverFavorites().size());
    }

    @Test
    public void shareSendsThePageTitleAndA100PxThumbnailToTheChosenScene() throws Exception {
        installWeChat();
        signIn();
        Intent intent = DesignActivity.newIntent(app(), 1, "Nordic Loft Living Room", LEAFLET,
                "https://app.example/media/cover.png");
        DesignActivity design = Robolectric.buildActivity(DesignActivity.class, intent).setup().get();
        idle();
        int[] items = {R.id.menu_item_share_friend, R.id.menu_item_share_timeline};
        // Paired by index with `items`: the friend item goes to the session scene, the timeline
        // item to the timeline scene.
        int[] scenes = {SendMessageToWX.Req.WXSceneSession, SendMessageToWX.Req.WXSceneTimeline};
        for (int i = 0; i < items.length; i++) {
            menu(design).performIdentifierAction(items[i], 0);
            // `sentRequests` accumulates over the loop, so the expected total is 1 after the first
            // item and 2 after the second.
            final int sent = i + 1;
            waitFor(() -> {
                // Picasso keeps its targets weakly: the share must survive a collection.
                System.gc();
                return WXAPIFactory.sentRequests().size() == sent;
            });
            // Index `i` is the request this pass sent.
            SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.sentRequests().get(i);
            assertEquals(scenes[i], req.scene);
            assertEquals("Nordic Loft Living Room", req.message.title);
            assertEquals(LEAFLET, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
            Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
            // The thumbnail is expected at 100 by 100 pixels, whatever size the cover image has.
            assertEquals(100, thumb.getWidth());
            assertEquals(100, thumb.getHeight());
        }
    }
}
