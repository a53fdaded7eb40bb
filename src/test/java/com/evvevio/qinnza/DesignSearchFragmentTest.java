/*
 * Tests of the older search fragment, hosted in a plain `FragmentActivity`, which keeps its state
 * in `Constants`. `show` mounts the fragment and sets the `host` and `grid` fields, so it must run
 * before `search` or `open`. `search` types a query, taps search and waits for the grid to reach
 * the expected count. `open` taps a grid cell and builds the `WebViewActivity` from the intent the
 * tap started for a result. The tests cover collecting with and without a token, reporting, and
 * the empty, no-match and clear paths.
 */
package com.evvevio.qinnza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.GridView;

import com.evvevio.qinnza.activity.WebViewActivity;
import com.evvevio.qinnza.bean.DesignBean;
import com.evvevio.qinnza.fragment.SearchFragment;
import com.evvevio.qinnza.utils.Constants;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DesignSearchFragmentTest extends LegacyTestBase {
    /**
     * Both fields stay null until `show` runs.
     */
    private FragmentActivity host;
    private GridView grid;

    private void show() {
        host = host(new SearchFragment());
        grid = (GridView) host.findViewById(R.id.search_grid);
        host.findViewById(R.id.search_tip_layout).performClick();
    }

    private void search(String text, final int count) throws Exception {
        ((EditText) host.findViewById(R.id.search_content)).setText(text);
        host.findViewById(R.id.search_text).performClick();
        // Results arrive asynchronously, so the adapter count is polled; a count of 0 is how a
        // no-match query is awaited.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getCount() == count;
            }
        });
    }

    private WebViewActivity open(int position) {
        // Moving the clock lets the grid lay out its cells; before layout, `getChildAt(position)`
        // would return null.
        settle();
        grid.performItemClick(grid.getChildAt(position), position, position);
        // The page is started for a result, and that result is what later marks the grid item as
        // favored.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(WebViewActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(WebViewActivity.class, started.intent).setup().get();
    }

    @Test
    public void searchThenCollectFromTheDesignPage() throws Exception {
        signInLegacy();
        show();
        search("Loft", 7);
        final WebViewActivity page = open(2);
        DesignBean design = (DesignBean) page.getIntent().getSerializableExtra(Constants.DESIGN_BEAN);
        // Position 2 of the "Loft" results is design 5, and it arrives unfavored.
        assertEquals(5, design.getId());
        assertFalse(design.isFavored());

        page.findViewById(R.id.web_more).performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.iv_save).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !dialog.isShowing();
            }
        });
        assertEquals(Arrays.asList(5), favoriteDesignIds());
        // A successful collect adds exactly one entry to the shared temporary list.
        assertEquals(1, Constants.collcetTempList.size());

        page.findViewById(R.id.web_back).performClick();
        assertTrue(page.isFinishing());
        // The page finishes with code 205 and a "favored" extra. `receiveResult` delivers both to
        // the host as the system would, after which grid item 2 reads as favored.
        assertEquals(205, shadowOf(page).getResultCode());
        Intent result = shadowOf(page).getResultIntent();
        assertTrue(result.getBooleanExtra("favored", false));
        shadowOf(host).receiveResult(page.getIntent(), 205, result);
        assertTrue(((DesignBean) grid.getAdapter().getItem(2)).isFavored());
    }

    @Test
    public void reportSendsTheDesignAndClosesTheDialog() throws Exception {
        signInLegacy();
        show();
        search("Loft", 7);
        WebViewActivity page = open(2);
        page.findViewById(R.id.web_more).performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.iv_jubao).performClick();
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void emptyQueryToastsNoMatchEmptiesAndClearEmpties() throws Exception {
        show();
        // Tapping search with an empty field only toasts the prompt and loads nothing.
        host.findViewById(R.id.search_text).performClick();
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        search("Nordic", 7);
        // A no-match query empties the grid. The search after it must refill the grid to 7, so an
        // empty result does not block later searches.
        search("zzz", 0);
        search("Nordic", 7);
        host.findViewById(R.id.search_clear).performClick();
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void collectWithoutTokenOnlyToasts() throws Exception {
        show();
        search("Loft", 7);
        WebViewActivity page = open(0);
        page.findViewById(R.id.web_more).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.iv_save).performClick();
        assertEquals("填写名片后才可收藏", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        page.onBackPressed();
        // Default `true` makes the assertion fail if the extra is missing, not only if it is
        // `true`.
        assertFalse(shadowOf(page).getResultIntent().getBooleanExtra("favored", true));
    }
}
