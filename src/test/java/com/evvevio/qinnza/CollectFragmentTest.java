/*
 * Drives the favorites grid with synthetic touch events against the test server and checks the
 * order and contents the server keeps. Each test signs in, adds favorites through the API, hosts
 * CollectFragment and waits for the grid to fill and lay out. A long press starts choosing mode
 * and a drag. Moving onto another cell and lifting reorders the shown list, and the done button
 * saves that order. Taps open a design or, while choosing, mark it for deletion.
 */
package com.evvevio.qinnza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;

import com.evvevio.qinnza.activity.SureActivity;
import com.evvevio.qinnza.activity.WebViewActivity;
import com.evvevio.qinnza.bean.CollectBean;
import com.evvevio.qinnza.bean.DesignBean;
import com.evvevio.qinnza.fragment.CollectFragment;
import com.evvevio.qinnza.utils.Constants;
import com.squareup.okhttp.FormEncodingBuilder;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CollectFragmentTest extends LegacyTestBase {
    /**
     * An array so the anonymous DeleteCallBack can record the choosing state the fragment last
     * reported.
     */
    private final boolean[] choosing = {false};
    private CollectFragment fragment;
    private FragmentActivity host;
    private GridView grid;

    /** A signed-in user with favorites of designs 1, 2, 3 (shown newest first: 3, 2, 1). */
    private void showFavorites() throws Exception {
        signInLegacy();
        for (int design = 1; design <= 3; design++)
            api("POST", "/api/users/me/favorites/", new FormEncodingBuilder().add("design_id", "" + design).build());
        fragment = new CollectFragment();
        fragment.setListener(new CollectFragment.DeleteCallBack() {
            @Override
            public void deleteCallBack(boolean isChoosing) {
                choosing[0] = isChoosing;
            }
        });
        host = host(fragment);
        grid = (GridView) host.findViewById(R.id.collectGridView);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The count rises when the load answers; settle then lets the grid lay out its
                // children, which touch needs in order to find cells.
                return grid.getAdapter().getCount() == 3;
            }
        });
        settle();
        assertEquals(3, grid.getChildCount());
    }

    private DesignBean design(int position) {
        return ((CollectBean) grid.getAdapter().getItem(position)).getDesign();
    }

    /**
     * Aims at the centre of the child at that index, taking the child index as the adapter
     * position; this holds here because every item is laid out, as the child count check shows.
     */
    private void touch(int action, int position) {
        View cell = grid.getChildAt(position);
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f, 0));
    }

    private void longPress(int position) {
        touch(MotionEvent.ACTION_DOWN, position);
        // Advancing the main looper clock past the tap and long-press timeouts, plus a margin,
        // lets GridView fire its long click before any up event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout()
                + ViewConfiguration.getLongPressTimeout() + 100));
    }

    private void lift(int position) {
        touch(MotionEvent.ACTION_UP, position);
        settle();
    }

    private void tap(int position) {
        touch(MotionEvent.ACTION_DOWN, position);
        // Down and up with no time between them count as a tap, so the grid's item click runs.
        touch(MotionEvent.ACTION_UP, position);
        settle();
    }

    private void waitForDoneHidden() throws Exception {
        final View done = host.findViewById(R.id.btn_done);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done.getVisibility() == View.GONE;
            }
        });
    }

    @Test
    public void longPressAndDragThenDoneSavesTheOrder() throws Exception {
        showFavorites();
        assertEquals(Arrays.asList(3, 2, 1), favoriteDesignIds());
        longPress(0);
        assertTrue(choosing[0]);
        assertEquals(View.VISIBLE, host.findViewById(R.id.btn_done).getVisibility());
        // Trace: moving from cell 0 onto cell 2 reports one reorder from 0 to 2, so the shown 3,
        // 2, 1 becomes 2, 1, 3.
        touch(MotionEvent.ACTION_MOVE, 2);
        lift(2);
        assertEquals(2, design(0).getId());
        host.findViewById(R.id.btn_done).performClick();
        waitForDoneHidden();
        assertEquals(Arrays.asList(2, 1, 3), favoriteDesignIds());
    }

    @Test
    public void aPressWithoutDragDoesNotSpoilTheNextSave() throws Exception {
        showFavorites();
        // A long press lifted on its own cell reorders nothing; the drag that follows must still
        // save exactly 2, 1, 3.
        longPress(1);
        lift(1);
        longPress(0);
        touch(MotionEvent.ACTION_MOVE, 2);
        lift(2);
        host.findViewById(R.id.btn_done).performClick();
        waitForDoneHidden();
        assertEquals(Arrays.asList(2, 1, 3), favoriteDesignIds());
    }

    @Test
    public void aFavoriteAddedElsewhereThenADragSavesTheShownOrder() throws Exception {
        showFavorites();
        // Design 4 is added on the server and queued in collcetTempList, as a favorite added
        // elsewhere would be; on resume the fragment puts it in front, giving 4, 3, 2, 1.
        Constants.collcetTempList.add(Constants.jsonToBean(api("POST", "/api/users/me/favorites/",
                new FormEncodingBuilder().add("design_id", "4").build()), CollectBean.class));
        hostController.pause().resume();
        settle();
        assertEquals(4, design(0).getId());
        longPress(0);
        // Dragging design 4 from cell 0 to cell 3 shows 3, 2, 1, 4, and the saved server order
        // must match what is shown.
        touch(MotionEvent.ACTION_MOVE, 3);
        lift(3);
        host.findViewById(R.id.btn_done).performClick();
        waitForDoneHidden();
        assertEquals(Arrays.asList(3, 2, 1, 4), favoriteDesignIds());
    }

    @Test
    public void tapOpensTheDesignOrAddsToTheChoiceAndDeleteRemovesTheChosen() throws Exception {
        showFavorites();
        // Outside choosing mode, a tap opens WebViewActivity with the design and its leaflet URL.
        tap(0);
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(3, ((DesignBean) open.getSerializableExtra(Constants.DESIGN_BEAN)).getId());
        assertEquals("https://app.example/leaflets/3/", open.getStringExtra("leaflet_url"));

        // Pressing and lifting cell 0 chooses design 3, and tapping cell 2 adds design 1, so the
        // delete leaves only design 2.
        longPress(0);
        lift(0);
        tap(2);
        fragment.deleteItem();
        waitForDoneHidden();
        assertEquals(Arrays.asList(2), favoriteDesignIds());
        settle();
        assertEquals(1, grid.getChildCount());
        assertEquals(2, design(0).getId());
    }

    @Test
    public void withoutTokenAsksToSignInAndReloadsAfterIt() throws Exception {
        // With no sign-in, the fragment toasts a request to log in and shows the prompt layout
        // instead of loading.
        host = host(new CollectFragment());
        grid = (GridView) host.findViewById(R.id.collectGridView);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        View prompt = host.findViewById(R.id.set_card_layout);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        prompt.performClick();
        assertEquals(SureActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // SureActivity signs in, stores the token and sets isDoLogin; back here the list loads.
        signInLegacy();
        api("POST", "/api/users/me/favorites/", new FormEncodingBuilder().add("design_id", "7").build());
        // Setting isDoLogin is what makes the next resume reload; the pause and resume play the
        // return from SureActivity.
        Constants.isDoLogin = true;
        hostController.pause().resume();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getCount() == 1;
            }
        });
        assertEquals(View.GONE, prompt.getVisibility());
        assertEquals(7, design(0).getId());
    }
}
