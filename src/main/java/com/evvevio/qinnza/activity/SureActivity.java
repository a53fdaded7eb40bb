/*
 * Verifies a phone number by SMS code and then signs the user in. The send button asks the server
 * to text a code and locks itself behind a 60-second countdown. The confirm button posts the
 * entered code. The credentials in that reply feed an OAuth password-grant token request, and the
 * returned access token is saved to shared preferences and to Constants before the screen closes.
 * The intent extra "tag" decides whether leaving opens MainActivity, and the single shared timer
 * is cancelled on every exit path.
 */
package com.evvevio.qinnza.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvevio.qinnza.MainActivity;
import com.evvevio.qinnza.R;
import com.evvevio.qinnza.bean.AuthBean;
import com.evvevio.qinnza.bean.SurePhoneBean;
import com.evvevio.qinnza.utils.Constants;
import com.evvevio.qinnza.utils.NetTools;
import com.evvevio.qinnza.utils.OkHttpClientManager;
import com.squareup.okhttp.Request;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class SureActivity extends Activity implements View.OnClickListener {

	private ImageView sure_back;
	private Button make_card_btn;
	private TextView sure_send_btn;
	private EditText sure_phone, sure_code;

	private SurePhoneBean bean;
	/**
	 * Seconds shown on the send button. It is reset to 60 in getCode and lowered before each
	 * tick's label, so the label counts down from 59 s.
	 */
	private int count = 60;

	/**
	 * Read from the intent extra "tag" with default 0. Only the value 1 changes behaviour: leaving
	 * the screen also starts MainActivity.
	 */
	private int tag;

	/**
	 * Created lazily on the first getCode and reused afterwards. The back button, onBackPressed
	 * and a successful login cancel it.
	 */
	private CountDownTimer timer;
   
	/**
	 * Only blocks repeat taps until the code request answers; after a sent code the countdown keeps
	 * the button disabled.
	 */
	private boolean isTouchCodeBtn; //防止多次点击验证码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sure);

		try {
			tag = getIntent().getIntExtra("tag", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		sure_back = (ImageView) findViewById(R.id.sure_back);
		make_card_btn = (Button) findViewById(R.id.make_card_btn);
		sure_send_btn = (TextView) findViewById(R.id.sure_send_btn);
		sure_phone = (EditText) findViewById(R.id.sure_phone);
		sure_code = (EditText) findViewById(R.id.sure_code);

		sure_back.setOnClickListener(this);
		make_card_btn.setOnClickListener(this);
		sure_send_btn.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SureActivity");
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SureActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// Does the same as onBackPressed: stop the countdown, optionally open MainActivity, then
		// close.
		case R.id.sure_back:
			if (timer != null) {
				timer.cancel();
			}
			if (tag == 1) {
				startActivity(new Intent(
						SureActivity.this, MainActivity.class));
			}
			finish();
			break;

		case R.id.make_card_btn:
			// Checks run in this order: network, non-empty phone, exactly 11 characters, non-empty
			// code. Only the first failure is reported, and only the length of the phone is
			// checked.
			if (NetTools.isConnect(this)) {
				if (TextUtils.isEmpty(sure_phone.getText().toString())) {
					Toast.makeText(this, "请填写手机号码", Toast.LENGTH_SHORT).show();
				} else if (sure_phone.getText().toString().length() != 11) {
					Toast.makeText(this, "手机号码填写有误", Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(sure_code.getText().toString())) {
					Toast.makeText(this, "请填写验证码", Toast.LENGTH_SHORT).show();
				} else {
					AuthPhone();
				}

			} else {
				Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();

			}
			break;

		case R.id.sure_send_btn:

			if (NetTools.isConnect(this)) {
				if (TextUtils.isEmpty(sure_phone.getText().toString())) {
					Toast.makeText(this, "请填写手机号码", Toast.LENGTH_SHORT).show();
				} else if (sure_phone.getText().toString().length() != 11) {
					Toast.makeText(this, "手机号码填写有误", Toast.LENGTH_SHORT).show();
				} else {
					// Set in getCode and cleared when the request answers or the countdown ends.
					if (!isTouchCodeBtn) {
						getCode();
					} else {
						Toast.makeText(this, "请勿多次点击", Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();
			}

			break;
		}

	}

	/**
	 * Starts the countdown before the request is sent, so the button is locked until the request
	 * answers; a failed request unlocks it.
	 */
	private void getCode() {

		isTouchCodeBtn = true;
		// Resetting here makes a repeated request count down from 60 again instead of from a stale
		// value.
		count = 60;
		sure_send_btn.setEnabled(false);
		// One timer object is kept, and start() on it begins a fresh 60-second run.
		if (timer == null) {
			timer = new CountDownTimer(60000, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {
					count--;
					sure_send_btn.setText(count + " s");
					sure_send_btn.setEnabled(false);
				}

				@Override
				public void onFinish() {
					sure_send_btn.setText("重新获取验证码");
					sure_send_btn.setEnabled(true);
					isTouchCodeBtn = false;
				}
			};
		}
		timer.start();

		// The body names SMS delivery to a mobile endpoint; the code itself comes back by text,
		// not in the response.
		Map<String, String> map = new HashMap<String, String>();
		map.put("method", "sms");
		map.put("type", "mobile");
		map.put("endpoint", sure_phone.getText().toString());
		OkHttpClientManager.getInstance().postAsyn(
				"https://app.example/api/auth/verifications/",
				new OkHttpClientManager.ResultCallback<String>() {
					@Override
					public void onError(Request request, Exception e) {
						// A failed request ends the countdown at once, so the user can ask again.
						isTouchCodeBtn = false;
						timer.cancel();
						// cancel() does not run onFinish, so it is called directly to restore the
						// label text and re-enable the button.
						timer.onFinish();
						Toast.makeText(SureActivity.this, R.string.error_auth_code_request_failed,
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onResponse(String response) {
						// On success the countdown keeps running, so the button stays disabled
						// until it finishes.
						isTouchCodeBtn = false;

					}
				}, map);

	}

	/**
	 * Posts the code with the phone in both the URL path and the body. A parsed reply goes
	 * straight on to doAuth.
	 */
	private void AuthPhone() {

		Map<String, String> map = new HashMap<String, String>();
		map.put("method", "sms");
		map.put("code", sure_code.getText().toString());
		map.put("endpoint", sure_phone.getText().toString());

		OkHttpClientManager.getInstance().postAsyn(
				"https://app.example/api/auth/verifications/mobile/"
						+ sure_phone.getText().toString() + "/",
				new OkHttpClientManager.ResultCallback<String>() {

					@Override
					public void onError(Request request, Exception e) {
						Log.e("ee1111", e.toString());
						Toast.makeText(SureActivity.this, R.string.error_login_failed,
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onResponse(String response) {
						try {
							 // Kept in a field because doAuth reads the username and password from
							 // it.
							 bean = Constants.jsonToBean(response, SurePhoneBean.class);

							doAuth();

						} catch (Exception e) {
							// A parse failure or an exception thrown while starting doAuth shows
							// the raw server reply instead of an error string.
							Toast.makeText(SureActivity.this,
									response.toString(), Toast.LENGTH_SHORT)
									.show();
							e.printStackTrace();
						}
					}
				}, map);

	}
		
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (timer != null) {
			timer.cancel();
		}
		if(tag==1){
			startActivity(new Intent(
					SureActivity.this, MainActivity.class));
		}
		finish();
	}

	/**
	 * Requires bean to be set by AuthPhone. It exchanges the returned credentials plus the app
	 * client id for an access token.
	 */
	private void doAuth() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("grant_type", "password");
		map.put("client_id", Constants.CLIENT_ID);
		map.put("client_secret", Constants.CLIENT_SECRECT);
		map.put("username", bean.getCredentials().getUsername());
		map.put("password", bean.getCredentials().getPassword());

		OkHttpClientManager.getInstance().postAsyn("https://app.example/oauth/token/",
				new OkHttpClientManager.ResultCallback<String>() {

					@Override
					public void onError(Request request, Exception e) {
						Toast.makeText(SureActivity.this, R.string.error_login_failed,
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onResponse(String response) {
						try {
							AuthBean bean = Constants.jsonToBean(response,
									AuthBean.class);
							// The token is kept both persistently and in the static
							// Constants.ACCESS_TOKEN, and isDoLogin is raised, for the rest of the
							// app to read.
							SharedPreferences sp = getSharedPreferences(
									Constants.ACCES_TOKEN_SP,
									MODE_PRIVATE);
							sp.edit()
									.putString(Constants.ACCES_TOKEN_SP_STR,
											bean.getAccess_token()).commit();
							Constants.ACCESS_TOKEN = bean.getAccess_token();
							Constants.isDoLogin = true;
							// Stopping the timer before finish keeps its ticks from updating a
							// closed screen.
							if (timer != null) {
								timer.cancel();
							}
							finish();

						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(SureActivity.this, R.string.error_login_failed,
									Toast.LENGTH_SHORT).show();
						}

					}
				}, map);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
