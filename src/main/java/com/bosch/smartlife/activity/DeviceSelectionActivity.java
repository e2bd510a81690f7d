/*
 * Lets the user choose which kind of device to add. Tapping the sound box or air cleaner image
 * opens DeviceAddActivity with an int "deviceType" extra, and cancel closes the screen.
 */
package com.bosch.smartlife.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.smartlife.R;

public class DeviceSelectionActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * These values travel as the "deviceType" extra and must stay distinct so that
     * DeviceAddActivity receives different values for the two choices.
     */
    private static final int DEVICE_TYPE_SOUND_BOX = 1;
    private static final int DEVICE_TYPE_AIR_CLEANER = 2;

    private TextView btnCancel;
    private ImageView btnSoundBox;
    private ImageView btnAirCleaner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_selection);

        btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        btnSoundBox = findViewById(R.id.btnSoundBox);
        btnSoundBox.setOnClickListener(this);
        btnAirCleaner = findViewById(R.id.btnAirCleaner);
        btnAirCleaner.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Neither start branch calls finish, so this screen stays on the back stack behind
        // DeviceAddActivity.
        int id = v.getId();
        if (id == R.id.btnCancel) {
            finish();
        } else if (id == R.id.btnSoundBox) {
            Intent intent = new Intent(this, DeviceAddActivity.class);
            intent.putExtra("deviceType", DEVICE_TYPE_SOUND_BOX);
            startActivity(intent);
        } else if (id == R.id.btnAirCleaner) {
            Intent intent = new Intent(this, DeviceAddActivity.class);
            intent.putExtra("deviceType", DEVICE_TYPE_AIR_CLEANER);
            startActivity(intent);
        }
    }
}
