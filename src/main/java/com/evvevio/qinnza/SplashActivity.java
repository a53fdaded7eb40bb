/*
 * Decides where the app starts. With no stored credential it goes straight to login; otherwise it
 * refreshes the active user's info and then opens MainActivity, or falls back to login if the
 * refresh fails. Login opens WXEntryActivity when the WeChat app is installed and
 * MobileLoginActivity otherwise. Every target starts with NEW_TASK and CLEAR_TOP, and this
 * activity then finishes.
 */
package com.evvevio.qinnza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evvevio.qinnza.model.User;
import com.evvevio.qinnza.service.AuthService;
import com.evvevio.qinnza.service.DesignService;
import com.evvevio.qinnza.wxapi.WXEntryActivity;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

import rx.Subscriber;

/**
 * 访问的第一个 Activity，应用不直接进入 MainActivity 而是通过 SplashActivity 跳转过去
 */
public class SplashActivity extends Activity {
  private static final String TAG        = SplashActivity.class.getName();
  private static final String SCREEN_NAME = "SplashScreen";

  private AuthService                   mAuthService;
  private DesignService                 mDesignService;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash);

    mDesignService = DesignService.newInstance(this);
    mAuthService = AuthService.newInstance(this);

    checkCredential();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Both analytics calls have matching end calls in onPause.
    MobclickAgent.onPageStart(SCREEN_NAME);
    MobclickAgent.onResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    MobclickAgent.onPageEnd(SCREEN_NAME);
    MobclickAgent.onPause(this);
  }

  private void checkCredential() {

    if (App.getInstance().getCredential() == null) {
      // go to AuthActivity
      startAuthActivity();
    } else {

      // Only completion and failure matter here: the emitted Boolean is ignored, and the user is
      // read from AuthService after completion.
      mAuthService.fetchActiveUserInfo().subscribe(new Subscriber<Boolean>() {
        @Override
        public void onCompleted() {
          User user = mAuthService.getActiveUser();

          // set userId for crash report
          CrashReport.setUserId(user.getId().toString());

          startMainActivity();
        }

        @Override
        public void onError(Throwable e) {
          CrashReport.postCatchedException(e);
          // A failed refresh is handled like a missing credential, so the user is sent to log in
          // again.
          startAuthActivity();
        }

        @Override
        public void onNext(Boolean aBoolean) {

        }
      });
    }
  }

  private void startAuthActivity() {
    Intent intent;

    if (mAuthService.getWeChatApi().isWXAppInstalled()) {
      intent = new Intent(this, WXEntryActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    } else {
      intent = new Intent(this, MobileLoginActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    startActivity(intent);

    // remove from activity stack
    finish();
  }

  private void startMainActivity() {
    Intent intent = new Intent(this, MainActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);

    // remove from activity stack
    finish();
  }
}
