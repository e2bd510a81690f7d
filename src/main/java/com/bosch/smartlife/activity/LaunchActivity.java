/*
 * Splash screen that waits two seconds and then either shows a four-page introduction or routes
 * the user onward. On first launch it shows the introduction pages and records that the app has
 * launched. Otherwise it sends a logged-in user to the main screen, after registering a push
 * alias, and anyone else to login.
 */
package com.bosch.smartlife.activity;

import galbetia.matrix.privatization.app.Matrix;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;

import com.bosch.smartlife.CurrentUser;
import com.bosch.smartlife.R;
import com.bosch.smartlife.Setting;
import com.bosch.smartlife.adapter.LaunchAdapter;
import com.bosch.smartlife.tools.PushService;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.circlenavigator.CircleNavigator;

public class LaunchActivity extends ImmersiveActivity
{
  private ViewPager mViewPager;
  /**
   * Runs once, two seconds after creation; it chooses between the introduction pages and the login
   * check.
   */
  private Handler mHandler = new Handler(message -> {
    if (Setting.isFirstLaunch()) {
      initBanner();
    } else {
      checkLogin();
    }
    return false;
  });

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    mHandler.sendEmptyMessageDelayed(0, 2000);
  }

  @Override
  protected void onDestroy()
  {
    // Cancels the delayed message so nothing runs after the screen is gone.
    mHandler.removeMessages(0);
    super.onDestroy();
  }

  private void initBanner()
  {
    setContentView(R.layout.activity_launch);
    mViewPager = findViewById(R.id.viewPager);
    LaunchAdapter adapter = new LaunchAdapter(getSupportFragmentManager());
    mViewPager.setAdapter(adapter);
    initMagicIndicator();
    // Marks the first launch as done, so later starts go straight to checkLogin.
    Setting.setLaunch();
  }

  private void initMagicIndicator()
  {
    MagicIndicator magicIndicator = findViewById(R.id.indicator);
    CircleNavigator commonNavigator = new CircleNavigator(this);
    // Four indicator dots, one for each introduction page.
    commonNavigator.setCircleCount(4);
    commonNavigator.setCircleColor(Color.WHITE);
    magicIndicator.setNavigator(commonNavigator);
    ViewPagerHelper.bind(magicIndicator, mViewPager);
  }

  /**
   * The push alias is the user id as a decimal string, the same alias LoginActivity registers
   * after login. The splash screen finishes in both branches, so Back does not return to it.
   */
  public void checkLogin()
  {
    Intent intent;
    if (Matrix.accountManager().isLogin()) {
      PushService.addAlias(Long.toString(CurrentUser.getUserID()));
      intent = new Intent(this, MainActivity.class);
    } else {
      intent = new Intent(this, LoginActivity.class);
    }

    startActivity(intent);
    finish();
  }
}
