/*
 * Shows the user's favorites in a drag-reorderable grid with pull-to-refresh, paging, multi-select
 * delete and saving of a new order. Pages from an authenticated GET are appended to two parallel
 * lists: items, which backs the adapter, and oldItems, which keeps the loaded order and its
 * order_values. Drags widen the dragStart..dragEnd range, and btn_done PUTs the id and old
 * order_value for each position in it. Deletes run on a background thread and end with a message
 * to handler, which clears the selection and notifies DeleteCallBack. Without a network, the list
 * is read from and written to the ACache instead.
 */
package com.evvevio.qinnza.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvevio.qinnza.R;
import com.evvevio.qinnza.activity.ChangeInfoActivity;
import com.evvevio.qinnza.activity.SureActivity;
import com.evvevio.qinnza.activity.WebViewActivity;
import com.evvevio.qinnza.adapter.DragReorderAdapter;
import com.evvevio.qinnza.bean.CollectAllBean;
import com.evvevio.qinnza.bean.CollectBean;
import com.evvevio.qinnza.service.DragReorderListener;
import com.evvevio.qinnza.utils.ACache;
import com.evvevio.qinnza.utils.Constants;
import com.evvevio.qinnza.utils.NetTools;
import com.evvevio.qinnza.utils.OkHttpClientManager;
import com.evvevio.qinnza.view.DragReorderGridView;
import com.squareup.okhttp.Request;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectFragment extends Fragment implements View.OnClickListener, DragReorderGridView.CallBack {

    private View mainView;
    private LinearLayout set_card_layout;
    private DragReorderGridView mGridView;
    private SwipeRefreshLayout refreshLayout;
    private TextView btn_done;
    private String deleteStr = "";
    /**
     * Request code that onActivityResult matches to reload the first page.
     */
    private int requestLogin = 10;
    private final String mPageName = "CollectFragment";
    private CollectAllBean bean;
    /**
     * deleteposition is the cursor deleteView steps through chooseList, -1 between deletes; page
     * is the last page requested.
     */
    private int deleteposition = -1, page = 1;
    /**
     * Both lists are filled, cleared and prepended together, so the same position means the same
     * loaded slot in each.
     */
    private ArrayList<CollectBean> items = new ArrayList<>(), oldItems = new ArrayList<>();
    private DragReorderAdapter dragAdapter;
    private boolean isLoading;
    /**
     * dragStart..dragEnd span every position moved so far and start as an empty range (10000 >
     * -1). fromTemp is the first source of the current drag and toTemp its latest target, both
     * 10000 when no drag has moved anything yet.
     */
    private int dragStart = 10000, fromTemp = 10000, dragEnd = -1, toTemp = 10000;
    /**
     * Notified with true when selection mode starts and false when it ends; every use except the
     * long-click handler checks it for null.
     */
    DeleteCallBack deleteCallBack;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if (mainView == null) {
            mainView = inflater.inflate(R.layout.fragment_collect, null);
            set_card_layout = (LinearLayout) mainView.findViewById(R.id.set_card_layout);
            refreshLayout = (SwipeRefreshLayout) mainView.findViewById(R.id.id_swipe_ly);
            btn_done = (TextView) mainView.findViewById(R.id.btn_done);
            btn_done.setOnClickListener(this);
            set_card_layout.setOnClickListener(this);
            mGridView = (DragReorderGridView) mainView.findViewById(R.id.collectGridView);
            mGridView.setCallBack(this);

            // When showNetToast returns false, the list is restored from the COLLECT_ITEM cache
            // entry, with an empty list if nothing is cached, and no request is made.
            if (!Constants.showNetToast(getActivity(), "")) {
                try {
                    ACache aCache = ACache.get(getActivity());
                    items = (ArrayList<CollectBean>) aCache.getAsObject(Constants.COLLECT_ITEM);
                    if (items == null) {
                        items = new ArrayList<>();
                    }
                    dragAdapter = new DragReorderAdapter(getActivity(), items);
                    mGridView.setAdapter(dragAdapter);
                    mGridView.setDragReorderListener(R.id.grid_choose, mDragReorderListener);
                    set_card_layout.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // With a network but no access token, the login prompt layout stays visible over
                // an empty grid.
                if (Constants.ACCESS_TOKEN != null && !"".equals(Constants.ACCESS_TOKEN)) {
                    initData(false);

                } else {
                    Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
                    set_card_layout.setVisibility(View.VISIBLE);
                }
                // The adapter wraps items before initData's callback fills it, so the loaded pages
                // appear through notifyDataSetChanged.
                dragAdapter = new DragReorderAdapter(getActivity(), items);
                mGridView.setAdapter(dragAdapter);
                mGridView.setDragReorderListener(R.id.grid_choose, mDragReorderListener);
            }
            // These only install the swipe-refresh and scroll listeners.
            refreshData();
            loadMore();
        }
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(mPageName);
        // Favorites added elsewhere are put in front. Inserting each at 0 reverses them, e.g. [a,
        // b] shows as b, a, ... They go into items and oldItems alike, so both stay aligned by
        // position, but not into the cache.
        if (Constants.collcetTempList.size() != 0) {
            for (int i = 0; i < Constants.collcetTempList.size(); i++) {
                items.add(0, Constants.collcetTempList.get(i));
                oldItems.add(0, Constants.collcetTempList.get(i));
            }
            Constants.collcetTempList.clear();
            dragAdapter.notifyDataSetChanged();
        }
        // A completed login drops both lists and reloads from page 1.
        if (Constants.isDoLogin) {
            Constants.isDoLogin = false;
            items.clear();
            oldItems.clear();
            initData(false);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
    }

    public void deleteItem() {     //delete item
        if (Constants.showNetToast(getActivity(), "")) {
            deleteStr = "";
            // Selected ids are joined with commas into one path segment, e.g. chooseList [3, 7, 9]
            // gives ".../favorites/3,7,9/".
            for (int i = 0; i < dragAdapter.chooseList.size(); i++) {
                if (i == dragAdapter.chooseList.size() - 1) {
                    deleteStr += String.valueOf(dragAdapter.chooseList.get(i));
                } else {
                    deleteStr += String.valueOf(dragAdapter.chooseList.get(i)) + ",";
                }
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Constants.doDelete("https://app.example/api/users/me/favorites/" + deleteStr + "/", null, new Constants.DELETE_CALLBACK() {
                        @Override
                        public void callback(int code) {
                            // Only codes 201 to 299 count as success, e.g. 204 removes the items,
                            // while 200 leaves everything as it was.
                            if (code > 200 && code < 300) {
                                deleteView();
                            }
                        }
                    });
                }
            }).start();

        }
    }

    /**
     * Recursive walk over chooseList with one call per selected id plus a final call. For [3, 7],
     * the first call removes id 3, the second removes id 7, and the third finds deleteposition
     * equal to the size, resets it and posts message 0.
     */
    private void deleteView() {  //remove the deleted items from the lists
        deleteposition++;
        if (deleteposition != dragAdapter.chooseList.size()) {
            int id = dragAdapter.chooseList.get(deleteposition);
            Iterator<CollectBean> it1 = oldItems.iterator();
            while (it1.hasNext()) {
                CollectBean s = it1.next();
                // Only the first bean with a matching id is removed from each list.
                if (s.getId() == id) {
                    it1.remove();
                    break;
                }
            }
            Iterator<CollectBean> it = items.iterator();
            while (it.hasNext()) {
                CollectBean s = it.next();
                if (s.getId() == id) {
                    it.remove();
                    break;
                }
            }
            deleteView();
        } else {
            deleteposition = -1;
            handler.sendEmptyMessage(0);
            if (deleteCallBack != null) {
                deleteCallBack.deleteCallBack(false);
            }
        }
    }

    private void refreshData() {    //refresh
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a token a pull does nothing; the spinner is stopped right away in every
                // case, without waiting for the request.
                if (TextUtils.isEmpty(Constants.ACCESS_TOKEN)) {

                } else if (Constants.showNetToast(getActivity(), "")) {
                    items.clear();
                    oldItems.clear();
                    initData(false);

                }
                refreshLayout.setRefreshing(false);
            }
        });
    }

    private void loadMore() {    //loadmore
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        if (Constants.showNetToast(getActivity(), "")) {
                            // A next page is fetched only when scrolling stops with the last item
                            // visible, a page has already been loaded, the server reported a next
                            // page and no request is running.
                            if (bean != null && view.getLastVisiblePosition() == view.getCount() - 1) {
                                if (bean.getNext() != null && !isLoading) {
                                    Toast.makeText(getActivity(), "正在加载下一页...", Toast.LENGTH_SHORT).show();
                                    initData(true);
                                }
                            }
                        }
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        break;
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    private void initData(final boolean isNext) {     //init data
        if (Constants.showNetToast(getActivity(), "")) {
            String url;
            // A fresh load resets page to 1, and callers clear both lists first so the response is
            // not appended to stale entries.
            if (!isNext) {
                page = 1;
                url = "https://app.example/api/users/me/favorites/";
            } else {
                // bean is non-null here because the scroll listener checks it before calling.
                if (bean.getNext() == null) {
                    Toast.makeText(getActivity(), "没有更多数据了", Toast.LENGTH_SHORT).show();
                    return;
                }
                // page advances before the request, and onError steps it back.
                page++;
                url = "https://app.example/api/users/me/favorites/?page=" + page;
            }
            isLoading = true;
            OkHttpClientManager.getInstance()._getHeadAsyn(url, "Bearer " + Constants.ACCESS_TOKEN, new OkHttpClientManager.ResultCallback<String>() {
                @Override
                public void onError(Request request, Exception e) {
                    isLoading = false;
                    if (isNext) {
                        page--;
                    }
                }

                @Override
                public void onResponse(String response) {
                    // Any response hides the login prompt; results are appended to both lists in
                    // the same order, and the whole displayed list is recached.
                    isLoading = false;
                    set_card_layout.setVisibility(View.GONE);
                    try {
                        bean = Constants.jsonToBean(response, CollectAllBean.class);
                        if (bean.getResults() != null) {
                            oldItems.addAll(bean.getResults());
                            items.addAll(bean.getResults());
                            dragAdapter.notifyDataSetChanged();
                            setCache();
                        }
                    } catch (Exception e) {
                        isLoading = false;
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Caches items, the displayed order, rather than oldItems.
     */
    private void setCache() {
        ACache aCache = ACache.get(getActivity());
        aCache.put(Constants.COLLECT_ITEM, items);
    }

    public void setListener(DeleteCallBack deleteCallBack) {
        this.deleteCallBack = deleteCallBack;
    }

    /**
     * Implemented by the host to react to selection mode starting (true) or ending (false).
     */
    public interface DeleteCallBack {
        void deleteCallBack(boolean isChoosing);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_done:
                if (Constants.showNetToast(getActivity(), "")) {
                    final JSONArray array = new JSONArray();
                    try {
                        // With no completed drag, dragStart 10000 is above dragEnd -1, so the loop
                        // is skipped and an empty array "[]" is sent. After one drag from 2 to 5,
                        // positions 2 to 5 are sent, each with the id now at that position and the
                        // order_value first loaded there.
                        for (int i = dragStart; i <= dragEnd; i++) {
                            JSONObject json = new JSONObject();
                            json.putOpt("id", items.get(i).getId());
                            json.putOpt("order_value", oldItems.get(i).getOrder_value());
                            array.put(json);
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Constants.doPut("https://app.example/api/users/me/favorites/", null, array.toString(), new ChangeInfoActivity.DoPutCallBack() {
                                    @Override
                                    public void callBack(String responseCode, String responseInfo) {
                                        Log.e("dd", "responseCode=" + responseCode);
                                        // Only "204" counts as saved; any other code posts message
                                        // 500 with the response text for a toast.
                                        if (responseCode.equals("204")) {
                                            handler.sendEmptyMessage(0);
                                        } else {
                                            Message msg = Message.obtain();
                                            msg.obj = responseInfo;
                                            msg.what = 500;
                                            handler.sendMessage(msg);
                                        }
                                    }
                                });
                            }
                        }).start();

                    } catch (Exception e) {
                        // Reached, for example, when a recorded position lies outside either list.
                        Toast.makeText(getActivity(), "交换数据异常，请重新拖动", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }

                break;
            case R.id.set_card_layout:
                startActivity(new Intent(getActivity(), SureActivity.class));
                break;
        }
    }

    private DragReorderListener mDragReorderListener = new DragReorderListener() {
        @Override
        public void onReorder(int mReorderPositionFrom, int mReorderPositionTo) {
            ((DragReorderAdapter) mGridView.getAdapter()).reorder(mReorderPositionFrom, mReorderPositionTo);
            // Within one drag, the first reorder fixes the source and each later one moves the
            // target, e.g. 2→3, 3→4 and 4→5 leave fromTemp 2 and toTemp 5.
            if (fromTemp == 10000) {
                fromTemp = mReorderPositionFrom;
            }
            toTemp = mReorderPositionTo;

        }

        @Override
        public void onDragEnded() {
            // Swipe refresh is switched back on when the drag ends.
            refreshLayout.setEnabled(true);
            // Offline, the new order is only written to the cache and the range is not widened.
            if (!NetTools.isConnect(getActivity())) {
                ACache aCache = ACache.get(getActivity());
                aCache.put(Constants.COLLECT_ITEM, items);
            } else {
                // The range grows to cover both ends of this drag whichever way it went, e.g. a
                // range of 2..5 followed by a drag from 7 to 1 becomes 1..7; a drag back to its
                // own start adds nothing.
                if (fromTemp != toTemp) {
                    if (fromTemp < toTemp) {
                        if (fromTemp < dragStart)
                            dragStart = fromTemp;
                        if (toTemp > dragEnd)
                            dragEnd = toTemp;
                    } else if (fromTemp > toTemp) {
                        if (toTemp < dragStart)
                            dragStart = toTemp;
                        if (fromTemp > dragEnd)
                            dragEnd = fromTemp;
                    }
                }
                // Resetting to 10000 lets the next drag's first reorder record a fresh source.
                fromTemp = toTemp = 10000;
            }
        }

        @Override
        public void onItemLongClicked(int position) {
            // A long press selects the item, starts selection mode and shows btn_done.
            dragAdapter.setChooseTag(items.get(position).getId());
            deleteCallBack.deleteCallBack(true);
            btn_done.setVisibility(View.VISIBLE);
        }

        @Override
        public void onItemClicked(int position) {
            if (Constants.showNetToast(getActivity(), "")) {
                try {
                    // In selection mode a tap toggles the item: a selected id is removed, and any
                    // other id is added. Emptying the selection ends selection mode and hides
                    // btn_done.
                    if (dragAdapter.chooseList.size() != 0) {
                        boolean hasChoose = false;
                        for (int i = 0; i < dragAdapter.chooseList.size(); i++) {
                            if (dragAdapter.chooseList.get(i) == items.get(position).getId()) {
                                dragAdapter.removeChoose(i);
                                hasChoose = true;
                                break;
                            }
                        }
                        if (dragAdapter.chooseList.size() == 0 && deleteCallBack != null) {
                            deleteCallBack.deleteCallBack(false);
                            btn_done.setVisibility(View.GONE);
                        }
                        if (!hasChoose) {
                            dragAdapter.setChooseTag(items.get(position).getId());
                            dragAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // Outside selection mode a tap opens the item's design and leaflet URL in
                        // WebViewActivity, flagged as a favorite.
                        startActivity(new Intent(getActivity(), WebViewActivity.class)
                                .putExtra(Constants.DESIGN_BEAN, items.get(position).getDesign())
                                .putExtra("leaflet_url", items.get(position).getLeaflet_url())
                                .putExtra("isCollect", true));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onEditAction(int position) {
            // Edit actions are only logged.
            Log.e("dd", "onEditAction==" + position);
        }
    };

    @Override
    public void CanPull(boolean can) {
        // Called by the grid to turn pull-to-refresh on or off.
        refreshLayout.setEnabled(can);
    }


    @Override
    public void GridLongClickPosition(int position) {

    }

    /**
     * Message 500 shows msg.obj as a toast; any other message ends selection mode, clearing
     * chooseList, hiding btn_done and notifying the listener.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 500) {
                Toast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_LONG).show();
            } else {
                dragAdapter.chooseList.clear();
                dragAdapter.notifyDataSetChanged();
                btn_done.setVisibility(View.GONE);
                dragAdapter.chooseList.clear();
                if (deleteCallBack != null)
                    deleteCallBack.deleteCallBack(false);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads page 1 after a login request once a token is present; the lists are not cleared
        // here first.
        if (requestCode == requestLogin && Constants.ACCESS_TOKEN != null) {
            initData(false);
        }
    }
}
