/*
 * Bottom action sheet for one design with favorite, report, share and cancel buttons. showDialog
 * builds and shows the window, then uses the favored flag and leafurl to pick which of the
 * favorite and share buttons appear. Favorite and report post the design id to the server with the
 * shared access token after "Bearer ", while share only hands off to the caller's ShareCallBack.
 * All three show a toast and dismiss the sheet when no token is held. favored records whether a
 * favorite post has succeeded, so the caller can read the state back.
 */
package com.evvevio.qinnza.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.evvevio.qinnza.R;
import com.evvevio.qinnza.bean.CollectBean;
import com.evvevio.qinnza.utils.Constants;
import com.evvevio.qinnza.utils.OkHttpClientManager;
import com.squareup.okhttp.Request;

import java.util.HashMap;
import java.util.Map;

public class CollectDialog {
    private Dialog dialog;
    private Button iv_save, iv_jubao, iv_cancel, iv_share;
    private Activity activity;
    private CollectBean bean;
    /**
     * Starts as the value passed to showDialog and becomes true after a successful favorite post;
     * getFavoredStatus returns it.
     */
    boolean favored;
    ShareCallBack callBack;

    public void showDialog(final Activity activity, final String design_id, String leafurl, boolean favored, final ShareCallBack callBack) {
        View view = activity.getLayoutInflater().inflate(R.layout.collect_dialog, null);
        this.callBack = callBack;
        this.activity = activity;
        this.favored = favored;
        iv_save = (Button) view.findViewById(R.id.iv_save);
        iv_jubao = (Button) view.findViewById(R.id.iv_jubao);
        iv_cancel = (Button) view.findViewById(R.id.iv_cancel);
        iv_share = (Button) view.findViewById(R.id.iv_share);
        dialog = new Dialog(activity, R.style.transparentFrameWindowStyle);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams wl = window.getAttributes();

        wl.x = 0;
        wl.y = activity.getWindowManager().getDefaultDisplay().getHeight();
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        dialog.onWindowAttributesChanged(wl);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Three layouts: when not favored, favorite is enabled and share hidden; when favored with
        // a non-empty leafurl, favorite is hidden and share shown; when favored without one,
        // favorite is grey and disabled and share hidden.
        if (!favored) {
            iv_save.setText("收藏");
            iv_save.setEnabled(true);
            iv_share.setVisibility(View.GONE);
        } else {// 已收藏
            if (leafurl != null && !"".equals(leafurl)) {
                iv_save.setVisibility(View.GONE);
                iv_share.setVisibility(View.VISIBLE);
            } else {
                iv_save.setTextColor(activity.getResources().getColor(R.color.B7B7B8));
                iv_save.setText("已收藏");
                iv_save.setEnabled(false);
                iv_share.setVisibility(View.GONE);
            }
        }
        iv_save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A null or empty token blocks the action and closes the sheet.
                if (Constants.ACCESS_TOKEN == null || "".equals(Constants.ACCESS_TOKEN)) {
                    Toast.makeText(activity, "填写名片后才可收藏", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                } else {
                    addCollect(design_id);
                }
            }
        });
        iv_jubao.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Constants.ACCESS_TOKEN == null || "".equals(Constants.ACCESS_TOKEN)) {
                    Toast.makeText(activity, "请先填写名片", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                } else {
                    report(design_id);
                }
            }
        });
        iv_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        iv_share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Constants.ACCESS_TOKEN == null || "".equals(Constants.ACCESS_TOKEN)) {
                    Toast.makeText(activity, "请先填写名片", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                } else {
                    // Without a callback the tap does nothing and the sheet stays open.
                    if (callBack != null) {
                        callBack.CallBack();
                    }
                }
            }
        });
    }

    /**
     * Reshows the dialog built by showDialog, which must have run first because dialog is only
     * assigned there.
     */
    public void shows() {
        dialog.show();
    }

    /**
     * Reflects the flag passed in until a favorite post succeeds.
     */
    public boolean getFavoredStatus() {
        return favored;
    }

    public interface ShareCallBack {
        void CallBack();
    }

    /**
     * 加入收藏
     */
    private void addCollect(String design_id) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("design_id", design_id);
        OkHttpClientManager.getInstance().postAsyn_header("https://designs-app.example/api/users/me/favorites/", "Bearer " + Constants.ACCESS_TOKEN, new OkHttpClientManager.ResultCallback<String>() {

            @Override
            public void onError(Request request, Exception e) {
                Toast.makeText(activity, "收藏失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(String response) {
                try {
                    CollectBean bean = Constants.jsonToBean(response, CollectBean.class);
                    // The parsed favorite is appended to Constants.collcetTempList before the
                    // button is greyed and disabled and favored is set; if parsing throws, none of
                    // this happens and the sheet stays open.
                    Constants.collcetTempList.add(bean);
                    iv_save.setTextColor(activity.getResources().getColor(R.color.B7B7B8));
                    iv_save.setText("已收藏");
                    iv_save.setEnabled(false);
                    favored = true;
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, map);
    }

    /**
     * 举报
     */
    private void report(String design_id) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("design_id", design_id);
        // Sends a fixed type of "1" and an empty content string alongside the design id.
        map.put("type", "1");
        map.put("content", "");
        // The success toast appears before the request is sent and does not depend on its outcome.
        Toast.makeText(activity, "举报成功", Toast.LENGTH_SHORT).show();
        OkHttpClientManager.getInstance().postAsyn_header("https://designs-app.example/api/reports/", "Bearer " + Constants.ACCESS_TOKEN, new OkHttpClientManager.ResultCallback<String>() {

            @Override
            public void onError(Request request, Exception e) {

            }

            @Override
            public void onResponse(String response) {
                try {
                    // A response disables the favorite button and closes the sheet; an error
                    // leaves both unchanged.
                    iv_save.setEnabled(false);
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, map);
    }
}
