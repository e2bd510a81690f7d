/*
 * About screen that shows the installed app version from SystemTools.getLocalVersionName and turns
 * four rows into links. onCreate makes the activity itself the click listener of each row, and
 * onClick maps the clicked view id to the page to open.
 */
package com.bosch.smartlife.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bosch.smartlife.R;
import com.bosch.smartlife.tools.SystemTools;

public class AboutSmartSoundActivity extends ImmersiveActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_smart_sound);
        findViewById(R.id.flFAQ).setOnClickListener(this);
        findViewById(R.id.flServiceLicence).setOnClickListener(this);
        findViewById(R.id.flPrivacyPolicy).setOnClickListener(this);
        findViewById(R.id.flComplainGuid).setOnClickListener(this);

        TextView txtVersion=(TextView)findViewById(R.id.txtVersion);
        txtVersion.setText(SystemTools.getLocalVersionName(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.flFAQ:
                startActivity(new Intent(this,FAQActivity.class));
                break;
            case R.id.flServiceLicence:
                startActivity(new Intent(this,ServiceLicenceActivity.class));
                break;
            case R.id.flPrivacyPolicy:
                startActivity(new Intent(this,PrivacyPolicyActivity.class));
                break;
            case R.id.flComplainGuid:
                startActivity(new Intent(this,ComplainGuidActivity.class));
                break;
        }
    }
}
