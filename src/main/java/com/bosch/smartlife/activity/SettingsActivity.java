/*
 * Settings menu in which feedback, instructions, about and FAQ each open their own screen, while
 * logout asks for confirmation first. Every click is routed through one onClick switch on the view
 * ID. Only the confirmed logout changes state: it clears the push alias, the account session and
 * the current user, then returns a result to the caller.
 */
package com.bosch.smartlife.activity;

import galbetia.matrix.privatization.app.Matrix;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bosch.smartlife.CurrentUser;
import com.bosch.smartlife.R;
import com.bosch.smartlife.control.ConfirmDialog;
import com.bosch.smartlife.tools.PushService;

public class SettingsActivity extends ImmersiveActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        findViewById(R.id.btnLogout).setOnClickListener(this);
        findViewById(R.id.flFeedback).setOnClickListener(this);
        findViewById(R.id.flInstructions).setOnClickListener(this);
        findViewById(R.id.flAbout).setOnClickListener(this);
        findViewById(R.id.flFAQ).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLogout:
                logout();
                break;
            case R.id.flFeedback:
                feedback();
                break;
            case R.id.flInstructions:
                Intent intent = new Intent(this, InstructionsActivity.class);
                startActivity(intent);
                break;
            case R.id.flAbout:
                Intent aboutIntent = new Intent(this, AboutSmartSoundActivity.class);
                startActivity(aboutIntent);
                break;
            case R.id.flFAQ:
                Intent faqIntent = new Intent(this, FAQActivity.class);
                startActivity(faqIntent);
                break;
            default:
                break;
        }
    }

    private void feedback() {
        Intent intent = new Intent(this, FeedbackActivity.class);
        startActivity(intent);
    }

    /**
     * Nothing happens unless the dialog is confirmed. The push alias is removed first, using the
     * user ID read before CurrentUser.logout runs. Then the account manager and the current user
     * are logged out, the caller receives RESULT_OK with an empty intent, and the screen closes.
     */
    private void logout() {
        final SettingsActivity activity = this;
        ConfirmDialog.create(this, R.string.logout_confirm_tips).onConfirm(() -> {
            PushService.removeAlias(Long.toString(CurrentUser.getUserID()));
            Matrix.accountManager().logout();
            CurrentUser.logout();
            activity.setResult(RESULT_OK, new Intent());
            activity.finish();
        }).show();
    }
}
