/*
 * Shows the active user's profile (avatar, name, mobile number, corporation name and introduction)
 * and routes each row to an editor. Text rows start ProfileEditActivity with a ProfileEditType
 * code. updateUI runs again in onStart, so edits show when the user returns. Tapping the avatar
 * starts a chain across callbacks: runtime storage permission, then a gallery pick, then a square
 * UCrop into a cache file, then an upload through CloudStorageService and a refresh. The two
 * request codes carry the chain between onActivityResult and onRequestPermissionsResult. Logging
 * out asks for confirmation, clears the OAuth credential and replaces the task with a login
 * screen. The choice of login screen depends on whether the WeChat app is installed.
 */
package com.evvevio.qinnza;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvevio.qinnza.model.User;
import com.evvevio.qinnza.service.AuthService;
import com.evvevio.qinnza.service.CloudStorageService;
import com.evvevio.qinnza.utils.RoundedTransformation;
import com.evvevio.qinnza.wxapi.WXEntryActivity;
import com.squareup.picasso.Picasso;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.yalantis.ucrop.UCrop;

import java.io.File;

import rx.Subscriber;
import rx.Subscription;

public class ProfileFragment extends Fragment {

    private static final String TAG = ProfileFragment.class.getName();
    private static final String SCREEN_NAME = "ProfileScreen";
    /**
     * One fixed file in the app's cache directory, reused and overwritten by every crop.
     */
    private static final String CROPPED_IMAGE_NAME = "EvvevioCroppedImageName.jpg";

    /**
     * Tells the gallery result apart from UCrop.REQUEST_CROP in onActivityResult.
     */
    private static final int REQUEST_PHOTO = 0;

    /**
     * Matched in onRequestPermissionsResult to resume the gallery pick after the user answers the
     * permission prompt.
     */
    private static final int PERMISSION_READ_EXTERNAL_STORAGE_REQUEST_CODE = 17;

    private AuthService mAuthService;
    private CloudStorageService mCloudStorageService;

    private ProgressDialog mProgressDialog;
    /** The running avatar upload, dropped in onDestroy so it never reaches a detached fragment. */
    private Subscription mUploadSubscription;
    private ImageView mAvatarImageView;
    private TextView mNameTextView;
    private TextView mMobileTextView;
    private TextView mCorpTextView;
    private TextView mIntroTextView;
    private View mAvatarItemView;
    private View mNameItemView;
    private View mMobileItemView;
    private View mCorpItemView;
    private View mIntroItemView;

    /**
     * The services are created once here, ahead of onStart and the click handlers that rely on
     * them.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAuthService = AuthService.newInstance(getActivity());
        mCloudStorageService = CloudStorageService.newInstance(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile, container, false);

        // Requires the host to be an AppCompatActivity that already has a support action bar.
        setupTitle();
        setHasOptionsMenu(true);

        mAvatarImageView = (ImageView) v.findViewById(R.id.iv_profile_avatar);
        mNameTextView = (TextView) v.findViewById(R.id.tv_profile_name);
        mMobileTextView = (TextView) v.findViewById(R.id.tv_profile_mobile);
        mCorpTextView = (TextView) v.findViewById(R.id.tv_profile_corp);
        mIntroTextView = (TextView) v.findViewById(R.id.tv_profile_intro);

        mAvatarItemView = v.findViewById(R.id.v_profile_avatar_item);
        mAvatarItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFromGalleryWithPermission();
            }
        });

        mNameItemView = v.findViewById(R.id.v_profile_name_item);
        mNameItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startProfileEditActivity(ProfileEditFragment.ProfileEditType.PROFILE_EDIT_TYPE_NAME);
            }
        });

        mMobileItemView = v.findViewById(R.id.v_profile_mobile_item);
        mMobileItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startProfileEditActivity(ProfileEditFragment.ProfileEditType.PROFILE_EDIT_TYPE_MOBILE);
            }
        });

        mCorpItemView = v.findViewById(R.id.v_profile_corp_item);
        mCorpItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startProfileEditActivity(ProfileEditFragment.ProfileEditType.PROFILE_EDIT_TYPE_CORP);
            }
        });

        mIntroItemView = v.findViewById(R.id.v_profile_intro_item);
        mIntroItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startProfileEditActivity(ProfileEditFragment.ProfileEditType.PROFILE_EDIT_TYPE_INTRO);
            }
        });

        return v;
    }

    /**
     * Refreshing on every start picks up values saved in ProfileEditActivity, because this
     * fragment restarts when that activity finishes.
     */
    @Override
    public void onStart() {
        super.onStart();

        updateUI();
    }

    @Override
    public void onResume() {
        super.onResume();

        MobclickAgent.onPageStart(SCREEN_NAME);
    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd(SCREEN_NAME);
    }

    /**
     * Cancels an upload still in flight so its callbacks never reach a destroyed fragment, and
     * closes its progress dialog.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mUploadSubscription != null) {
            mUploadSubscription.unsubscribe();
            mProgressDialog.dismiss();
        }
    }

    /**
     * Showing or hiding this fragment with a fragment transaction does not call onResume or
     * onPause, so page tracking is mirrored here. The shared action bar title is also restored
     * whenever the fragment is shown again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if(hidden) {
            MobclickAgent.onPageEnd(SCREEN_NAME);
        } else {
            MobclickAgent.onPageStart(SCREEN_NAME);
            setupTitle();
        }
    }

    private void setupTitle() {
        //Refresh title to make it up-to-date
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle(R.string.title_profile);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_profile, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_item_logout:
                showExitAlertDialog();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Only RESULT_OK and UCrop.RESULT_ERROR are acted on. A cancelled gallery or crop screen is
     * ignored without a message.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_PHOTO) {
                // For ACTION_GET_CONTENT the chosen image comes back as the intent's data URI. A
                // null URI gets its own error message.
                final Uri selectedImageUri = data.getData();
                if (selectedImageUri != null) {
                    // Images from these gallery providers may be remote and cannot be cropped
                    if (!selectedImageUri.toString().startsWith("content://com.android.gallery3d") &&
                        !selectedImageUri.toString().startsWith("content://com.google.android.gallery3d") &&
                        !selectedImageUri.toString().startsWith("content://com.sec.android.gallery3d.provider")) {
                        startCropActivity(selectedImageUri);
                    } else {
                        Toast.makeText(getActivity(), R.string.error_cannot_select_network_image, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.error_cannot_retrieve_selected_image, Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == UCrop.REQUEST_CROP) {
                handleCropResult(data);
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            Toast.makeText(getActivity(), R.string.error_cannot_crop_image, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only one permission is requested, so only grantResults[0] is read. An empty array, which
     * happens when the request is interrupted, is treated as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_READ_EXTERNAL_STORAGE_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickFromGallery();
                } else {
                    Toast.makeText(getActivity(), R.string.grant_permission_before_open_gallery, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    /**
     * The avatar is loaded only for a non-empty URL, and each text view is written only when its
     * value is non-null. A missing value therefore leaves whatever the view already showed.
     * Picasso shows the default avatar while loading, resizes the image to 100 by 100 and passes
     * it through RoundedTransformation(5.0f).
     */
    private void updateUI() {
        User activeUser = mAuthService.getActiveUser();

        if (!TextUtils.isEmpty(activeUser.getAvatarUrl())) {
            Picasso.with(getActivity()).load(activeUser.getAvatarUrl())
                    .placeholder(R.drawable.ic_default_avatar).resize(100, 100)
                    .transform(new RoundedTransformation(5.0f)).into(mAvatarImageView);
        }

        if (activeUser.getName() != null) {
            mNameTextView.setText(activeUser.getName());
        }

        if (activeUser.getMobile() != null) {
            mMobileTextView.setText(activeUser.getMobile());
        }

        if (activeUser.getCorpName() != null) {
            mCorpTextView.setText(activeUser.getCorpName());
        }

        if (activeUser.getIntroduction() != null) {
            mIntroTextView.setText(activeUser.getIntroduction());
        }
    }

    /**
     * Before API 23 the permission is granted at install, so the gallery opens at once. From API
     * 23 it opens only when the permission is already granted; otherwise it opens after the
     * prompt. Calling the fragment's requestPermissions sends the answer to this fragment's
     * onRequestPermissionsResult.
     */
    private void pickFromGalleryWithPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_READ_EXTERNAL_STORAGE_REQUEST_CODE);
            } else {
                pickFromGallery();
            }
        } else {
            pickFromGallery();
        }
    }

    /**
     * CATEGORY_OPENABLE limits the picker to content that can be opened as a stream, which the
     * cropper needs to read the source URI.
     */
    private void pickFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_PHOTO);
    }

    /**
     * Any earlier crop in the cache file is deleted first, and the result is written to the same
     * path. The crop is fixed at a 1:1 ratio and capped at 200 by 200 pixels. The source bitmap is
     * decoded no larger than 2048, and the output is saved as JPEG at quality 80. Passing this
     * fragment to start() delivers the result to this fragment's onActivityResult under
     * UCrop.REQUEST_CROP.
     */
    private void startCropActivity(Uri sourceUri) {
        File cachePath = new File(getActivity().getCacheDir(), CROPPED_IMAGE_NAME);
        if (cachePath.exists()) {
            cachePath.delete();
        }
        Uri destinationUri = Uri.fromFile(cachePath);

        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(80);
        options.setMaxBitmapSize(2048);
        options.setHideBottomControls(true);
        options.setFreeStyleCropEnabled(false);
        options.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.colorBlackPrimaryDark));
        options.setToolbarColor(ContextCompat.getColor(getActivity(), R.color.colorBlackPrimary));
        options.setToolbarTitle(getResources().getString(R.string.crop_avatar_image));

        UCrop.of(sourceUri, destinationUri)
                .withAspectRatio(1, 1)
                .withMaxResultSize(200, 200)
                .withOptions(options)
                .start(getActivity(), this);

    }

    /**
     * The output URI is a file URI for the cache file, so getPath() gives the local path that is
     * uploaded as image/jpeg. The subscription is stored for onDestroy, and the modal dialog stays
     * up until onNext or onError runs.
     */
    private void handleCropResult(Intent result) {
        final Uri resultUri = UCrop.getOutput(result);
        mProgressDialog = ProgressDialog.show(getActivity(), null, getResources().getString(R.string.uploading), true);
        mUploadSubscription = mCloudStorageService.uploadFile(resultUri.getPath(), "image/jpeg").subscribe(new Subscriber<Boolean>() {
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
                Toast.makeText(getActivity(), R.string.success_avatar_save, Toast.LENGTH_SHORT).show();
                mAvatarImageView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateUI();
                    }
                }, 100);
                updateUI();
            }
        });
    }

    /**
     * On confirmation, the analytics sign-off is recorded and the stored OAuth credential is
     * cleared before the login screen starts. Cancel closes the dialog with no other effect.
     */
    private void showExitAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.logout_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MobclickAgent.onProfileSignOff();
                mAuthService.clearOAuthCredential();
                startAuthActivity();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    private void showErrorAlertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * The type travels as ProfileEditActivity.EXTRA_TYPE and is one of the ProfileEditType codes
     * the edit screen switches on.
     */
    private void startProfileEditActivity(int type) {
        Intent i = new Intent(getActivity(), ProfileEditActivity.class);
        i.putExtra(ProfileEditActivity.EXTRA_TYPE, type);
        startActivity(i);
    }

    /**
     * The login activity is WXEntryActivity when getWeChatApi() reports the WeChat app installed,
     * and MobileLoginActivity otherwise. Both are started with CLEAR_TOP and NEW_TASK. The hosting
     * activity is then finished, so Back cannot return to the profile after logout.
     */
    private void startAuthActivity() {
        Intent i;
        if (mAuthService.getWeChatApi().isWXAppInstalled()) {
            i = new Intent(getActivity(), WXEntryActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            i = new Intent(getActivity(), MobileLoginActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(i);
        getActivity().finish();
    }
}
