/*
 * Runs the search tab, which shows recommendations until the user types and then switches to
 * search results, both as child fragments in one container. Text from the menu's search box is
 * debounced and stripped of blank values, and each remaining query builds a new results fragment
 * that replaces the previous results. Collapsing the search box shows the recommendations again.
 * mPreviousFragment records which child is currently shown, and switchToFragment uses it to remove
 * results but only hide recommendations, so the recommendations keep their loaded data. Analytics
 * page tracking follows resume, pause and visibility changes.
 */
package com.evvevio.qinnza;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.jakewharton.rxbinding.support.v7.widget.RxSearchView;
import com.umeng.analytics.MobclickAgent;

import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class SearchFragment extends Fragment {

    private static final String TAG = SearchFragment.class.getName();
    private static final String SCREEN_NAME = "SearchTabScreen";

    private static final String RECOMMEND_FRAGMENT = RecommendFragment.class.getName();
    private static final String SEARCH_RESULT_FRAGMENT = SearchResultFragment.class.getName();

    private SearchView mSearchView;
    /**
     * The child currently on screen, which is either the recommendations or the latest results
     * fragment. It is null only before the first switch.
     */
    private Fragment mPreviousFragment;
    /** The search box's typed queries; dropped when the menu is made again and in onDestroy. */
    private Subscription mQuerySubscription;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
        @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search, container, false);
        setupTitle();
        setHasOptionsMenu(true);
        // After a restore the child fragments come back by themselves. Results among them are the
        // previous fragment, so that showing the recommendations removes them.
        mPreviousFragment = getChildFragmentManager().findFragmentByTag(SEARCH_RESULT_FRAGMENT);
        // After a restore the child fragments come back by themselves. Any results among them are
        // treated as the previous fragment, so showing the recommendations removes them.
        switchToFragment(RECOMMEND_FRAGMENT, RecommendFragment.class, null);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(SCREEN_NAME);
        // The keyboard is hidden both on leaving and on returning, so it does not stay open over
        // the tab after the search box loses focus.
        hideSoftKeyboard();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(SCREEN_NAME);
        hideSoftKeyboard();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mQuerySubscription != null) {
            mQuerySubscription.unsubscribe();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // While hidden, the page is closed for analytics so the time is not counted. When shown
        // again, the action bar title is set back to the search title.
        if (hidden) {
            MobclickAgent.onPageEnd(SCREEN_NAME);
        } else {
            MobclickAgent.onPageStart(SCREEN_NAME);
            setupTitle();
        }
    }

    private void setupTitle() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle(R.string.title_search);
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.search_menu_item);
        mSearchView = (SearchView) searchMenuItem.getActionView();
        mSearchView.setQueryHint(getResources().getString(R.string.search_hint));

        // The menu can be created again with a new SearchView, so the old text subscription is
        // dropped first. Otherwise two boxes would both drive the fragment switch.
        if (mQuerySubscription != null) {
            mQuerySubscription.unsubscribe();
        }
        // A query is emitted only after 400 ms with no further typing, so typing "cat" quickly
        // produces one search, not three.
        mQuerySubscription = RxSearchView.queryTextChanges(mSearchView)
            .debounce(400, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .subscribeOn(AndroidSchedulers.mainThread())
            .filter(new Func1<CharSequence, Boolean>() {
                @Override
                public Boolean call(CharSequence charSequence) {
                    // Blank or whitespace-only text, such as an empty box, is dropped, so clearing
                    // the box never opens an empty search.
                    return charSequence.toString().trim().length() > 0;
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<CharSequence>() {
                @Override
                public void call(CharSequence charSequence) {
                    Bundle bundle = new Bundle();
                    bundle.putString(SearchResultFragment.ARG_QUERY_STRING, charSequence.toString());
                    switchToFragment(SEARCH_RESULT_FRAGMENT, SearchResultFragment.class, bundle);
                }
            });

        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Closing the search box always returns to the recommendations and removes the
                // current results.
                switchToFragment(RECOMMEND_FRAGMENT, RecommendFragment.class, null);
                return true;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Switches the container to the fragment for tag. Results are removed and recommendations are
     * hidden. A results fragment is always built new with the given bundle, while other classes
     * are reused by tag when found and just shown. For example, with recommendations showing,
     * "cat" hides them and adds results; "dog" then removes the "cat" results and adds new ones;
     * collapsing removes those and shows the recommendations again.
     */
    private void switchToFragment(String tag, Class cls, @Nullable Bundle bundle) {
        FragmentManager fm = getChildFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();
        if (mPreviousFragment != null) {
            if (mPreviousFragment.getClass().equals(SearchResultFragment.class)) {
                ft.remove(mPreviousFragment);
            } else {
                ft.hide(mPreviousFragment);
            }
        }
        Fragment fragment = fm.findFragmentByTag(tag);
        // Reusing a results fragment would keep its old query, so a results fragment is always
        // built fresh. Several results fragments never coexist because the previous one is removed
        // in the same transaction.
        if (cls.equals(SearchResultFragment.class) || fragment == null) {
            fragment = Fragment.instantiate(getActivity(), cls.getName(), bundle);
            ft.add(R.id.search_fragment_container, fragment, tag);
        } else {
            ft.show(fragment);
        }
        // A search typed just before the screen was left arrives after its state was saved.
        ft.commitAllowingStateLoss();
        mPreviousFragment = fragment;
    }
}
