/*
 * Lets the user edit one field of the active user's profile (name, mobile number, corporation name
 * or introduction), chosen by an integer type code passed in through the fragment arguments.
 * onCreateView reads that code, installs the fragment's toolbar as the activity's action bar and
 * fills the field through updateUI. The type sets the title, the input type, the length cap and
 * the starting text. Saving can start from the toolbar's save item or the keyboard's action. It
 * shows a modal progress dialog, sends only the matching field through AuthService.updateUserInfo
 * and navigates up on success. On failure it shows an alert instead. The subscription and dialog
 * are torn down in onDestroy if a save is still held.
 */
package com.evvevio.qinnza;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evvevio.qinnza.model.User;
import com.evvevio.qinnza.service.AuthService;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

public class ProfileEditFragment extends Fragment {

    private static final String TAG = ProfileEditActivity.class.getName();
    private static final String SCREEN_NAME = "ProfileEditScreen";
    private static final String ARG_TYPE = "arg_type";

    private int mType;
    private EditText mEditText;
    private AuthService mAuthService;
    private ProgressDialog mProgressDialog;
    /** The running save, dropped in onDestroy so its answer never reaches a detached fragment. */
    private Subscription mSaveSubscription;

    /**
     * Stores the type under ARG_TYPE so the same field is rebuilt if the system recreates the
     * fragment. onCreateView reads it back. The value is expected to be one of the ProfileEditType
     * codes.
     */
    public static ProfileEditFragment newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        ProfileEditFragment fragment = new ProfileEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Opts into the options menu, without which onCreateOptionsMenu and onOptionsItemSelected
     * would never be called for this fragment.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile_edit, container, false);

        // mType must be set before updateUI below and before any save, since both switch on it.
        mType = getArguments().getInt(ARG_TYPE);
        mAuthService = AuthService.newInstance(getActivity());

        mEditText = (EditText) v.findViewById(R.id.et_profile_edit);
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The IME Send or Done action, or a hardware Enter key going down, saves the field;
                // the key's release comes here too and must not save again. Returning true marks
                // the action as consumed.
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    save();
                    handled = true;
                }
                return handled;
            }
        });

        // The fragment's own toolbar becomes the activity's support action bar. This has to happen
        // before updateUI, which sets the title through getSupportActionBar(). It assumes the host
        // is an AppCompatActivity.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.profile_edit_toolbar);
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);

        updateUI();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        MobclickAgent.onPageStart(SCREEN_NAME);

        Map<String, String> props = new HashMap<String, String>();
        props.put("type", String.valueOf(mType));

        // Show the keyboard once the view has had time to take focus
        mEditText.requestFocus();
        mEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);
    }

    /**
     * Ends the analytics page begun in onResume and closes the soft keyboard that onResume opened.
     */
    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd(SCREEN_NAME);

        // Hiding uses the edit text's window token, so it works whichever view in the window
        // currently holds focus.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    /**
     * Unsubscribing stops the save's callbacks from touching views, resources or the activity
     * after destruction. The progress dialog is dismissed so its window does not outlive the
     * fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSaveSubscription != null) {
            mSaveSubscription.unsubscribe();
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_profile_edit, menu);
    }

    /**
     * Returns true for the two handled items and defers any other item to the superclass. The up
     * arrow leaves without saving, while the save item runs the same path as the keyboard action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                navigateUp();
                break;
            case R.id.menu_item_save_profile:
                save();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Each type picks a title resource, an input class, a single length filter and the current
     * value from the active user. For example, the mobile type gives a phone keypad, a cap of 11
     * characters and getMobile() as the starting text. Name, corporation and introduction are
     * capped at 15, 64 and 140 characters, and only the introduction asks for sentence
     * capitalisation.
     */
    private void updateUI() {
        User activeUser = mAuthService.getActiveUser();
        int title = R.string.name;
        String text = null;
        int type = InputType.TYPE_CLASS_TEXT;
        InputFilter[] filters = new InputFilter[1];

        switch (mType) {
            case ProfileEditType.PROFILE_EDIT_TYPE_NAME: {
                title = R.string.name;
                type = InputType.TYPE_CLASS_TEXT;
                filters = new InputFilter[] {new InputFilter.LengthFilter(15)};
                text = activeUser.getName();
                break;
            }
            case ProfileEditType.PROFILE_EDIT_TYPE_MOBILE: {
                title = R.string.mobile_number;
                type = InputType.TYPE_CLASS_PHONE;
                filters = new InputFilter[] {new InputFilter.LengthFilter(11)};
                text = activeUser.getMobile();
                break;
            }
            case ProfileEditType.PROFILE_EDIT_TYPE_CORP: {
                title = R.string.corporation_name;
                type = InputType.TYPE_CLASS_TEXT;
                filters = new InputFilter[] {new InputFilter.LengthFilter(64)};
                text = activeUser.getCorpName();
                break;
            }
            case ProfileEditType.PROFILE_EDIT_TYPE_INTRO: {
                title = R.string.introduction;
                type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                filters = new InputFilter[] {new InputFilter.LengthFilter(140)};
                text = activeUser.getIntroduction();
                break;
            }
        }

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle(title);

        // Filters are set before the text, so the starting value is also held to the type's length
        // cap.
        mEditText.setFilters(filters);
        mEditText.setRawInputType(type);
        mEditText.setText(text);
    }

    private void save() {
        // The dialog is indeterminate and modal. It is dismissed in the subscriber's onNext or
        // onError, or in onDestroy.
        mProgressDialog = ProgressDialog.show(getActivity(), null, getResources().getString(R.string.saving), true);
        // Surrounding spaces are trimmed and every line break is removed, so "  Acme\nLtd " is
        // sent as "AcmeLtd". This also flattens line breaks the introduction field might otherwise
        // hold.
        String profile = mEditText.getText().toString().trim().replace("\n", "").replace("\r", "");
        Observable<Boolean> result = null;
        // Each type passes the edited text in exactly one of updateUserInfo's five arguments, with
        // null in the other four. The first argument is null for every type shown here.
        switch (mType) {
            case ProfileEditType.PROFILE_EDIT_TYPE_NAME: {
                result = mAuthService.updateUserInfo(null, profile, null, null, null);
                break;
            }
            case ProfileEditType.PROFILE_EDIT_TYPE_MOBILE: {
                result = mAuthService.updateUserInfo(null, null, profile, null, null);
                break;
            }
            case ProfileEditType.PROFILE_EDIT_TYPE_CORP: {
                result = mAuthService.updateUserInfo(null, null, null, profile, null);
                break;
            }
            case ProfileEditType.PROFILE_EDIT_TYPE_INTRO: {
                result = mAuthService.updateUserInfo(null, null, null, null, profile);
                break;
            }
        }
        if (null != result) {
            // The subscription is kept so onDestroy can cancel it. onCompleted is empty because
            // onNext already handles success.
            mSaveSubscription = result.subscribe(new Subscriber<Boolean>() {
                @Override
                public void onCompleted() {}

                @Override
                public void onError(Throwable e) {
                    CrashReport.postCatchedException(e);
                    mProgressDialog.dismiss();
                    showErrorAlertDialog(getResources().getString(R.string.error_profile_save_failed));
                }

                @Override
                public void onNext(Boolean aBoolean) {
                    mProgressDialog.dismiss();
                    navigateUp();
                }
            });
        }
    }

    /**
     * navigateUpFromSameTask starts the parent activity declared in the manifest and finishes the
     * current one.
     */
    private void navigateUp() {
        NavUtils.navigateUpFromSameTask(getActivity());
    }

    private void showErrorAlertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * Integer codes for the editable fields. They are passed as ARG_TYPE here and as the edit
     * activity's extra by ProfileFragment. Both updateUI and save switch on these four values, 0
     * to 3.
     */
    public static class ProfileEditType {
        public static final int PROFILE_EDIT_TYPE_NAME = 0;
        public static final int PROFILE_EDIT_TYPE_MOBILE = 1;
        public static final int PROFILE_EDIT_TYPE_CORP = 2;
        public static final int PROFILE_EDIT_TYPE_INTRO = 3;
    }
}
