/*
 * Robolectric tests for the profile tab of MainActivity, run against the stub server after
 * AppTestBase signs a user in. Each test signs in, calls openProfile, and then drives one flow:
 * the editor rows, picking and cropping an avatar, the storage permission request, failed picks or
 * uploads, or logout. The avatar flow is a chain of activity results. The avatar row starts the
 * gallery (or the permission request), the gallery's answer starts uCrop, and uCrop's answer
 * starts the upload, which ends in a toast or a dialog. Every helper reads mController and mMain,
 * so openProfile must run first in each test.
 */
package com.evvevio.qinnza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.evvevio.qinnza.model.OAuthCredential;
import com.evvevio.qinnza.service.AuthService;
import com.evvevio.qinnza.wxapi.WXEntryActivity;
import com.yalantis.ucrop.UCrop;

import io.realm.Realm;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileFragmentTest extends AppTestBase {
    /**
     * Set by openProfile; the later lifecycle calls in the upload test go through this controller.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mMain;

    /** Opens the profile tab of the main screen. */
    private void openProfile() {
        // setup() takes the activity through create, start and resume, so the tab view exists
        // before it is clicked.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mMain = mController.get();
        mMain.findViewById(R.id.tab_profile).performClick();
        // Runs what the tab click posted to the main looper, so the profile views can be found by
        // id afterwards.
        shadowOf(mMain.getMainLooper()).idle();
    }

    /**
     * The cast requires the id to name a TextView or one of its subclasses.
     */
    private String text(int id) {
        return ((TextView) mMain.findViewById(id)).getText().toString();
    }

    private Intent startedForResult() {
        // Each call takes one recorded start off the queue, so two calls in a row see two
        // different starts.
        ShadowActivity.IntentForResult started = shadowOf(mMain).getNextStartedActivityForResult();
        // Returns null instead of throwing when nothing was started, which lets tests assert that
        // no screen was opened.
        return started == null ? null : started.intent;
    }

    private void waitForToast(int res) throws Exception {
        // The resource is resolved once; waitFor then compares it with the latest toast on each
        // poll.
        final String text = mMain.getString(res);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Taps the avatar row and answers the gallery with the given result. */
    private void pick(Intent result) {
        // The tap starts the gallery only when READ_EXTERNAL_STORAGE is already granted, so
        // callers grant it first; otherwise the start taken below is the permission request.
        mMain.findViewById(R.id.v_profile_avatar_item).performClick();
        shadowOf(mMain).receiveResult(startedForResult(), Activity.RESULT_OK, result);
    }

    /** Logs out through the toolbar menu and its dialog's OK. */
    /** Picks that image and answers the crop screen with the server's cover as the cropped file. */
    private void pickAndCrop(String name) throws Exception {
        // The gallery result from pick makes the fragment start uCrop, and that start is the one
        // taken next.
        pick(new Intent().setData(image(name)));
        Intent crop = startedForResult();
        Uri output = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // Plays uCrop's part by writing a PNG to the output path before answering RESULT_OK with
        // that same Uri.
        Files.copy(Paths.get("stubs/server/cover.png"), Paths.get(output.getPath()));
        shadowOf(mMain).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
    }

    /**
     * The cast assumes the logout action shows a support AlertDialog as the latest dialog; the
     * final idle runs the work that the OK click posts.
     */
    private void logout() {
        ((Toolbar) mMain.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_item_logout, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(mMain.getMainLooper()).idle();
    }

    private Uri image(String name) throws Exception {
        // Files.copy without a replace option throws if the file already exists, so each caller
        // passes a name not used before in its test.
        File file = new File(app().getCacheDir(), name);
        Files.copy(Paths.get("stubs/server/cover.png"), file.toPath());
        return Uri.fromFile(file);
    }

    /**
     * The four rows are expected to open ProfileEditActivity, each with its own type number.
     */
    @Test
    public void showsTheUserAndEachRowOpensItsEditor() throws Exception {
        String mobile = signIn();
        openProfile();
        assertEquals(AuthService.newInstance(app()).getActiveUser().getName(), text(R.id.tv_profile_name));
        // A freshly signed-in user has a name starting with "User ", and that name must match the
        // active user's.
        assertTrue(text(R.id.tv_profile_name).startsWith("User "));
        assertEquals(mobile, text(R.id.tv_profile_mobile));
        // A new user's corp and intro start empty.
        assertEquals("", text(R.id.tv_profile_corp));
        assertEquals("", text(R.id.tv_profile_intro));

        int[] rows = {R.id.v_profile_name_item, R.id.v_profile_mobile_item, R.id.v_profile_corp_item,
                R.id.v_profile_intro_item};
        // The loop index is the expected extra_type: name 0, mobile 1, corp 2, intro 3.
        for (int type = 0; type < rows.length; type++) {
            mMain.findViewById(rows[type]).performClick();
            // Because this call takes the start off the queue, each pass sees only the activity
            // its own click started.
            Intent started = shadowOf(mMain).getNextStartedActivity();
            assertEquals(ProfileEditActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(type, started.getIntExtra("extra_type", -1));
        }
    }

    @Test
    public void pickedAndCroppedAvatarIsUploadedAndSaved() throws Exception {
        signIn();
        // With the permission granted up front, the tap opens the gallery directly rather than the
        // permission screen.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openProfile();
        mMain.findViewById(R.id.v_profile_avatar_item).performClick();
        Intent gallery = startedForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());

        Uri picked = image("picked.png");
        shadowOf(mMain).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = startedForResult();
        assertEquals("com.yalantis.ucrop.UCropActivity", crop.getComponent().getClassName());
        assertEquals(picked, crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));

        // What uCrop does: write the cropped JPEG to the output Uri and return it.
        Uri output = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // A tiny 8x8 RGB image, written as JPEG, is enough to compare bytes after the upload.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
        shadowOf(mMain).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        // The success toast marks the end of both the upload and the save of the new URL.
        waitForToast(R.string.success_avatar_save);

        String avatarUrl = AuthService.newInstance(app()).getActiveUser().getAvatarUrl();
        assertTrue(avatarUrl, avatarUrl.startsWith("http://wp-images.oss-cn-beijing.aliyuncs.com/"));
        // The saved URL must serve a JPEG whose bytes equal the cropped file, which shows the
        // upload sent the file unchanged.
        URLConnection object = new URL(avatarUrl).openConnection();
        assertEquals("image/jpeg", object.getContentType());
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        try (InputStream in = object.getInputStream()) {
            byte[] buf = new byte[4096];
            // With a non-empty buffer, read blocks until it has at least one byte or returns -1 at
            // the end of the stream, so the loop stops only at the end.
            for (int n; (n = in.read(buf)) > 0; ) stored.write(buf, 0, n);
        }
        assertArrayEquals(Files.readAllBytes(Paths.get(output.getPath())), stored.toByteArray());
    }

    /** Answers the permission screen that the avatar row's tap starts. */
    private void tapAvatarAndAnswerPermission(int grant) {
        mMain.findViewById(R.id.v_profile_avatar_item).performClick();
        Intent asked = startedForResult();
        // The tap is recorded as a start-for-result of ACTION_REQUEST_PERMISSIONS; answering that
        // intent with the names and a one-element result array passes the grant or denial to the
        // screen.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.getAction());
        String[] permissions = shadowOf(mMain).getLastRequestedPermission().requestedPermissions;
        // Only the storage read permission may be requested.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, permissions);
        shadowOf(mMain).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant}));
    }

    @Test
    public void withoutPermissionTheGalleryWaitsForTheGrant() throws Exception {
        signIn();
        openProfile();
        // A denial shows a toast and opens no gallery.
        tapAvatarAndAnswerPermission(PackageManager.PERMISSION_DENIED);
        waitForToast(R.string.grant_permission_before_open_gallery);
        assertNull(startedForResult());

        // A granted answer opens the gallery on its own, with no second tap.
        tapAvatarAndAnswerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals(Intent.ACTION_GET_CONTENT, startedForResult().getAction());
    }

    @Test
    public void unusablePicksAndFailedCropsShowToasts() throws Exception {
        signIn();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openProfile();
        // A result with no data Uri cannot be turned into an image.
        pick(new Intent());
        waitForToast(R.string.error_cannot_retrieve_selected_image);
        // A Uri from this picasa provider counts as a network image and is refused before any crop
        // starts.
        pick(new Intent().setData(Uri.parse("content://com.android.gallery3d.provider/picasa/item/1")));
        waitForToast(R.string.error_cannot_select_network_image);
        // Neither failed pick may have started uCrop.
        assertNull(startedForResult());

        pick(new Intent().setData(image("p.png")));
        // The result code UCrop.RESULT_ERROR marks the crop as failed, whatever the result intent
        // holds.
        shadowOf(mMain).receiveResult(startedForResult(), UCrop.RESULT_ERROR, new Intent());
        waitForToast(R.string.error_cannot_crop_image);
    }

    @Test
    public void refusedUploadShowsTheErrorDialog() throws Exception {
        signIn();
        // With the credential revoked, the server refuses the upload, and the failure is shown as
        // a dialog rather than a toast.
        revokeCredential();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openProfile();
        pickAndCrop("r.png");

        waitForDialog(mMain.getString(R.string.error_profile_save_failed));
    }

    @Test
    public void closingTheScreenDuringTheUploadDropsItsAnswer() throws Exception {
        signIn();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openProfile();
        pickAndCrop("c.png");
        // The activity is destroyed while the upload is still running.
        mController.pause().stop().destroy();

        // After the upload's answer arrives on a destroyed screen, it must not throw and must not
        // leave the latest dialog showing.
        settleWithoutUncaughtErrors();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void logoutClearsTheCredentialAndReturnsToSignIn() throws Exception {
        signIn();
        openProfile();
        logout();

        // Logout must clear the credential both in the app and in Realm's stored OAuthCredential,
        // and must replace the main screen with mobile sign-in.
        assertNull(app().getCredential());
        assertNull(Realm.getDefaultInstance().where(OAuthCredential.class).findFirst());
        next(mMain, MobileLoginActivity.class);
        assertTrue(mMain.isFinishing());
    }

    @Test
    public void logoutWithWeChatReturnsToWeChatSignIn() throws Exception {
        signIn();
        // When WeChat is installed, logout leads to the WeChat sign-in screen instead.
        installWeChat();
        openProfile();
        logout();
        next(mMain, WXEntryActivity.class);
    }
}
