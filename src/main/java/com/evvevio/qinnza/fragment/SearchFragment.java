/*
 * Searches designs by the text in an edit field, shows the hits in a grid, and opens a tapped
 * design in a web view screen that can send back its favored flag. The IME search action, the
 * listed keys and the search label all go through searchData. searchData checks the text and calls
 * searchContont, which fetches page one and replaces mDatas, the list the grid adapter reads.
 * Clearing the text empties the grid. While no tapped item is pending, onResume and
 * onHiddenChanged repeat the query, and onActivityResult writes the returned flag into the tapped
 * bean and clears the pending position.
 */
package com.evvevio.qinnza.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvevio.qinnza.R;
import com.evvevio.qinnza.activity.WebViewActivity;
import com.evvevio.qinnza.adapter.GridAdapter;
import com.evvevio.qinnza.bean.DesignBean;
import com.evvevio.qinnza.bean.SearchBean;
import com.evvevio.qinnza.utils.Constants;
import com.evvevio.qinnza.utils.NetTools;
import com.evvevio.qinnza.utils.OkHttpClientManager;
import com.squareup.okhttp.Request;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private View mainView;
    /**
     * Same list instance the GridAdapter was built with, so every change here must be followed by
     * notifyDataSetChanged for the grid to redraw.
     */
    private List<DesignBean> mDatas = new ArrayList<DesignBean>();
    private GridAdapter adapter;
    private EditText search_content;
    private LinearLayout search_inner;
    private RelativeLayout search_tip_layout;
    private ImageView search_icon, search_clear;
    private TextView search_text;
    private GridView search_grid;
    /**
     * Page number sent with the query; searchContont increments it before building the URL.
     */
    private int page;
    private final String mPageName = "SearchFragment";
    /**
     * Grid position whose detail screen was opened, or -1 when none; while it is set, the
     * automatic refresh on resume or unhide is skipped.
     */
    private int clickPosition = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and wired only once and kept in mainView; later calls return it as
        // is, so the listeners, the adapter and mDatas carry over when the view is requested
        // again.
        if (mainView == null) {
            mainView = inflater.inflate(R.layout.fragment_design_search, null);
            // im must be set here before searchData or the tip-layout click use it.
            im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            search_content = (EditText) mainView.findViewById(R.id.search_content);
            search_inner = (LinearLayout) mainView.findViewById(R.id.search_inner);
            search_tip_layout = (RelativeLayout) mainView.findViewById(R.id.search_tip_layout);
            search_clear = (ImageView) mainView.findViewById(R.id.search_clear);
            search_icon = (ImageView) mainView.findViewById(R.id.search_icon);
            search_text = (TextView) mainView.findViewById(R.id.search_text);
            search_grid = (GridView) mainView.findViewById(R.id.search_grid);
            search_grid.setOnItemClickListener(this);
            search_text.setOnClickListener(this);
            search_tip_layout.setOnClickListener(this);
            search_clear.setOnClickListener(this);
            adapter = new GridAdapter(getActivity(), mDatas);
            search_grid.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            search_content.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Searches on the IME search action or, when a key event comes with the
                    // action, on any of the listed key codes; a null event with another action is
                    // ignored.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            || event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN || event.getKeyCode() == KeyEvent.KEYCODE_HOME || event.getKeyCode() == KeyEvent.KEYCODE_ENDCALL || event.getKeyCode() == KeyEvent.KEYCODE_SOFT_RIGHT
                            || event.getKeyCode() == KeyEvent.KEYCODE_CALL))) {

                        searchData();

                    }
                    // Returning false leaves the action unconsumed, so the editor's default
                    // handling still runs.
                    return false;
                }
            });
            search_content.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Only an empty text clears the results; typing new text does not search until
                    // an action fires. The clear button reaches this path by setting the text to
                    // an empty string.
                    if (s == null || s.length() == 0) {
                        mDatas.clear();
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

        }
        return mainView;
    }

    private void searchData() {
        // The keyboard is hidden even when the text is empty and only the toast follows.
        im.hideSoftInputFromWindow(search_content.getWindowToken(), 0);
        if (!TextUtils.isEmpty(search_content.getText().toString())) {
            // Resetting to 0 makes searchContont's increment request page 1, e.g. a previous page
            // of 3 becomes 0 and the URL carries page=1.
            page = 0;
            searchContont();
        } else {
            Toast.makeText(getActivity(), "请输入搜索内容", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Assigned in onCreateView; searchData and the tip-layout click depend on it.
     */
    InputMethodManager im;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_tip_layout:
                // Swaps the tip area for the live search field, gives the field focus and toggles
                // the soft keyboard.
                search_inner.setVisibility(View.GONE);
                search_clear.setVisibility(View.VISIBLE);
                search_icon.setVisibility(View.VISIBLE);
                search_content.setVisibility(View.VISIBLE);
                search_content.setFocusable(true);
                search_content.setFocusableInTouchMode(true);
                search_content.requestFocus();
                search_content.findFocus();
                im.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                break;
            case R.id.search_text:
                searchData();
                break;
            case R.id.search_clear:
                search_content.setText("");
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes only when results are already showing and no tapped item is pending,
        // re-running the current text from page 1.
        if (clickPosition == -1) {
            if (mDatas.size() != 0) {
                page = 0;
                searchContont();
            }
        }
        MobclickAgent.onPageStart(mPageName);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            clickPosition = position;
            // Passes the tapped bean and its favored flag to the detail screen under request code
            // 500; onActivityResult reads the answer.
            startActivityForResult((new Intent(getActivity(), WebViewActivity.class)).putExtra(Constants.DESIGN_BEAN, mDatas.get(position)).putExtra("isCollect", mDatas.get(position).isFavored()), 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 重写onHiddenChanged(boolean hidden)当Fragment显示或者隐藏的时候会回调的一个方法，boolean hidden代表fragment是隐藏/显示的状态
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // 当fragment重新显示到界面上的时候调用刷新
        if (!hidden) {
            // Same guard as onResume: a pending tapped item or an empty list skips the refresh.
            if (clickPosition == -1) {
                if (mDatas.size() != 0) {
                    page = 0;
                    searchContont();
                }
            }
        }
    }

    /**
     * 搜索
     */
    private void searchContont() {
        if (!NetTools.isConnect(getActivity())) {
            Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }
        // Every caller shown resets page to 0 first, so each request made here asks for page 1.
        page++;
        // Uri.encode percent-escapes the query text, so spaces, ampersands and non-ASCII
        // characters stay inside the query parameter.
        String url = "https://designs-app.example/api/designs/?query=" + Uri.encode(search_content.getText().toString()) + "&page=" + page;
        // The shared access token is sent with the prefix "Bearer ".
        OkHttpClientManager.getInstance()._getHeadAsyn(url, "Bearer " + Constants.ACCESS_TOKEN, new OkHttpClientManager.ResultCallback<String>() {

            @Override
            public void onError(Request request, Exception e) {

            }

            @Override
            public void onResponse(String response) {
                try {
                    // Results replace the list rather than append to it, so a refresh never
                    // duplicates items.
                    mDatas.clear();
                    SearchBean bean = Constants.jsonToBean(response, SearchBean.class);
                    mDatas.addAll(bean.getResults());
                    adapter.notifyDataSetChanged();
                    return;
                } catch (Exception e) {
                    // The list may already be cleared, so the grid is told either way.
                    adapter.notifyDataSetChanged();
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 205 carries a favored flag; the flag defaults to false when the extra
        // is absent.
        if (resultCode == 205) {
            if (clickPosition != -1) {
                mDatas.get(clickPosition).setFavored(data.getBooleanExtra("favored", false));
            }
        }
        // Cleared on every result, whatever the code, which re-enables the automatic refresh.
        clickPosition = -1;
    }
}
