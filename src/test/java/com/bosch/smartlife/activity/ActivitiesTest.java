package com.bosch.smartlife.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.bosch.smartlife.AppRunner;
import com.bosch.smartlife.CurrentUser;
import com.bosch.smartlife.R;
import com.bosch.smartlife.data.MusicResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.Speaker;

import static com.bosch.smartlife.Ui.open;
import static com.bosch.smartlife.Ui.server;
import static com.bosch.smartlife.Ui.signedIn;
import static com.bosch.smartlife.Ui.string;
import static com.bosch.smartlife.Ui.text;
import static com.bosch.smartlife.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class ActivitiesTest {
    /** Every activity of the app's manifest opens with the extras it reads, finding its views and resources. */
    @Test
    public void everyDeclaredActivityOpens() throws Exception {
        MusicResult song = new MusicResult();
        // The "content" extra is a parsed MusicResult, so screens that read a song get one with a
        // name and ids.
        song.fromJSON(new JSONObject("{\"music_name\":\"歌\",\"xiami_ids\":\"1\"}"));
        ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo("com.bosch.smartlife", PackageManager.GET_ACTIVITIES).activities;
        // Pins the manifest: any added or dropped activity fails here first, so the two skips
        // below get checked again.
        assertEquals(47, activities.length); // the app's 44, Album's picker and camera, Durban's crop
        for (ActivityInfo info : activities) {
            if (!info.name.startsWith("com.bosch.smartlife.")) {
                continue; // the libraries' screens open from the app's jobs, with what the libraries hand them
            }
            if (info.name.endsWith(".DeviceManagerActivity")) {
                continue; // below: it fails on an unknown speaker's error answers (slips left alone)
            }
            Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);
            // One intent serves every screen, so each key is put in each spelling a screen reads,
            // such as both "physicalId" and "physicalID".
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls)
                    .putExtra("physicalId", "SB0000W00001").putExtra("physicalID", "SB0000W00001")
                    .putExtra("deviceID", "SB0000W00001").putExtra("subDomain", "46").putExtra("name", "音箱")
                    .putExtra("deviceName", "音箱").putExtra("ssid", "home").putExtra("password", "12345678")
                    .putExtra("skillID", 1).putExtra("content", song);
            try {
                open(cls, intent);
            } catch (Throwable e) {
                // Wrapped with the class name so a failure names the screen that broke.
                throw new AssertionError(info.name, e);
            }
        }
        // Starts made by the screens in the loop are dropped so they do not reach the checks
        // below.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // what those screens started
        signedIn();
        Speaker speaker = server.speakers.add(CurrentUser.getUserID());
        DeviceManagerActivity manager = open(DeviceManagerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                DeviceManagerActivity.class).putExtra("deviceID", speaker.physicalId).putExtra("subDomain", "46"));
        // The Wi-Fi state arrives from the speaker after the screen opens, so it is waited for,
        // not read at once.
        waitFor(() -> string(R.string.WIFI_STATE_STRONG).equals(text(manager, R.id.txtWifiState)));
        assertEquals("Home", text(manager, R.id.txtWifiName));
    }
}
