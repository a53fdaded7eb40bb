package com.evvevio.qinnza;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

/**
 * An activity that hosts the one fragment that createFragment() makes.
 */
public abstract class SingleFragmentActivity extends AppCompatActivity {

    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment.
        if (fm.findFragmentById(R.id.single_fragment_container) == null) {
            fm.beginTransaction().add(R.id.single_fragment_container, createFragment()).commit();
        }
    }
}
