package com.evvevio.qinnza.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.evvevio.qinnza.activity.ChangeInfoActivity;
import com.evvevio.qinnza.bean.CollectBean;
import com.evvevio.qinnza.bean.UserBean;
import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keys, shared login state and small helpers. doPut and doDelete block, so callers run them on a
 * background thread; their token argument may be null to use ACCESS_TOKEN.
 */
public class Constants {
    public static String ACCESS_TOKEN;
    /**
     * Set after a login so the favorites list reloads on its next resume.
     */
    public static boolean isDoLogin;
    public static UserBean userBean;
    /**
     * Favorites added outside the favorites list, waiting to be put in front of it.
     */
    public static List<CollectBean> collcetTempList = new ArrayList<CollectBean>();

    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRECT = "YOUR_CLIENT_SECRET";
    public static final String ACCES_TOKEN_SP = "access_token_sp";
    public static final String ACCES_TOKEN_SP_STR = "access_token";
    public static final String CARD_INFO = "card_info";
    public static final String COLLECT_ITEM = "collect_item";
    public static final String DESIGN_BEAN = "design_bean";

    private static final Gson gson = new Gson();
    private static final OkHttpClient client = new OkHttpClient();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static <T> T jsonToBean(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    /**
     * True when online; otherwise toasts msg (or a default when it is empty) and returns false.
     */
    public static boolean showNetToast(Context context, String msg) {
        if (NetTools.isConnect(context))
            return true;
        Toast.makeText(context, TextUtils.isEmpty(msg) ? "网络异常，请检查网络" : msg, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * PUTs json and answers the status code and body, or "0" and the error message on a network
     * failure.
     */
    public static void doPut(String url, String token, String json, ChangeInfoActivity.DoPutCallBack callBack) {
        try {
            Response response = client.newCall(builder(url, token).put(RequestBody.create(JSON, json)).build()).execute();
            callBack.callBack(String.valueOf(response.code()), response.body().string());
        } catch (IOException e) {
            callBack.callBack("0", e.getMessage());
        }
    }

    /**
     * DELETEs url and answers the status code, or 0 on a network failure.
     */
    public static void doDelete(String url, String token, DELETE_CALLBACK callBack) {
        try {
            Response response = client.newCall(builder(url, token).delete().build()).execute();
            response.body().close();
            callBack.callback(response.code());
        } catch (IOException e) {
            e.printStackTrace();
            callBack.callback(0);
        }
    }

    private static Request.Builder builder(String url, String token) {
        return new Request.Builder().url(url).header("Authorization", "Bearer " + (token == null ? ACCESS_TOKEN : token));
    }

    public interface DELETE_CALLBACK {
        void callback(int code);
    }
}
