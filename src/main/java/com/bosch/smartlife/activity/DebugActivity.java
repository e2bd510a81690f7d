/*
 * Shows a debug screen by inflating its layout and placing a new SoundBoxFragment into the
 * flFragment container through a single fragment transaction.
 */
package com.bosch.smartlife.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.bosch.smartlife.R;
import com.bosch.smartlife.fragment.SoundBoxFragment;

/**
 * 调试页面<br/>
 */
public class DebugActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        SoundBoxFragment fragSoundBox = new SoundBoxFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // The add and show steps are queued in one transaction and applied together once commit is
        // called.
        transaction.add(R.id.flFragment, fragSoundBox);
        transaction.show(fragSoundBox);
        transaction.commit();
    }


}
