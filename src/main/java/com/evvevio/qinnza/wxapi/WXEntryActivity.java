/*
 * Runs the WeChat sign-in screen and receives the SDK's callbacks for login and share results. A
 * button click checks that WeChat is installed and sends an auth request tagged with a fresh
 * random state. WeChat answers by delivering an intent to this activity, which is passed to
 * handleIntent in onCreate or onNewIntent so the SDK can call onResp. A matching auth code is
 * exchanged through AuthService, and success opens MainActivity and closes this screen. A progress
 * dialog covers each pending step and is closed on failure, cancel, an unknown response and
 * onStop.
 */
package com.evvevio.qinnza.wxapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.evvevio.qinnza.MainActivity;
import com.evvevio.qinnza.R;
import com.evvevio.qinnza.model.User;
import com.evvevio.qinnza.service.AuthService;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.UUID;

import rx.Subscriber;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler
{
    private static final String TAG = WXEntryActivity.class.getName();
    private static final String SCREEN_NAME = "WXEntryScreen";

    private AuthService mAuthService;
    private IWXAPI mWeChatApi;
    private Button mWeChatButton;
    private ImageView mImageView;

    /**
     * Created by the first showProgressDialog call and reused after that; it is null until then,
     * which dismissProgressDialog checks for.
     */
    private ProgressDialog mProgressDialog;
    /**
     * State of the last auth request. Static, because WeChat may deliver the answer to a new
     * instance of this screen.
     */
    private static String sAuthState;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_entry);

        // Initialize WeChat API
        mAuthService = AuthService.newInstance(this);
        // The launching intent may already carry a WeChat response, so it is handed to the SDK
        // before the rest of the screen is set up.
        mAuthService.getWeChatApi().handleIntent(getIntent(), this);
        mWeChatApi = mAuthService.getWeChatApi();

        mImageView = (ImageView) findViewById(R.id.iv_auth_logo);
        setRoundedLogoImage();

        // Initialize WeChat Button
        mWeChatButton = (Button) findViewById(R.id.btn_auth_wechat);
        mWeChatButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog goes up before the install check so the click gives feedback at once.
                // It is closed again if WeChat is missing; on the request path it stays up until
                // onResp or onStop closes it.
                showProgressDialog();

                boolean installed = mAuthService.getWeChatApi().isWXAppInstalled();
                if (installed == false)
                {
                    dismissProgressDialog();
                    showErrorAlertDialog(getResources().getString(R.string.error_wechat_uninstalled));
                }
                else
                {
                    requestWeChatAuth();
                }
            }
        });
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart(SCREEN_NAME);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd(SCREEN_NAME);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Closes the dialog whenever the screen leaves view, for example while WeChat's own screen
        // is in front, so it is not left showing; onResp shows it again when the answer arrives.
        dismissProgressDialog();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replacing the intent keeps getIntent returning the latest one when WeChat brings back
        // this activity instead of creating a new one.
        setIntent(intent);
        mAuthService.getWeChatApi().handleIntent(intent, this);
    }

    // BaseRequest from WeChat
    @Override
    public void onReq(BaseReq baseReq)
    {
        Log.d(TAG, "onReq");
    }

    // BaseResponse from WeChat
    @Override
    public void onResp(BaseResp baseResp)
    {
        // Shown again first because onStop may have closed it while WeChat was in front. Each
        // branch below that does not go on to authenticate either closes it or finishes the
        // screen.
        showProgressDialog();

        // These must match the transaction set on the outgoing request, as in
        // requestWeChatAuth. Any other response just closes the dialog.
        if (AuthService.WECHAT_AUTH_TRANSACTION.equals(baseResp.transaction))
        {
            // The cast is valid only for the auth transaction, whose response type is
            // SendAuth.Resp. A code counts only when it comes back with this app's last state.
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK && sAuthState != null
                    && sAuthState.equals(((SendAuth.Resp) baseResp).state))
            {
                String code = ((SendAuth.Resp) baseResp).code;
                authenticate(code);
            }
            else if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL)
            {
                // User cancelled authentication
                dismissProgressDialog();
            }
            else
            {
                dismissProgressDialog();
                String errorMsg = getResources().getString(R.string.error_wechat_auth_failed);
                showErrorAlertDialog(errorMsg);
            }
        }
        else if (AuthService.WECHAT_SHARE_TRANSACTION.equals(baseResp.transaction))
        {
            // A share result ends this screen whatever its errCode, with no dialog handling.
            finish();
        }
        else
        {
            dismissProgressDialog();
        }
    }

    private void setRoundedLogoImage()
    {
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_splash_logo);
        RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(), bmp);
        // The radius is in pixels of the decoded bitmap, so how round the corners look depends on
        // the bitmap's size.
        dr.setCornerRadius(20.0f);
        mImageView.setImageDrawable(dr);
    }

    private void requestWeChatAuth()
    {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // A fresh random state is attached to every request and kept to check the answer.
        req.state = sAuthState = UUID.randomUUID().toString();
        req.transaction = AuthService.WECHAT_AUTH_TRANSACTION;

        // sendReq returns at once. The answer arrives later through onNewIntent or onCreate and
        // then onResp.
        mWeChatApi.sendReq(req);
    }

    private void authenticate(final String authCode)
    {
        // Only completion and error matter here. Each Boolean passed to onNext is ignored, so a
        // false value still ends in onCompleted if the stream completes.
        mAuthService.authenticateByWeChatCode(authCode).subscribe(new Subscriber<Boolean>()
        {
            @Override
            public void onCompleted()
            {
                // Expects the service to hold an active user with a non-null id once the exchange
                // completes. Both ids are set before leaving, so later analytics and crash reports
                // carry the user.
                User activeUser = mAuthService.getActiveUser();
                MobclickAgent.onProfileSignIn("wechat", activeUser.getId().toString());
                CrashReport.setUserId(activeUser.getId().toString());

                dismissProgressDialog();
                startMainActivity();
            }

            @Override
            public void onError(Throwable e)
            {
                CrashReport.postCatchedException(e);
                dismissProgressDialog();
                // The error is reported to the crash service before the alert shows. The user can
                // then press the button again, which sends a request with a new state.
                showErrorAlertDialog("登录失败");
            }

            @Override
            public void onNext(Boolean aBoolean){}
        });
    }

    private void showProgressDialog()
    {
        if (mProgressDialog == null)
        {
            mProgressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.loading_login), true);
        }
        else
        {
            mProgressDialog.show();
        }
    }

    private void dismissProgressDialog()
    {
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
        }
    }

    private void startMainActivity()
    {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP closes any activities above an existing MainActivity in its task. The finish
        // call then removes this screen, so Back does not return to sign-in.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void showErrorAlertDialog(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        // A null listener means OK only closes the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }
}
