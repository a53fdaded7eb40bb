/*
 * Shows a full-width confirmation sheet at the bottom of the screen that clears the signed-in
 * state. Confirming wipes the cached collection and card data, the in-memory token and user, and
 * the stored token, then opens SureActivity for a result. Cancelling or tapping outside the sheet
 * only dismisses it.
 */
package com.evvevio.qinnza.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.evvevio.qinnza.R;
import com.evvevio.qinnza.activity.SureActivity;
import com.evvevio.qinnza.utils.ACache;
import com.evvevio.qinnza.utils.Constants;

public class BottomDialog {
    private Dialog dialog;
    private Button iv_cancellation_ok, iv_cancellation_cancel;
    private Activity activity;

    public void showDialog(final Activity activity, View.OnClickListener itemsOnClick) {
        this.activity = activity;
        View view = activity.getLayoutInflater().inflate(R.layout.bottom_dialog, null);
        iv_cancellation_ok = (Button) view.findViewById(R.id.iv_cancellation_ok);
        iv_cancellation_cancel = (Button) view.findViewById(R.id.iv_cancellation_cancel);
        dialog = new Dialog(activity, R.style.transparentFrameWindowStyle);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams wl = window.getAttributes();

        wl.x = 0;
        // Setting y to the display height, with full width and wrap-content height, pushes the
        // window down against the bottom edge.
        wl.y = activity.getWindowManager().getDefaultDisplay().getHeight();
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // Applies the edited layout params to the dialog's window.
        dialog.onWindowAttributesChanged(wl);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        iv_cancellation_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        iv_cancellation_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // All state is cleared before SureActivity starts, so anything that screen reads
                // from the cache or from Constants is already empty.
                ACache aCache = ACache.get(activity);
                aCache.remove(Constants.COLLECT_ITEM);
                aCache.remove(Constants.CARD_INFO);
                Constants.ACCESS_TOKEN = null;
                Constants.userBean = null;
                // Storing null under the key removes it, and commit writes the change
                // synchronously before the next screen launches.
                activity.getSharedPreferences(Constants.ACCES_TOKEN_SP, Activity.MODE_PRIVATE).edit().putString(Constants.ACCES_TOKEN_SP_STR, null).commit();
                // The request goes through the passed activity, so that activity's
                // onActivityResult receives code 900, and the intent carries tag 1.
                activity.startActivityForResult((new Intent(activity, SureActivity.class)).putExtra("tag", 1), 900);
                dialog.dismiss();
            }
        });
    }

}
