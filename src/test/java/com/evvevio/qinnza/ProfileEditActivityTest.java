/*
 * Tests of the profile edit screen. `ShadowNavUtils` makes navigating up start the target, so
 * `next(edit, MainActivity.class)` can follow a save. `open` picks the edited field through the
 * "extra_type" extra, `field` reads the input, and `save` fires the toolbar's save item.
 * `serverHas` writes values through `AuthService` and waits until the update reports success. The
 * tests cover display caps, per-field saves, one-line saving from the IME action and the Enter
 * key, closing before the answer, and a refused save.
 */
package com.evvevio.qinnza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.evvevio.qinnza.model.User;
import com.evvevio.qinnza.service.AuthService;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import rx.functions.Action1;

/**
 * Registers the shadow below for every test here, so each successful save's navigate-up lands on
 * `MainActivity`.
 */
@Config(shadows = ProfileEditActivityTest.ShadowNavUtils.class)
public class ProfileEditActivityTest extends AppTestBase {
    /**
     * Activity.navigateUpTo is left to a system service that does nothing under Robolectric; this
     * does what the system does with an up target not in the task: starts it, finishes the source.
     */
    @Implements(NavUtils.class)
    public static class ShadowNavUtils {
        @Implementation
        public static void navigateUpTo(Activity source, Intent upIntent) {
            source.startActivity(upIntent);
            source.finish();
        }
    }

    private static String repeat(char c, int n) {
        // `new char[n]` holds `n` `'\0'` characters and `replace` turns them into `c`; for
        // example, `repeat('n', 3)` is "nnn".
        return new String(new char[n]).replace('\0', c);
    }

    private static User user() {
        return AuthService.newInstance(app()).getActiveUser();
    }

    private static ProfileEditActivity open(int type) {
        Intent i = new Intent(app(), ProfileEditActivity.class).putExtra("extra_type", type);
        return Robolectric.buildActivity(ProfileEditActivity.class, i).setup().get();
    }

    private static EditText field(ProfileEditActivity activity) {
        return (EditText) activity.findViewById(R.id.et_profile_edit);
    }

    private static void save(ProfileEditActivity activity) {
        ((Toolbar) activity.findViewById(R.id.profile_edit_toolbar)).getMenu()
                .performIdentifierAction(R.id.menu_item_save_profile, 0);
    }

    /** Has the server keep the values, as a save from another device would. */
    private static void serverHas(String name, String mobile, String corp, String intro) throws Exception {
        // An array so the anonymous callback can write it. It starts `false`, so the wait below
        // ends only once the update reports `true`.
        final Boolean[] done = {false};
        AuthService.newInstance(app()).updateUserInfo(null, name, mobile, corp, intro)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean ok) {
                        done[0] = ok;
                    }
                });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
    }

    @Test
    public void savedCorporationIsKeptAndShownOnTheProfile() throws Exception {
        String mobile = signIn();
        String name = user().getName();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_profile).performClick();
        shadowOf(main.getMainLooper()).idle();
        main.findViewById(R.id.v_profile_corp_item).performClick();
        ProfileEditActivity edit = next(main, ProfileEditActivity.class);

        field(edit).setText("Acme Interiors");
        save(edit);
        MainActivity up = next(edit, MainActivity.class);
        up.findViewById(R.id.tab_profile).performClick();
        shadowOf(up.getMainLooper()).idle();

        assertEquals("Acme Interiors", ((TextView) up.findViewById(R.id.tv_profile_corp)).getText().toString());
        User saved = user();
        assertEquals("Acme Interiors", saved.getCorpName());
        assertEquals(name, saved.getName());
        assertEquals(mobile, saved.getMobile());
        assertEquals("", saved.getIntroduction());
    }

    @Test
    public void eachTypeShowsItsValueCutToItsCapAndSavesOnlyItsField() throws Exception {
        signIn();
        // Every value is longer than its cap in `caps`: name 20 > 15, mobile 15 > 11, corporation
        // 70 > 64, introduction 150 > 140.
        serverHas(repeat('n', 20), "139" + repeat('1', 12), repeat('c', 70), repeat('i', 150));
        int[] caps = {15, 11, 64, 140};
        String[] values = {"Ann", "13800000001", "Corp", "Hello"};
        for (int type = 0; type < caps.length; type++) {
            ProfileEditActivity edit = open(type);
            String[] before = {user().getName(), user().getMobile(), user().getCorpName(), user().getIntroduction()};
            // The field shows the stored value cut to the type's cap; for type 0, that is the
            // first 15 of the 20 'n' characters.
            assertEquals(before[type].substring(0, caps[type]), field(edit).getText().toString());

            field(edit).setText(values[type]);
            save(edit);
            next(edit, MainActivity.class);
            String[] after = {user().getName(), user().getMobile(), user().getCorpName(), user().getIntroduction()};
            // Only the edited slot may change, so it is replaced in `before` and the whole array
            // is compared with the values after the save.
            before[type] = values[type];
            assertArrayEquals(before, after);
        }
    }

    @Test
    public void imeActionSavesTheTextAsOneLine() throws Exception {
        signIn();
        ProfileEditActivity edit = open(ProfileEditFragment.ProfileEditType.PROFILE_EDIT_TYPE_INTRO);
        field(edit).setText("  Loft\r\n lover ");
        field(edit).onEditorAction(EditorInfo.IME_ACTION_DONE);
        next(edit, MainActivity.class);
        // The line break and the spaces around it collapse to one space and the ends are trimmed:
        // "  Loft\r\n lover " is stored as "Loft lover".
        assertEquals("Loft lover", user().getIntroduction());
    }

    @Test
    public void enterKeySavesOnceAndLeavesNoDialogOpen() throws Exception {
        signIn();
        ProfileEditActivity edit = open(ProfileEditFragment.ProfileEditType.PROFILE_EDIT_TYPE_NAME);
        field(edit).setText("Eve");
        // Both halves of the key press are sent; the save must still happen once and leave no
        // dialog showing.
        field(edit).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field(edit).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        next(edit, MainActivity.class);
        settleWithoutUncaughtErrors();

        assertEquals("Eve", user().getName());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void closingTheScreenBeforeTheSaveAnswersDropsTheAnswer() throws Exception {
        signIn();
        Intent i = new Intent(app(), ProfileEditActivity.class).putExtra("extra_type", 0);
        ActivityController<ProfileEditActivity> controller = Robolectric.buildActivity(ProfileEditActivity.class, i).setup();
        // The keyboard comes up 100 ms after the screen.
        shadowOf(controller.get().getMainLooper()).idleFor(Duration.ofMillis(200));
        field(controller.get()).setText("Max");
        save(controller.get());
        // The screen is destroyed before the save's answer arrives. After settling, the latest
        // dialog shown must not be left showing.
        controller.pause().stop().destroy();

        settleWithoutUncaughtErrors();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void refusedSaveShowsTheErrorDialog() throws Exception {
        signIn();
        // With the credential revoked, the server refuses the save.
        revokeCredential();
        final ProfileEditActivity edit = open(ProfileEditFragment.ProfileEditType.PROFILE_EDIT_TYPE_NAME);
        field(edit).setText("Bob");
        save(edit);

        waitForDialog(edit.getString(R.string.error_profile_save_failed));
        // After a refused save the screen stays put and starts no activity.
        assertNull(shadowOf(edit).getNextStartedActivity());
    }
}
