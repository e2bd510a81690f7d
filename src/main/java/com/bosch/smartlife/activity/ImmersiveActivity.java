/*
 * Base screen for the app's activities: from API 23 onward it draws the content under a
 * transparent status bar with dark icons and hides the action bar. Each instance is added to the
 * application's activity list on creation and removed on destruction.
 */
package com.bosch.smartlife.activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.bosch.smartlife.SmartSoundApplication;

public class ImmersiveActivity extends WebInterfaceActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      getWindow().setStatusBarColor(Color.TRANSPARENT);
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
        actionBar.hide();
      }
    }
    // Registration is paired with the removal in onDestroy, so the shared list holds only live
    // activities.
    SmartSoundApplication application = (SmartSoundApplication) getApplicationContext();
    application.activityList.add(this);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    SmartSoundApplication application = (SmartSoundApplication) getApplicationContext();
    application.activityList.remove(this);
  }
}
