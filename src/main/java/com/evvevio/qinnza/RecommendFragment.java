/*
 * Shows a pull-to-refresh grid with an optional auto-playing banner as its first row, followed by
 * recommended queries three per row. fetchData loads banners and queries together, refills the two
 * shared lists in place, and then tells the adapter and the already-built banner view to redraw.
 * The adapter, the span lookup and the item decoration each test whether mBanners is empty to
 * decide whether position 0 is the banner. The banner view is created lazily by the adapter, and
 * the lifecycle callbacks start and stop its auto-play while the fragment is visible. Tapping a
 * banner opens its link in WebViewActivity, and tapping a query opens RecommendQueryActivity.
 */
package com.evvevio.qinnza;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.evvevio.qinnza.model.Banner;
import com.evvevio.qinnza.model.RecommendQuery;
import com.evvevio.qinnza.service.UtilsService;
import com.evvevio.qinnza.utils.BannerImageLoader;
import com.youth.banner.listener.OnBannerClickListener;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func2;

public class RecommendFragment extends Fragment {
    private static final String TAG = RecommendFragment.class.getName();
    private static final String SCREEN_NAME = "RecommendScreen";
    /**
     * View types for the adapter: the banner exists only as position 0, and only when mBanners is
     * non-empty.
     */
    private static final int ITEM_TYPE_BANNER = 0;
    private static final int ITEM_TYPE_QUERY = 1;
    /**
     * Gap between grid cells in dp. Outer edges get the full gap and inner edges get half from
     * each neighbour, so every gap looks equal.
     */
    private static final int ITEM_SPACE_DP = 10;
    private static final int ITEM_PER_ROW = 3;

    /**
     * ListAdapter keeps these same list objects, so fetchData refills them with clear and addAll
     * instead of assigning new lists, which the adapter would never see.
     */
    private List<RecommendQuery> mQueries = new ArrayList<>();
    private List<Banner> mBanners = new ArrayList<>();

    private RecyclerView mRecyclerView;
    private ListAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private UtilsService mUtilsService;
    /** The running load, dropped in onDestroy. */
    private Subscription mSubscription;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUtilsService = UtilsService.newInstance(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
        @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recommend, container, false);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.rv_recommend);

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), ITEM_PER_ROW);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The banner row takes all three spans and each query takes one, so queries fill
                // rows of three under the banner.
                return mBanners.size() > 0 && position == 0 ? ITEM_PER_ROW : 1;
            }
        });
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                RecyclerView.State state) {
                // The dp value is converted on every call. At a density of 2, 10dp becomes 20px
                // and the half gap becomes 10px.
                int spacePx = (int) TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, ITEM_SPACE_DP,
                        getActivity().getResources().getDisplayMetrics());
                int pos = parent.getChildLayoutPosition(view);
                int count = parent.getAdapter().getItemCount();
                // The banner row gets no offsets. For the other rows the banner is removed from
                // both the index and the count, so the column and last-row math work on query
                // indexes alone.
                if (mBanners.size() > 0) {
                    if (pos == 0) {
                        return;
                    } else {
                        pos--;
                        count--;
                    }
                }
                // For a query index, pos % 3 gives its column. Column 0 gets a full left and half
                // right gap, column 1 gets half on both sides, and column 2 gets half left and
                // full right.
                outRect.left = pos % ITEM_PER_ROW == 0 ? spacePx : spacePx / 2;
                outRect.right =
                    pos % ITEM_PER_ROW == ITEM_PER_ROW - 1 ? spacePx : spacePx / 2;
                // Only the first row of queries, indexes 0 to 2, gets the full top gap. Later rows
                // get half, which meets the half bottom gap of the row above.
                outRect.top = pos >= ITEM_PER_ROW ? spacePx / 2 : spacePx;
                // Query indexes before the last row get a half bottom gap and the last row gets the
                // full gap. With 7 queries, only index 6 gets the full 10dp; with 6, indexes 3 to 5.
                outRect.bottom =
                    pos < count - ((count - 1) % ITEM_PER_ROW + 1) ? spacePx / 2 : spacePx;
            }
        });
        // The adapter receives the fragment's own lists, so the lists and the adapter stay in step
        // without copying.
        mAdapter = new ListAdapter(mBanners, mQueries);
        mRecyclerView.setAdapter(mAdapter);

        mSwipeRefreshLayout =
            (SwipeRefreshLayout) v.findViewById(R.id.recommend_swipe_refresh);
        // Pulling down reloads both lists. The spinner is turned off by fetchData's success or
        // error callback.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchData();
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load starts here and the spinner is shown by hand, because a programmatic load
        // does not show it by itself the way a pull gesture does.
        fetchData();
        mSwipeRefreshLayout.setRefreshing(true);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Auto-play runs only while the fragment is resumed and not hidden. onPause and
        // onHiddenChanged are the matching stops.
        startBannerAutoPlay();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopBannerAutoPlay();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // If the load is still running, unsubscribing drops its result, so callbacks that touch
        // the views do not run after destroy.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding the fragment, for example behind search results, pauses the banner the same way
        // onPause does.
        if (hidden) {
            stopBannerAutoPlay();
        } else {
            startBannerAutoPlay();
        }
    }

    private void startBannerAutoPlay() {
        // The banner view is null until the adapter first creates the banner row, which happens
        // only when banners exist, so both helpers do nothing before then.
        if (mAdapter != null && mAdapter.getBannerView() != null) {
            mAdapter.getBannerView().startAutoPlay();
        }
    }

    private void stopBannerAutoPlay() {
        if (mAdapter != null && mAdapter.getBannerView() != null) {
            mAdapter.getBannerView().stopAutoPlay();
        }
    }

    private void fetchData() {
        // zip waits for one emission from each source and pairs them, so the lists change only
        // when both loads succeed. If either load fails, the error callback runs instead.
        Observable<List<Banner>> bannersObservable = mUtilsService.getBanners();
        Observable<List<RecommendQuery>> queriesObservable =
            mUtilsService.getRecommendQueries();
        mSubscription = Observable.zip(bannersObservable, queriesObservable,
            new Func2<List<Banner>, List<RecommendQuery>, Object>() {
                @Override
                public Object call(List<Banner> banners, List<RecommendQuery> queries) {
                    // Each list is replaced in place, so an empty result clears the old items. An
                    // empty banner list also removes the banner row from the grid.
                    mBanners.clear();
                    mBanners.addAll(banners);
                    mQueries.clear();
                    mQueries.addAll(queries);
                    return null;
                }
            }).subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                // The combiner returns null, so this only signals completion. The adapter reads
                // the refilled lists itself, but a banner view already built keeps its slides, so
                // they are set again from the new banners.
                mSwipeRefreshLayout.setRefreshing(false);
                com.youth.banner.Banner bannerView = mAdapter.getBannerView();
                if (bannerView != null) {
                    List<String> coverUrls = new ArrayList<>();
                    List<String> titles = new ArrayList<>();
                    for (Banner banner : mBanners) {
                        coverUrls.add(banner.getCoverUrl());
                        titles.add(banner.getTitle());
                    }
                    bannerView.setImages(coverUrls).setBannerTitles(titles).start();
                }
                mAdapter.notifyDataSetChanged();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // On failure the lists keep their old contents, so the grid keeps showing the last
                // good data behind the toast.
                mSwipeRefreshLayout.setRefreshing(false);
                Toast.makeText(App.getInstance(), R.string.error_data_loading_failed,
                    Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Holds one query cell. The inflated item layout's root view is itself the Button.
     */
    private class QueryHolder extends RecyclerView.ViewHolder {
        private Button mButton;

        public Button getButton() {
            return mButton;
        }

        public void setButton(Button button) {
            mButton = button;
        }

        public QueryHolder(View itemView) {
            super(itemView);
            mButton = (Button) itemView;
        }
    }

    private class BannerHolder extends RecyclerView.ViewHolder {
        private com.youth.banner.Banner mBannerView;

        public com.youth.banner.Banner getBannerView() {
            return mBannerView;
        }

        public BannerHolder(View itemView) {
            super(itemView);
            mBannerView = (com.youth.banner.Banner) itemView;
        }
    }

    /**
     * Maps grid positions to the banner row and query cells. When banners exist, position p above
     * 0 shows query p - 1. For example, 2 banners and 7 queries give 8 items, with the queries at
     * positions 1 to 7.
     */
    private class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private com.youth.banner.Banner mBannerView;
        private List<RecommendQuery> mQueries;
        private List<Banner> mBanners;

        public com.youth.banner.Banner getBannerView() {
            return mBannerView;
        }

        public ListAdapter(List<Banner> banners, List<RecommendQuery> queries) {
            mBanners = banners;
            mQueries = queries;
        }

        @Override
        public int getItemViewType(int position) {
            return mBanners.size() > 0 && position == 0 ? ITEM_TYPE_BANNER : ITEM_TYPE_QUERY;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            RecyclerView.ViewHolder holder;

            // The combiner returns null, so this only signals completion. The adapter reads the
            // refilled lists itself, but a banner view that is already built keeps its slides, so
            // they are set again from the new banners.
            if (viewType == ITEM_TYPE_BANNER) {
                // The banner view is built once and reused for every later banner holder. Its
                // images and titles are taken from mBanners as they are at that moment, and set
                // again after each refresh.
                if (mBannerView == null) {
                    List<String> bannerCoverUrls = new ArrayList<>();
                    List<String> bannerTitles = new ArrayList<>();
                    for (Banner banner : mBanners) {
                        bannerCoverUrls.add(banner.getCoverUrl());
                        bannerTitles.add(banner.getTitle());
                    }
                    mBannerView = (com.youth.banner.Banner) inflater
                        .inflate(R.layout.view_banner, parent, false);
                    mBannerView.setBannerStyle(3)
                        .setImageLoader(new BannerImageLoader())
                        .setImages(bannerCoverUrls)
                        .setBannerTitles(bannerTitles)
                        .isAutoPlay(true)
                        .setDelayTime(5000)
                        .start();
                    mBannerView.setOnBannerClickListener(new OnBannerClickListener() {
                        @Override
                        public void OnBannerClick(int position) {
                            // The listener's position is shifted down by one before indexing
                            // mBanners, so position 1 opens the first banner.
                            Banner banner = mBanners.get(position - 1);
                            Intent intent = WebViewActivity.newIntent(getActivity(),
                                banner.getTitle(), banner.getLink());
                            startActivity(intent);
                        }
                    });
                }
                // Every banner holder wraps this one cached view, so the banner keeps its state
                // when the row is recycled.
                holder = new BannerHolder(mBannerView);

            } else {
                View v = inflater.inflate(R.layout.recommend_item, parent, false);
                holder = new QueryHolder(v);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // The banner row has nothing to bind because its content is set when the view is
            // created and after each refresh. For query rows the banner's slot is subtracted to
            // get the query index.
            if (mBanners.size() > 0) {
                if (position == 0) {
                    return;
                } else {
                    position--;
                }
            }
            // The listener is set again on each bind, so a recycled button opens the query it
            // currently shows and not an earlier one.
            final RecommendQuery query = mQueries.get(position);
            ((QueryHolder) holder).getButton().setText(query.getTitle());
            ((QueryHolder) holder).getButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The title and query string travel as extras, which RecommendQueryActivity
                    // reads back under the same keys.
                    Intent intent =
                        new Intent(getActivity(), RecommendQueryActivity.class);
                    intent.putExtra(RecommendQueryActivity.EXTRA_TITLE, query.getTitle());
                    intent.putExtra(RecommendQueryActivity.EXTRA_QUERY_STRING,
                        query.getQuery());
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // One extra item is counted for the banner row only when there is at least one banner.
            return mBanners.size() > 0 ? mQueries.size() + 1 : mQueries.size();
        }
    }
}
