/*
 * Tests the toolbar search on the main screen against the stub server's designs. The type helper
 * expands the search item, sets the query without submitting, and advances the main clock 400 ms
 * so the debounced search runs. list then waits for the adapter's row count: a page holds 12
 * designs, plus one footer row of view type 1 while more pages remain. Other tests cover retrying
 * a failed page, the no-match label, lifecycle changes with a query pending, recreation, and
 * DesignService.query called directly for a page past the end.
 */
package com.evvevio.qinnza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;

import com.evvevio.qinnza.model.Design;
import com.evvevio.qinnza.service.DesignService;

import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import retrofit2.adapter.rxjava.HttpException;
import rx.subjects.PublishSubject;

public class SearchTest extends ScreenTestBase {
    private static MenuItem searchItem(MainActivity main) {
        return toolbar(main, R.id.toolbar).getMenu().findItem(R.id.search_menu_item);
    }

    /** Opens the search view and types the text; the search waits for 400 ms without typing. */
    private static void type(MainActivity main, String text) {
        MenuItem item = searchItem(main);
        item.expandActionView();
        idle();
        ((SearchView) item.getActionView()).setQuery(text, false);
        // 400 ms is the debounce, so this advance lets the pending search run.
        idleFor(400);
    }

    @Test
    public void typedTextShowsPagesOfDesignsAndTheFooterLoadsTheNextUntilTheLast() throws Exception {
        MainActivity main = signedInMain();
        type(main, "e");
        // 22 designs have an "e": a page of 12 and the loading footer ...
        RecyclerView list = list(main, R.id.rv_search_result, 12 + 1);
        // View type 1 is the footer, and design rows are type 0.
        assertEquals(1, list.getAdapter().getItemViewType(12));
        // ... which, scrolled to, loads the last page of 10; the footer then goes for good.
        row(list, 12);
        // 12 + 10 = 22 designs and no footer, since the second page was the last.
        list(main, R.id.rv_search_result, 22);
        assertEquals(0, list.getAdapter().getItemViewType(21));
        // Scrolled to the end again, it asks for no page past the last (whose failure would toast).
        row(list, 21);
        // The sleep gives any background request time to answer before idle delivers it. An
        // unchanged count of 22 and no toast show that no third page was requested.
        Thread.sleep(300);
        idle();
        assertEquals(22, list.getAdapter().getItemCount());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aFailedPageIsAskedForAgainWhenTheFooterShowsAgain() throws Exception {
        MainActivity main = signedInMain();
        type(main, "e");
        RecyclerView list = list(main, R.id.rv_search_result, 12 + 1);
        // Position 12 is the footer after the first page.
        failThenScrollBackTo(main, list, 12);
        list(main, R.id.rv_search_result, 22);
    }

    @Test
    public void noMatchShowsTheLabelAndClosingTheSearchShowsRecommendationsAgain() throws Exception {
        final MainActivity main = signedInMain();
        type(main, "no such design");
        // With no matches, the label shows and the recommendations are hidden.
        waitFor(() -> main.findViewById(R.id.tv_search_result_no_matches).getVisibility() == View.VISIBLE);
        assertFalse(main.findViewById(R.id.rv_recommend).isShown());

        searchItem(main).collapseActionView();
        idle();
        // Closing the search removes the result list from the view hierarchy.
        assertNull(main.findViewById(R.id.rv_search_result));
        assertTrue(main.findViewById(R.id.rv_recommend).isShown());
    }

    @Test
    public void aQueryTypedJustBeforeLeavingOrClosingDoesNotFailLater() throws Exception {
        ActivityController<MainActivity> controller = signedInMainController();
        MainActivity main = controller.get();
        MenuItem item = searchItem(main);
        item.expandActionView();
        idle();
        ((SearchView) item.getActionView()).setQuery("e", false);
        controller.pause().stop();
        settleWithoutUncaughtErrors();
        // After resuming, the pending search still produces its first page.
        controller.start().resume();
        list(main, R.id.rv_search_result, 12 + 1);

        ((SearchView) item.getActionView()).setQuery("loft", false);
        controller.pause().stop().destroy();
        settleWithoutUncaughtErrors();
    }

    @Test
    public void afterRotationOnlyTheRecommendationsShow() throws Exception {
        ActivityController<MainActivity> controller = signedInMainController();
        type(controller.get(), "e");
        list(controller.get(), R.id.rv_search_result, 12 + 1);
        // recreate mirrors rotation; the search results are not restored, only the
        // recommendations.
        controller.recreate();
        idle();
        assertNull(controller.get().findViewById(R.id.rv_search_result));
        assertTrue(controller.get().findViewById(R.id.rv_recommend).isShown());
    }

    @Test
    public void aPagePastTheEndIsReportedAsAnError() throws Exception {
        // Subscribing before the query matters because a PublishSubject passes nothing to late
        // subscribers.
        PublishSubject<List<Design>> subject = PublishSubject.create();
        final Throwable[] error = {null};
        subject.subscribe(designs -> { }, e -> error[0] = e);
        // Of the 22 designs with an "e", pages 1 and 2 hold 12 and 10, so page 3 is past the end
        // and the server answers 404 through the subject's error.
        DesignService.newInstance(app()).query("e", 3, subject);
        waitFor(() -> error[0] != null);
        assertEquals(404, ((HttpException) error[0]).code());
    }
}
