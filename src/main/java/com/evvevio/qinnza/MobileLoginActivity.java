/*
 * Lets a user log in with a mobile number and a one-time code. Asking for a code stores the
 * request time in shared preferences and starts a 60-second cooldown on the code button. While the
 * screen is resumed, a Timer ticks every second and posts to a main-thread Handler, which redraws
 * the button from the stored timestamp. Because only the timestamp is stored, the countdown
 * carries on after the activity is left and reopened. Logging in shows a progress dialog, calls
 * AuthService.authenticate, and on completion opens MainActivity and finishes this screen.
 */
package com.evvevio.qinnza;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evvevio.qinnza.service.AuthService;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.functions.Action1;

public class MobileLoginActivity extends AppCompatActivity {
    private static final String TAG = MobileLoginActivity.class.getName();
    /**
     * Preferences file and key that hold the millisecond time of the last code request; 0 means
     * there is no active cooldown.
     */
    private static final String SHARED_PREFERENCES_NAME = "globals";
    private static final String LAST_REQUEST_TIME = "lastRequestTime";
    /**
     * Cooldown length in seconds.
     */
    private static final int MAX_COUNT_DOWN = 60;
    private AuthService mAuthService;
    private Button mAuthCodeButton;
    private Button mLoginButton;
    private EditText mMobileField;
    private EditText mAuthCodeField;
    private Timer mCountdownTimer;
    private TimerTask mTimerTask;
    private Handler mCountdownHandler;
    private ProgressDialog mProgressDialog;

    public MobileLoginActivity() {
        mAuthService = AuthService.newInstance(this);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_login);

        mMobileField = (EditText) findViewById(R.id.et_auth_mobile);
        mAuthCodeField = (EditText) findViewById(R.id.et_auth_code);
        mAuthCodeButton = (Button) findViewById(R.id.btn_auth_code);
        mAuthCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestAuthCode();
            }
        });

        mLoginButton = (Button) findViewById(R.id.btn_auth_mobile);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        // Created on the main thread, so handleMessage runs on the UI thread; the Timer task runs
        // on the Timer's own thread and may only reach the button through this handler.
        mCountdownHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                updateAuthCodeButton();
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redrawn at once so the button is correct before the first timer tick.
        updateAuthCodeButton();
        // Each resume creates a new Timer and TimerTask; onPause cancels them.
        startTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume, which starts a new Timer each time.
        mCountdownTimer.cancel();
        mTimerTask.cancel();
    }

    private void requestAuthCode() {
        String mobile = mMobileField.getText().toString().trim();
        if (TextUtils.isEmpty(mobile)) {
            Toast.makeText(this, "请先填写手机号", Toast.LENGTH_SHORT).show();
        } else {
            // Started before the request so the button is disabled immediately and cannot be
            // tapped twice; the error callback clears it again through stopCountdown.
            startCountdown();
            mAuthService.requestAuthCode(mobile)
                    .subscribe(new Action1<Void>() {
                        @Override
                        public void call(Void aVoid) {

                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            stopCountdown();
                            Toast.makeText(MobileLoginActivity.this,
                                    R.string.error_auth_code_request_failed,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    private void login() {
        String mobile = mMobileField.getText().toString().trim();
        String authCode = mAuthCodeField.getText().toString().trim();

        if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(authCode)) {
            Toast.makeText(this, "请先填写手机号或验证码", Toast.LENGTH_SHORT).show();
        } else {
            showProgressDialog();
            // Only completion leads to MainActivity; the Boolean passed to onNext is not looked
            // at.
            mAuthService.authenticate(mobile, authCode)
                    .subscribe(new Subscriber<Boolean>() {
                        @Override
                        public void onCompleted() {
                            dismissProgressDialog();
                            startMainActivity();
                        }

                        @Override
                        public void onError(Throwable e) {
                            dismissProgressDialog();
                            Toast.makeText(MobileLoginActivity.this,
                                    R.string.error_login_failed,
                                    Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onNext(Boolean aBoolean) {

                        }
                    });
        }
    }

    private void startTimer() {
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                mCountdownHandler.sendMessage(new Message());
            }
        };
        mCountdownTimer = new Timer();
        // Runs at once, then every 1000 ms.
        mCountdownTimer.schedule(mTimerTask, 0, 1000);
    }

    private void startCountdown() {
        SharedPreferences.Editor editor = getSharedPreferences(SHARED_PREFERENCES_NAME,
                MODE_PRIVATE).edit();
        editor.putLong(LAST_REQUEST_TIME, new Date().getTime());
        // commit writes synchronously, so the updateAuthCodeButton call that follows already reads
        // the new time.
        editor.commit();
        updateAuthCodeButton();
    }

    private void stopCountdown() {
        SharedPreferences.Editor editor = getSharedPreferences(SHARED_PREFERENCES_NAME,
                MODE_PRIVATE).edit();
        // With 0 the elapsed time is the full epoch time, so getCountdown turns strongly negative
        // and the button is enabled again.
        editor.putLong(LAST_REQUEST_TIME, 0);
        editor.commit();
        updateAuthCodeButton();
    }

    private void updateAuthCodeButton() {
        final long countDown = getCountdown();

        if (countDown > 0) {
            mAuthCodeButton.setEnabled(false);
            mAuthCodeButton.setText(countDown + "s");
        } else {
            mAuthCodeButton.setEnabled(true);
            mAuthCodeButton.setText(R.string.request_auth_code);
        }
    }

    private long getCountdown() {
        final long lastRequestTime = getSharedPreferences(SHARED_PREFERENCES_NAME,
                MODE_PRIVATE).getLong(LAST_REQUEST_TIME, 0);
        final long duration = new Date().getTime() - lastRequestTime;

        // toSeconds truncates; 12,500 ms after a request gives 60 - 12 = 48 and the button shows
        // 48s, and from 60,000 ms on the result is 0 or less, so the button is enabled.
        return MAX_COUNT_DOWN - TimeUnit.MILLISECONDS.toSeconds(duration);
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // Together these flags clear the activities above MainActivity if it is already in the
        // task, and finish() removes this screen from the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void showProgressDialog() {
        // Created once on first use, then shown again for later login attempts.
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(this, null,
                    getResources().getString(R.string.loading_login),
                    true);
        } else {
            mProgressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }
}
