/*
 * Shows a paged grid of designs matching the query string from the fragment arguments, and loads
 * further pages as the user scrolls to the end. While more pages may come, mDesigns ends with a
 * null entry that the adapter and the span lookup treat as a full-width loading footer. Each page
 * that arrives through the PublishSubject takes the place of that footer and then a new footer is
 * appended. queryDesign passes nextPage and the subject to DesignService, and the loading flag
 * stops the scroll listener from starting another request until the subscriber clears it.
 * onCompleted removes the footer and sets nextPage to -1, which ends paging.
 */
package com.evvevio.qinnza;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvevio.qinnza.model.Design;
import com.evvevio.qinnza.service.DesignService;
import com.evvevio.qinnza.utils.LoadingViewHolder;
import com.squareup.picasso.Picasso;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.observers.Subscribers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * 搜索结果界面
 */
public class SearchResultFragment extends Fragment {
  private static final String TAG        = SearchResultFragment.class.getName();
  private static final String SCREEN_NAME = "SearchResultScreen";

  /**
   * Bundle key for the search text; onCreate, the scroll listener and onResume all read it through
   * getArguments, so the fragment must be created with arguments that contain it.
   */
  public  static final String ARG_QUERY_STRING = "query_string";

  private RecyclerView    mRecyclerView;
  private TextView        mNoMatchesLabel;
  private DesignService   mDesignService;
  private DesignAdapter   mDesignAdapter;
  private PublishSubject<List<Design>> mPublishSubject;
  private Subscription    mSubscription;
  /**
   * The adapter keeps a reference to this same list, so what the subscriber adds or removes is
   * what the grid shows after notifyDataSetChanged.
   */
  private List<Design>    mDesigns = new ArrayList<>();
  /**
   * Page number sent with the next query; it starts at 1, rises by one for each page received, and
   * becomes -1 on completion so that the scroll check nextPage > 0 fails from then on.
   */
  private int             nextPage = 1;
  /**
   * Set by queryDesign and cleared by each subscriber callback, so the scroll listener does not
   * start another request while one is pending.
   */
  private boolean         loading = false;

  private static final int ITEM_PER_ROW = 3;
  private static final float ITEM_SPACE_DP = 2.5f;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // With only this entry present, the first layout shows a single loading row before any data
    // arrives.
    mDesigns.add(null);   // extend list to make footer available

    mDesignService = DesignService.newInstance(getActivity());

    mPublishSubject = PublishSubject.create();
    mPublishSubject.subscribeOn(Schedulers.io());
    mPublishSubject.observeOn(AndroidSchedulers.mainThread());

    // The subject is subscribed for the fragment's lifetime (onError moves the subscriber to a new
    // subject), and onDestroy unsubscribes it.
    // Each page that DesignService loads arrives here as one onNext call.
    mSubscription = mPublishSubject.subscribe(new Subscriber<List<Design>>() {
      @Override
      public void onCompleted() {
        // Completion carries no data and only drops the trailing footer, so if no page ever
        // arrived the list becomes empty and the no-matches label takes the place of the grid.
        mDesigns.remove(mDesigns.size() - 1);
        nextPage = -1;
        loading = false;
        mDesignAdapter.notifyDataSetChanged();

        if (mDesigns.isEmpty()) {
          mRecyclerView.setVisibility(View.INVISIBLE);
          mNoMatchesLabel.setVisibility(View.VISIBLE);
        }
      }

      @Override
      public void onError(Throwable e) {
        CrashReport.postCatchedException(e);

        // nextPage and the footer are left unchanged. A failed subject takes no more pages, so this
        // subscriber moves to a fresh one, and scrolling onto the footer again retries the same page.
        loading = false;
        mPublishSubject = PublishSubject.create();
        mSubscription = mPublishSubject.subscribe(Subscribers.from(this));

        FragmentActivity activity = getActivity();
        if (activity != null) {
          Toast.makeText(activity, R.string.error_data_loading_failed, Toast.LENGTH_SHORT).show();
        }
      }

      @Override
      public void onNext(List<Design> designs) {
        // Example: with 3 designs plus the footer (size 4) and nextPage 2, a page of 6 designs
        // gives 9 designs plus a new footer (size 10), and nextPage becomes 3.
        mDesigns.remove(mDesigns.size() - 1);   // remove footer
        mDesigns.addAll(designs);
        mDesigns.add(null);   // add footer back

        nextPage++;
        loading = false;
        mDesignAdapter.notifyDataSetChanged();
      }
    });

    // initial query
    queryDesign(getArguments().getString(ARG_QUERY_STRING));
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    final View v = inflater.inflate(R.layout.fragment_search_result, container, false);

    mNoMatchesLabel = (TextView) v.findViewById(R.id.tv_search_result_no_matches);

    mRecyclerView = (RecyclerView) v.findViewById(R.id.rv_search_result);
    final GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), ITEM_PER_ROW);
    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        // A null footer entry spans all 3 columns so the loading row fills a whole line, and each
        // design takes one column; a position outside the list leaves the span at 0.
        int spanSize = 0;

        try {
          spanSize = (mDesigns.get(position) == null ? ITEM_PER_ROW : 1);   // fill one row for footer
        } catch (IndexOutOfBoundsException e) {
          // empty
        }
        return spanSize;
      }
    });
    mRecyclerView.setLayoutManager(gridLayoutManager);

    mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
      @Override
      public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The spacing is converted from dp to whole pixels on every call. At density 2.0 it is 5
        // px, and at 3.0 the 7.5 is truncated to 7. Each item gets the spacing on all four sides,
        // so neighbouring items end up twice that distance apart.
        int space_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ITEM_SPACE_DP,
                getActivity().getResources().getDisplayMetrics());
        outRect.set(space_px, space_px, space_px, space_px);
      }
    });

    mDesignAdapter = new DesignAdapter(mDesigns);
    mRecyclerView.setAdapter(mDesignAdapter);

    // add endless scrolling
    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int total = gridLayoutManager.getItemCount();
        int lastItemVisiblePosition = gridLayoutManager.findLastVisibleItemPosition();
        // A request starts once the last entry, which is the footer, is visible; for example, with
        // 10 entries a last visible position of 9 meets 10 <= 10.
        if (!loading && nextPage > 0 && total <= lastItemVisiblePosition + 1) {
          queryDesign(getArguments().getString(ARG_QUERY_STRING));
        }
      }
    });

    // hide soft keyboard on interaction
    mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        hideSoftKeyboard();
        // Returning false leaves the touch to the RecyclerView, so scrolling and item clicks still
        // work.
        return false;
      }
    });

    return v;
  }

  private void hideSoftKeyboard() {
    // Takes the window token from the activity's root content view rather than from whichever view
    // has focus.
    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Analytics are recorded only when this fragment sits inside a SearchFragment; onPause checks
    // the same condition, so every page start has a matching page end.
    if (getParentFragment() instanceof SearchFragment) {
      MobclickAgent.onPageStart(SCREEN_NAME);

      Map<String, String> params = new HashMap<>();
      params.put("query", getArguments().getString(ARG_QUERY_STRING));
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    if (getParentFragment() instanceof SearchFragment) {
      MobclickAgent.onPageEnd(SCREEN_NAME);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // onError reassigns mSubscription, so this releases whichever subject is current.
    if (mSubscription != null) {
      mSubscription.unsubscribe();
    }
  }

  /**
   * Asks for the page in nextPage and delivers to the subject in mPublishSubject at the time of
   * the call, so after onError a retry goes to the new subject.
   */
  private void queryDesign(String query) {
    loading = true;
    mDesignService.query(query, nextPage, mPublishSubject);
  }

  /**
   * Looks up the cover and name views of a search_item once, when the holder is created, so
   * binding does not search the layout again.
   */
  private class DesignHolder extends RecyclerView.ViewHolder {
    private View      mView;
    private ImageView mImageView;
    private TextView  mTextView;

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

    public DesignHolder(View itemView) {
      super(itemView);
      mView = itemView;
      mImageView = (ImageView) itemView.findViewById(R.id.image_view);
      mTextView = (TextView) itemView.findViewById(R.id.text_view);
    }
  }

  /**
   * Maps each entry to a view type: a non-null design gets a cover-and-name cell, and a null entry
   * gets a loading footer from LoadingViewHolder.
   */
  private class DesignAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Design> mDesigns;
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_FOOTER = 1;

    public DesignAdapter(List<Design> designs) {
      mDesigns = designs;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      RecyclerView.ViewHolder holder = null;

      if (viewType == VIEW_TYPE_ITEM) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.search_item, parent, false);
        holder = new DesignHolder(view);
      } else if (viewType == VIEW_TYPE_FOOTER) {
        holder = LoadingViewHolder.newInstance(LayoutInflater.from(getActivity()), parent);
      }

      return holder;
    }

    @Override
    public int getItemViewType(int position) {
      int viewType = VIEW_TYPE_ITEM;

      // check if there is null object down the list for creating footer
      if (mDesigns.get(position) == null) {
        viewType = VIEW_TYPE_FOOTER;
      }

      return viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      int viewType = getItemViewType(position);

      if (viewType == VIEW_TYPE_ITEM) {
        DesignHolder designHolder = (DesignHolder) holder;
        final Design design = mDesigns.get(position);

        Picasso.with(getActivity()).load(design.getCoverUrl())
                .placeholder(R.drawable.ic_default_cover)
                .centerCrop()
                .fit()
                .into(designHolder.getImageView());
        designHolder.getTextView().setText(design.getName());

        // The listener is set again on every bind and replaces the one from the holder's previous
        // design, so a recycled cell opens the design it now shows.
        designHolder.getView().setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent intent = DesignActivity.newIntent(getActivity(), design.getId(), design.getName(), design.getLeafletUrl(), design.getCoverUrl());
            startActivity(intent);
          }
        });
      } else if (viewType == VIEW_TYPE_FOOTER) {
        LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
        loadingViewHolder.setStyle(LoadingViewHolder.STYLE_LOADING);
      }
    }

    @Override
    public int getItemCount() {
      // Counts the footer entry too, so until completion the count is one more than the number of
      // designs.
      return mDesigns.size();
    }
  }
}
