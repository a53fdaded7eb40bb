/*
 * Tests the card screen against the test server. After a legacy sign-in, it checks the user fields
 * and the prompts shown for empty ones. It then drives the edit screen to save the company and
 * intro on the server and checks that the result updates the card. Finally, it checks that logout
 * clears the shared token, the user and the stored preference, then opens SureActivity.
 */
package com.evvevio.qinnza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.evvevio.qinnza.activity.ChangeInfoActivity;
import com.evvevio.qinnza.activity.SureActivity;
import com.evvevio.qinnza.bean.UserBean;
import com.evvevio.qinnza.fragment.CardFragment;
import com.evvevio.qinnza.utils.Constants;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class CardFragmentTest extends LegacyTestBase {
    private FragmentActivity host;

    private String text(int id) {
        return ((TextView) host.findViewById(id)).getText().toString();
    }

    /**
     * The card loads its user asynchronously, so the screen counts as ready only once the phone
     * field shows the signed-in mobile.
     */
    private void showCard(final String mobile) throws Exception {
        host = host(new CardFragment());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mobile.equals(text(R.id.user_phone));
            }
        });
    }

    @Test
    public void showsTheUserWithPromptsForEmptyFields() throws Exception {
        String mobile = signInLegacy();
        showCard(mobile);
        // A new user has no company or intro yet, so both fields show their edit prompts.
        assertTrue(text(R.id.user_name).startsWith("User "));
        assertEquals("请编辑您的公司名称", text(R.id.user_com));
        assertEquals("请编辑您的简介", text(R.id.user_intro));
        assertEquals(mobile, Constants.userBean.getMobile());
    }

    @Test
    public void editIsSavedOnTheServerAndShown() throws Exception {
        String mobile = signInLegacy();
        showCard(mobile);
        host.findViewById(R.id.card_change).performClick();
        // The card starts ChangeInfoActivity for a result; the recorded intent builds that
        // activity and is later used to route the result back.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(ChangeInfoActivity.class.getName(), started.intent.getComponent().getClassName());
        final ChangeInfoActivity edit = Robolectric.buildActivity(ChangeInfoActivity.class, started.intent).setup().get();
        assertEquals(mobile, ((EditText) edit.findViewById(R.id.change_mobile)).getText().toString());
        ((EditText) edit.findViewById(R.id.change_corp)).setText("Acme");
        ((EditText) edit.findViewById(R.id.change_intro)).setText("Lofts");
        edit.findViewById(R.id.change_save).performClick();
        // Saving finishes the edit screen only after the server answers, so the test waits on
        // isFinishing instead of checking at once.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        // Success is reported as result code 200, with the updated UserBean under "userBean".
        assertEquals(200, shadowOf(edit).getResultCode());
        Intent result = shadowOf(edit).getResultIntent();
        assertEquals("Acme", ((UserBean) result.getSerializableExtra("userBean")).getCorp_name());
        // Reading the user back from the server shows the change was saved there, not only placed
        // in the result intent.
        assertTrue(api("GET", "/api/users/me/", null).contains("\"corp_name\":\"Acme\""));

        // Delivering the result to the host is what updates the card's company and intro fields.
        shadowOf(host).receiveResult(started.intent, 200, result);
        assertEquals("Acme", text(R.id.user_com));
        assertEquals("Lofts", text(R.id.user_intro));
    }

    @Test
    public void sharedUserIsShownAndLogoutClearsTheToken() throws Exception {
        // Sets the token, the stored preference and the shared user directly, without the server,
        // so the card shows "Ann" from Constants.userBean.
        Constants.ACCESS_TOKEN = "token";
        app().getSharedPreferences(Constants.ACCES_TOKEN_SP, Context.MODE_PRIVATE).edit()
                .putString(Constants.ACCES_TOKEN_SP_STR, "token").commit();
        Constants.userBean = new UserBean();
        Constants.userBean.setName("Ann");
        host = host(new CardFragment());
        assertEquals("Ann", text(R.id.user_name));

        host.findViewById(R.id.user_more).performClick();
        // Confirming the logout dialog must clear all three and then start SureActivity with tag
        // 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_cancellation_ok).performClick();
        assertNull(Constants.ACCESS_TOKEN);
        assertNull(Constants.userBean);
        assertNull(host.getSharedPreferences(Constants.ACCES_TOKEN_SP, Context.MODE_PRIVATE)
                .getString(Constants.ACCES_TOKEN_SP_STR, null));
        Intent sure = shadowOf(host).getNextStartedActivity();
        assertEquals(SureActivity.class.getName(), sure.getComponent().getClassName());
        assertEquals(1, sure.getIntExtra("tag", 0));
    }
}
