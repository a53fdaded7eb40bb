/*
 * Shows the signed-in user's card: avatar, name, mobile, company and introduction. The profile is
 * taken from the shared Constants.userBean when set; otherwise it comes from an authenticated GET
 * whose JSON is parsed into a UserBean. That bean is stored in Constants.userBean and in the
 * ACache under CARD_INFO, then rendered by initView. card_change opens ChangeInfoActivity with the
 * current bean, and a result code of 200 replaces the bean, recaches it and redraws. Page start
 * and end are reported to MobclickAgent in onResume and onPause.
 */
package com.evvevio.qinnza.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evvevio.qinnza.R;
import com.evvevio.qinnza.activity.ChangeInfoActivity;
import com.evvevio.qinnza.bean.UserBean;
import com.evvevio.qinnza.utils.ACache;
import com.evvevio.qinnza.utils.Constants;
import com.evvevio.qinnza.utils.NetTools;
import com.evvevio.qinnza.utils.OkHttpClientManager;
import com.evvevio.qinnza.view.BottomDialog;
import com.evvevio.qinnza.view.CircleImageView;
import com.squareup.okhttp.Request;
import com.umeng.analytics.MobclickAgent;

public class CardFragment extends Fragment implements View.OnClickListener {

    /**
     * Root view inflated on the first onCreateView call and returned by every later one, so the
     * widgets and the loaded profile outlive a destroyed view hierarchy.
     */
    private View mainView;
    private ImageView card_change, user_more;
    private CircleImageView card_face;
    private UserBean userBean;
    /**
     * True while a profile request is in flight; initData returns early while it is set, so
     * repeated resumes do not stack requests.
     */
    private boolean isLoadingData;
    private final String mPageName = "CardFragment";
    private TextView user_phone, user_com, user_name, user_intro;
    /**
     * Set on every onPause and never cleared, so onResume refetches only after at least one pause,
     * not on the resume that follows creation.
     */
    private boolean isPause;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only the first call binds widgets; later calls return the kept view and retry the fetch
        // only when no profile was loaded yet.
        if (mainView == null) {
            mainView = inflater.inflate(R.layout.fragment_card, null);
            card_change = (ImageView) mainView.findViewById(R.id.card_change);
            user_more = (ImageView) mainView.findViewById(R.id.user_more);
            user_phone = (TextView) mainView.findViewById(R.id.user_phone);
            user_com = (TextView) mainView.findViewById(R.id.user_com);
            user_name = (TextView) mainView.findViewById(R.id.user_name);
            user_intro = (TextView) mainView.findViewById(R.id.user_intro);
            card_change.setOnClickListener(this);
            user_more.setOnClickListener(this);
            card_face = (CircleImageView) mainView.findViewById(R.id.card_face);
            // A profile already held in Constants.userBean is drawn at once, without a request.
            if (Constants.userBean == null) {
                initData();
            } else {
                userBean = Constants.userBean;
                initView();
            }
        } else {
            if (userBean == null) {
                initData();
            }
        }
        return mainView;
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
        isPause = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(mPageName);
        // Refetch only while the shared profile is still missing, e.g. after an earlier request
        // failed.
        if (isPause && Constants.userBean == null) {
            initData();
        }
    }

    /**
     * get data from net
     */
    private void initData() {
        // Without a connection a toast is shown and isLoadingData is left unchanged, so a later
        // call can try again.
        if (!NetTools.isConnect(getActivity())) {
            Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }
        if (isLoadingData)
            return;
        isLoadingData = true;
        // GET with a Bearer header built from the shared access token; both callbacks clear
        // isLoadingData.
        OkHttpClientManager.getInstance()._getHeadAsyn("https://app.example/api/users/me/", "Bearer " + Constants.ACCESS_TOKEN, new OkHttpClientManager.ResultCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                isLoadingData = false;
                Toast.makeText(mainView.getContext(), R.string.error_data_loading_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(String response) {
                isLoadingData = false;
                try {
                    // The bean is published to Constants.userBean and the CARD_INFO cache entry
                    // before drawing; a parse or cache exception is printed and drawing is
                    // skipped.
                    userBean = Constants.jsonToBean(response, UserBean.class);
                    Constants.userBean = userBean;
                    ACache aCache = ACache.get(getActivity());
                    aCache.put(Constants.CARD_INFO, userBean);
                    initView();
                } catch (Exception e) {
                    e.printStackTrace();
                    isLoadingData = false;
                }
            }
        });
    }

    // init view
    private void initView() {
        // Glide loads the avatar with full disk caching and falls back to the launcher icon on
        // error. An empty name, company or introduction shows an edit prompt instead of a blank
        // field, while the mobile number is shown as given.
        Glide.with(getActivity()).load(userBean.getAvatar_url()).diskCacheStrategy(DiskCacheStrategy.ALL).error(R.drawable.ic_launcher).into(card_face);
        if (TextUtils.isEmpty(userBean.getName())) {
            user_name.setText("请编辑您的名称");
        } else {
            user_name.setText(userBean.getName());
        }
        user_phone.setText(userBean.getMobile());
        if (TextUtils.isEmpty(userBean.getCorp_name())) {
            user_com.setText("请编辑您的公司名称");
        } else {
            user_com.setText(userBean.getCorp_name());
        }
        if (TextUtils.isEmpty(userBean.getIntroduction())) {
            user_intro.setText("请编辑您的简介");
        } else {
            user_intro.setText(userBean.getIntroduction());
        }
    }

    //onclick item
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_more:
                new BottomDialog().showDialog(getActivity(), itemsOnClick);
                break;
            case R.id.card_change:
                // Request code 100 is passed, but onActivityResult checks only the result code.
                startActivityForResult(new Intent(getActivity(), ChangeInfoActivity.class).putExtra("UserBean", userBean), 100);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 200 carries the edited bean under the extra "userBean"; it is recached under
        // CARD_INFO and redrawn. Any exception, such as one from a null Intent, is printed and
        // ignored.
        if (resultCode == 200) {
            try {
                userBean = (UserBean) data.getSerializableExtra("userBean");
                ACache aCache = ACache.get(getActivity());
                aCache.put(Constants.CARD_INFO, userBean);
                initView();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //click item
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.getId();
        }
    };
}
