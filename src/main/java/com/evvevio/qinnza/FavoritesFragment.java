/*
 * Shows the user's favorite designs in a three-column grid with pull-to-refresh and paging.
 * onResume fills the shared mFavorites list from DesignService.getFavorites(). A refresh or a
 * scroll to the end asks the service for a page, and the service pushes the result into
 * mPublishSubject. The subscriber merges each page into mFavorites, which the adapter reads
 * directly, and keeps a single null entry at the end as a full-width loading footer. The fields
 * nextPage and loading decide when the scroll listener may ask for more, and completion of the
 * subject ends paging.
 */
package com.evvevio.qinnza;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvevio.qinnza.model.Favorite;
import com.evvevio.qinnza.service.DesignService;
import com.evvevio.qinnza.utils.LoadingViewHolder;
import com.squareup.picasso.Picasso;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class FavoritesFragment extends Fragment {
    private static final String TAG = FavoritesFragment.class.getName();
    private static final String SCREEN_NAME = "FavoritesScreen";
    /**
     * Column count of the grid, and also the span given to the footer row so that it fills a whole
     * row.
     */
    private static final int ITEM_PER_ROW = 3;
    /**
     * Applied on all four sides of each cell, so two neighbouring cells end up 5 dp apart (2.5 +
     * 2.5).
     */
    private static final float ITEM_SPACE_DP = 2.5f;
    private PublishSubject<List<Favorite>> mPublishSubject;
    private Subscription mSubscription;
    private DesignService mDesignService;
    /**
     * The same instance is handed to FavoriteAdapter, so every change here must be followed by
     * notifyDataSetChanged; a null entry stands for the loading footer.
     */
    private List<Favorite> mFavorites = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private TextView mNoMatchesLabel;
    private FavoriteAdapter mFavoriteAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Page to request next; 1 makes the next result replace the list instead of extending it, and
     * -1, set on completion, stops scroll paging because the listener requires a value above 0.
     */
    private int nextPage = 1;
    /**
     * Set in fetchFavorites and cleared in each subscriber callback, so the scroll listener starts
     * only one request at a time.
     */
    private boolean loading = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDesignService = DesignService.newInstance(getActivity());
        // The subscriber callbacks use mFavoriteAdapter and mSwipeRefreshLayout, which are only
        // created in onCreateView, so results have to arrive after the view exists.
        setupSubject();
    }

    /**
     * Also called on refresh and after a failure. A subject that has already completed or failed
     * ignores later onNext calls, so a fresh one is needed before fetching again. The previous
     * subscriber is dropped, so a late answer to an earlier request no longer edits the list.
     */
    private void setupSubject() {
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        mPublishSubject = PublishSubject.create();
        mPublishSubject.subscribeOn(Schedulers.io());
        mPublishSubject.observeOn(AndroidSchedulers.mainThread());
        mSubscription = mPublishSubject.subscribe(new Subscriber<List<Favorite>>() {
            @Override
            public void onCompleted() {
                // Drops the last entry, which onNext leaves as the null footer, so the loading row
                // disappears once no more pages follow.
                mFavorites.remove(mFavorites.size() - 1);
                // -1 fails the nextPage > 0 check in the scroll listener, so no further page is
                // requested until a refresh sets it back to 1.
                nextPage = -1;
                loading = false;
                mFavoriteAdapter.notifyDataSetChanged();

                updateUI();
            }

            @Override
            public void onError(Throwable e) {
                CrashReport.postCatchedException(e);
                loading = false;
                // A failed pull must stop the spinner too; the stored favorites stay shown. The
                // failed subject is replaced, so scrolling to the footer asks for the page again.
                mSwipeRefreshLayout.setRefreshing(false);
                setupSubject();
                Toast.makeText(getActivity(), R.string.error_data_loading_failed, Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onNext(List<Favorite> designs) {
                // Only the first page after a refresh reaches here with nextPage 1, so it replaces
                // the list, including anything loaded in onResume.
                if (nextPage == 1) {
                    mFavorites.clear();
                }
                // Removes the footer added by the previous page, so that only one null ever sits
                // at the end. A list reloaded from Realm in onResume has no footer to remove.
                if (mFavorites.size() > 0 && mFavorites.get(mFavorites.size() - 1) == null) {
                    mFavorites.remove(mFavorites.size() - 1);
                }
                mFavorites.addAll(designs);
                // add loading footer view
                mFavorites.add(null);
                // After page 1 arrives nextPage becomes 2, so the next scroll-triggered fetch asks
                // for page 2.
                nextPage += 1;
                loading = false;
                mFavoriteAdapter.notifyDataSetChanged();
                // Stops the pull-to-refresh spinner, which is still showing when this page came
                // from a refresh.
                mSwipeRefreshLayout.setRefreshing(false);

                updateUI();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_favorites, container, false);

        setupTitle();

        mNoMatchesLabel = (TextView) v.findViewById(R.id.tv_favorites_empty);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.rv_favorites);
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(),
                ITEM_PER_ROW);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // make footer view take up all three columns
                return (mFavorites.get(position) == null) ? ITEM_PER_ROW : 1;
            }
        });
        mRecyclerView.setLayoutManager(gridLayoutManager);
        RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                       RecyclerView.State state) {
                // Converted on every call from dp to pixels; at density 2.0, 2.5 dp gives 5 px,
                // and at density 1.5 the 3.75 is truncated to 3 px by the cast.
                int spacePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        ITEM_SPACE_DP,
                        getActivity().getResources().getDisplayMetrics());
                outRect.set(spacePx, spacePx, spacePx, spacePx);
            }
        };
        mRecyclerView.addItemDecoration(itemDecoration);
        mFavoriteAdapter = new FavoriteAdapter(mFavorites);
        mRecyclerView.setAdapter(mFavoriteAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // total includes the null footer, so with 30 favorites and a footer total is 31.
                final int total = gridLayoutManager.getItemCount();
                final int lastItemVisiblePosition = gridLayoutManager.findLastVisibleItemPosition();

                // Fires once the last position is visible; e.g. total 31 and last visible position
                // 30 gives 31 <= 31. The scroll-range check skips lists that fit on screen without
                // scrolling.
                if (!loading && (nextPage > 0) && total <= lastItemVisiblePosition + 1
                        && mRecyclerView.computeVerticalScrollRange() >
                        mRecyclerView.getHeight()) {
                    fetchFavorites();
                }
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.favorite_swipe_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reset before the new subject and fetch, so the first result clears the list
                // instead of appending to it.
                nextPage = 1;
                setupSubject();
                fetchFavorites();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(SCREEN_NAME);

        // Each resume replaces the list with the stored favorites, dropping any footer and paged
        // results; nextPage is left unchanged.
        mFavorites.clear();
        mFavorites.addAll(mDesignService.getFavorites());
        updateUI();
        // The adapter is notified after the list swap, because the adapter reads this same list.
        mFavoriteAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(SCREEN_NAME);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the current subscriber so results arriving after destruction do not reach views
        // that no longer exist.
        mSubscription.unsubscribe();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Show and hide transactions do not call onPause or onResume, so page tracking and the
        // action-bar title follow visibility here.
        if (hidden) {
            MobclickAgent.onPageEnd(SCREEN_NAME);
        } else {
            MobclickAgent.onPageStart(SCREEN_NAME);
            setupTitle();
        }
    }

    public void setupTitle() {
        // Requires the host to be an AppCompatActivity with a support action bar; otherwise the
        // cast or the getSupportActionBar() call fails.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle(R.string.title_favorites);
    }

    private void fetchFavorites() {
        // Set before the request goes out, so scroll events that come in while it is pending do
        // not start a second one.
        loading = true;

        // Results come back only through mPublishSubject, so this has to be the subject that
        // setupSubject created most recently.
        mDesignService.fetchFavorites(this.nextPage, mPublishSubject);
    }

    private void updateUI() {
        // The null footer counts as an entry, so a list that holds only the footer still shows the
        // grid.
        if (mFavorites.isEmpty()) {
            mRecyclerView.setVisibility(View.INVISIBLE);
            mNoMatchesLabel.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mNoMatchesLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Holds the root, image and text views of one search_item cell, so binding does not have to
     * look them up again.
     */
    private class FavoriteHolder extends RecyclerView.ViewHolder {
        private View mView;
        private ImageView mImageView;
        private TextView mTextView;

        public View getView() {
            return mView;
        }

        public void setView(View view) {
            mView = view;
        }

        public ImageView getImageView() {
            return mImageView;
        }

        public void setImageView(ImageView imageView) {
            mImageView = imageView;
        }

        public TextView getTextView() {
            return mTextView;
        }

        public void setTextView(TextView textView) {
            mTextView = textView;
        }

        public FavoriteHolder(View itemView) {
            super(itemView);

            mView = itemView;
            mImageView = (ImageView) itemView.findViewById(R.id.image_view);
            mTextView = (TextView) itemView.findViewById(R.id.text_view);
        }

    }

    /**
     * Chooses between a favorite cell and the loading footer depending on whether the list entry
     * is null.
     */
    private class FavoriteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final static int VIEW_TYPE_ITEM = 0;
        private final static int VIEW_TYPE_FOOTER = 1;

        private List<Favorite> mFavorites;

        public FavoriteAdapter(List<Favorite> favorites) {
            mFavorites = favorites;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;

            if (viewType == VIEW_TYPE_ITEM) {
                View view = LayoutInflater.from(getActivity())
                        .inflate(R.layout.search_item, parent, false);
                viewHolder = new FavoriteHolder(view);
            } else if (viewType == VIEW_TYPE_FOOTER) {
                viewHolder = LoadingViewHolder.newInstance(LayoutInflater.from(getActivity()),
                        parent);
            }

            return viewHolder;
        }

        @Override
        public int getItemViewType(int position) {
            return (mFavorites.get(position) == null) ? VIEW_TYPE_FOOTER : VIEW_TYPE_ITEM;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final int viewType = getItemViewType(position);
            if (viewType == VIEW_TYPE_ITEM) {
                FavoriteHolder favoriteHolder = (FavoriteHolder) holder;
                // The click listener is set again on every bind and captures this position's
                // favorite, so a recycled holder opens the design it currently shows.
                final Favorite favorite = mFavorites.get(position);
                Picasso.with(getActivity())
                        .load(favorite.getDesign().getCoverUrl())
                        .placeholder(R.drawable.ic_default_cover)
                        .centerCrop()
                        .fit()
                        .into(favoriteHolder.getImageView());
                favoriteHolder.getTextView().setText(favorite.getDesign().getName());
                favoriteHolder.getView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the design screen with its id, name, leaflet URL and cover URL,
                        // all taken from the bound favorite.
                        Intent intent = DesignActivity
                                .newIntent(getActivity(), favorite.getDesign().getId(),
                                        favorite.getDesign().getName(), favorite.getLeafletUrl(),
                                        favorite.getDesign().getCoverUrl());
                        startActivity(intent);
                    }
                });
            } else if (viewType == VIEW_TYPE_FOOTER) {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                // The footer is always bound in the loading style.
                loadingViewHolder.setStyle(LoadingViewHolder.STYLE_LOADING);
            }
        }

        @Override
        public int getItemCount() {
            return mFavorites.size();
        }
    }
}
