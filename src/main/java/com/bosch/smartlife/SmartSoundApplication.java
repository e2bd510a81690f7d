/*
 * Application subclass that records itself as a static instance, then at startup sets up image
 * loading, the Matrix platform, a crash handler and the push service, and can send the user back
 * to login while closing the activities it tracks.
 */
package com.bosch.smartlife;

import galbetia.matrix.privatization.app.Matrix;
import galbetia.matrix.service.Configuration;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.bosch.smartlife.activity.LoginActivity;
import com.bosch.smartlife.tools.PushService;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局Application
 */

public class SmartSoundApplication extends Application {
    /**
     * Null until onCreate runs; CurrentUser and Setting read preferences through it.
     */
    private static SmartSoundApplication instance;

    /**
     * 获取Application实例(单例模式)
     *
     * @return 单例Application
     */
    public static SmartSoundApplication getInstance() {
        return instance;
    }

    public int debugPassword = 10000;

    /**
     * Passes Setting's router, gateway and domain values to Matrix.init; redirect and region come
     * back null.
     */
    private Configuration privateConfiguration = new Configuration() {
        @Override
        public String getRouterAddress() {
            return Setting.ROUTER_ADDRESS;
        }

        @Override
        public String getRedirectAddress() {
            return null;
        }

        @Override
        public String getRegionDes() {
            return null;
        }

        @Override
        public String getDomainName() {
            return Setting.MAJOR_DOMAIN;
        }

        @Override
        public long getDomainId() {
            return Setting.MAJOR_DOMAIN_ID;
        }

        @Override
        public String getGatewayAddress() {
            return Setting.GATEWAY_ADDRESS;
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the init calls so anything calling getInstance during them gets this object.
        instance = this;
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setDownsampleEnabled(true).build());
        Matrix.init(this, privateConfiguration);
        ExceptionHandler.getInstance().setCustomCrashHandler(this);


        PushService.initService(this);
    }


    /**
     * relogin finishes only the activities held in this list.
     */
    public List<Activity> activityList = new ArrayList<>();

    public void relogin(Context current) {
        Intent login = new Intent(this, LoginActivity.class);
        // The login screen is started from the caller's context before the tracked activities are
        // finished.
        current.startActivity(login);
        for (Activity act : activityList) {
            act.finish();
        }
    }

}
