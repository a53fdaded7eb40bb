/*
 * Edits the signed-in user's card and sends it to the server. onCreate fills four text fields from
 * the incoming bean. The save click snapshots them into a JSON body and starts a thread that calls
 * Constants.doPut, whose callback hops back to the UI thread. A status starting with "2" ends the
 * screen with the saved bean as its result; any other status shows a toast and leaves the screen
 * open for another try.
 */
package com.evvevio.qinnza.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.evvevio.qinnza.R;
import com.evvevio.qinnza.bean.UserBean;
import com.evvevio.qinnza.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the card's name, mobile, company and introduction. Started with the current UserBean under
 * "UserBean"; a successful save returns result code 200 with the saved bean under "userBean".
 */
public class ChangeInfoActivity extends Activity implements View.OnClickListener {

    private EditText change_name, change_mobile, change_corp, change_intro;
    private UserBean userBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_info);
        // Without the extra, a blank bean is used, so the form starts empty and a save with no
        // parseable answer fills that fresh bean instead.
        userBean = (UserBean) getIntent().getSerializableExtra("UserBean");
        if (userBean == null) {
            userBean = new UserBean();
        }
        change_name = (EditText) findViewById(R.id.change_name);
        change_mobile = (EditText) findViewById(R.id.change_mobile);
        change_corp = (EditText) findViewById(R.id.change_corp);
        change_intro = (EditText) findViewById(R.id.change_intro);
        change_name.setText(userBean.getName());
        change_mobile.setText(userBean.getMobile());
        change_corp.setText(userBean.getCorp_name());
        change_intro.setText(userBean.getIntroduction());
        findViewById(R.id.change_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The four texts are read on the UI thread before the thread starts, and kept final so the
        // callbacks can reuse them for the fallback bean.
        final String name = change_name.getText().toString();
        final String mobile = change_mobile.getText().toString();
        final String corp = change_corp.getText().toString();
        final String intro = change_intro.getText().toString();
        final JSONObject json = new JSONObject();
        try {
            // The keys are the server's snake_case field names, the same names UserBean's fields
            // use; if put fails, the stack trace is printed and whatever was already added is
            // still sent.
            json.put("name", name).put("mobile", mobile).put("corp_name", corp).put("introduction", intro);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // doPut is called off the main thread because Android does not allow network calls on the
        // UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Constants.doPut("https://app.example/api/users/me/", null, json.toString(), new DoPutCallBack() {
                    @Override
                    public void callBack(final String responseCode, final String responseInfo) {
                        // The callback is not assumed to run on the UI thread, so the toast,
                        // setResult and finish are posted to it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The code arrives as a string, so "200" and "204" both count as
                                // success while, for example, "400" shows the toast and returns.
                                if (!responseCode.startsWith("2")) {
                                    Toast.makeText(ChangeInfoActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // The server's copy when the answer parses, else the edited one.
                                UserBean bean = null;
                                try {
                                    bean = Constants.jsonToBean(responseInfo, UserBean.class);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (bean == null) {
                                    // The fallback edits the incoming bean in place, so its id and
                                    // avatar_url, which have no setters, carry over unchanged.
                                    bean = userBean;
                                    bean.setName(name);
                                    bean.setMobile(mobile);
                                    bean.setCorp_name(corp);
                                    bean.setIntroduction(intro);
                                }
                                // The caller must check for result code 200 and read the bean
                                // under the "userBean" key.
                                setResult(200, new Intent().putExtra("userBean", bean));
                                finish();
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * doPut reports the HTTP status as a string together with the response body.
     */
    public interface DoPutCallBack {
        void callBack(String responseCode, String responseInfo);
    }
}
