package com.evvevio.qinnza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.evvevio.qinnza.api.ApiClientGenerator;
import com.evvevio.qinnza.api.FavoriteApiClient;
import com.evvevio.qinnza.model.Favorite;
import com.tencent.smtt.sdk.WebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Helpers for the screens behind sign-in: the main screen, lists filled from the server, toolbars
 * and their menus, the X5 WebView, and the server's favorites.
 */
public abstract class ScreenTestBase extends AppTestBase {
    /** Signs a new user in and opens the main screen, as SplashActivity does after sign-in. */
    protected static MainActivity signedInMain() throws Exception {
        return signedInMainController().get();
    }

    /** The same, with the controller that pauses and resumes it. */
    protected static ActivityController<MainActivity> signedInMainController() throws Exception {
        signIn();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread's clock move on, so delayed work such as a debounce runs. */
    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Waits until the list shows that many rows (a loading footer counts as one). */
    protected static RecyclerView list(Activity activity, int id, final int rows) throws Exception {
        final RecyclerView list = (RecyclerView) activity.findViewById(id);
        waitFor(() -> list.getAdapter().getItemCount() == rows);
        idle();
        return list;
    }

    /**
     * Scrolls to the footer row while the server is down and waits for the failure toast; then,
     * with the server back, scrolls away and to that row again, which asks for the page anew.
     */
    protected static void failThenScrollBackTo(Activity activity, RecyclerView list, int footer) throws Exception {
        final String failed = activity.getString(R.string.error_data_loading_failed);
        server.unavailable = true;
        try {
            row(list, footer);
            waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server.unavailable = false;
        }
        row(list, 0);
        row(list, footer);
    }

    /** Pulls to refresh: runs the layout's OnRefreshListener, as a pull gesture does. */
    protected static SwipeRefreshLayout pull(Activity activity, int id) throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) activity.findViewById(id);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        return layout;
    }

    protected static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static Toolbar toolbar(Activity activity, int id) {
        return (Toolbar) activity.findViewById(id);
    }

    protected static String lastLoadedUrl(Activity activity, int webViewId) {
        WebView webView = (WebView) activity.findViewById(webViewId);
        return shadowOf((android.webkit.WebView) webView.getView()).getLastLoadedUrl();
    }

    /** The signed-in user's favorites as the server holds them (first page). */
    protected static List<Favorite> serverFavorites() {
        return favoriteApi().getFavorites(1).toBlocking().first().getResults();
    }

    protected static FavoriteApiClient favoriteApi() {
        return ApiClientGenerator.createApiClient(FavoriteApiClient.class);
    }
}
