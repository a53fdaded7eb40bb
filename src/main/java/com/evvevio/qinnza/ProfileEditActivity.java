package com.evvevio.qinnza;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

public class ProfileEditActivity extends SingleFragmentActivity {
    public static final String EXTRA_TYPE = "extra_type";

    @Override
    protected Fragment createFragment() {
        // Without the extra, the type defaults to the name field, and that value is still passed
        // on to the fragment.
        final int type = getIntent().getIntExtra(EXTRA_TYPE,
                ProfileEditFragment.ProfileEditType.PROFILE_EDIT_TYPE_NAME);
        return ProfileEditFragment.newInstance(type);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
