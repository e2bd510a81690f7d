package com.bosch.smartlife.activity;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.SeekBar;

import com.bosch.smartlife.AppRunner;
import com.bosch.smartlife.CurrentUser;
import com.bosch.smartlife.R;
import com.bosch.smartlife.Ui;

import galbetia.matrix.local.LocalUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.Speaker;
import standin.SpeakerLan;

import static com.bosch.smartlife.Ui.menu;
import static com.bosch.smartlife.Ui.mine;
import static com.bosch.smartlife.Ui.idle;
import static com.bosch.smartlife.Ui.next;
import static com.bosch.smartlife.Ui.server;
import static com.bosch.smartlife.Ui.signedIn;
import static com.bosch.smartlife.Ui.tap;
import static com.bosch.smartlife.Ui.type;
import static com.bosch.smartlife.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class DebugConsoleTest {
    /** The speaker's address on the "local network": this machine, since loopback has no broadcast. */
    private static final String LAN = "127.0.0.1";

    @Test
    public void bindsATypedSpeakerIdAndName() throws Exception {
        DebugActivity debug = console();
        // Owner 0 means the speaker is unbound, so binding it can succeed.
        Speaker speaker = server.speakers.add(0);
        type(debug, R.id.txtDeviceID, speaker.physicalId);
        type(debug, R.id.txtDeviceName, "Desk");
        assertEquals("name:Desk\ndevice:" + speaker.physicalId + "\nSubDomainName:46\nStatus:true", answer(debug, R.id.btnTest));
        // Binding makes the signed-in user the owner.
        assertEquals(CurrentUser.getUserID(), speaker.ownerId);
        // A speaker owned by another user (this id + 1) is refused with the server's error text.
        type(debug, R.id.txtDeviceID, server.speakers.add(CurrentUser.getUserID() + 1).physicalId);
        assertEquals("error:设备不存在或已被绑定", answer(debug, R.id.btnTest));
    }

    @Test
    public void findsTheSpeakerOnTheLocalNetworkAndSaysWhenNoneAnswers() throws Exception {
        DebugActivity debug = console();
        // Nothing is listening yet, so the search answers with the none-found text.
        assertEquals("未发现任何设备", answer(debug, R.id.btnTest2));
        Speaker speaker = server.speakers.add(0);
        // The listener is closed at the end of the block so later searches find nothing.
        try (SpeakerLan lan = new SpeakerLan(speaker, LAN)) {
            assertEquals("IP:" + LAN + "\nDevice:" + speaker.physicalId + "\n\n", answer(debug, R.id.btnTest2));
        }
    }

    @Test
    public void rawCommandsReachTheSpeakerAndShowItsAnswers() throws Exception {
        DebugActivity debug = console();
        Speaker speaker = server.speakers.add(CurrentUser.getUserID());
        type(debug, R.id.txtDeviceID, speaker.physicalId);
        assertEquals("{\"Cmd\":\"PlayControl\",\"Result\":\"success\"}", answer(debug, R.id.btnPlay));
        assertTrue(speaker.playing);
        answer(debug, R.id.btnPause);
        answer(debug, R.id.btnMicOff);
        answer(debug, R.id.btnBluetoothOn);
        // One assertion for three states: not playing, mic off and Bluetooth on.
        assertFalse(speaker.playing || speaker.mic || !speaker.bluetooth);
        assertEquals("{\"Cmd\":\"BtStatus\",\"Result\":\"connect\"}", answer(debug, R.id.btnBluetoothStatus));
        answer(debug, R.id.btnMicOn);
        answer(debug, R.id.btnBluetoothOff);
        assertTrue(speaker.mic && !speaker.bluetooth);
        // Reset before the slider moves so the toast waited for is the volume answer and not the
        // last button's.
        ShadowToast.reset();
        ((SeekBar) debug.findViewById(R.id.skrVolume)).setProgress(30);
        // Gives the slider's change time to be sent before the answer is awaited.
        idle(250);
        assertEquals("{\"Cmd\":\"VolControl\",\"Result\":\"success\"}", waitFor(Ui::toast));
        assertEquals(30, speaker.volume);
        int[] queries = {R.id.btnWifiState, R.id.btnPlayInfo, R.id.btnChargingStatus, R.id.btnBatteryCapacity,
                R.id.btnFirmwareVersion, R.id.btnSelfCheckStatus, R.id.btnDeviceInfo};
        // Matched with contains because the full replies carry other fields. The device-info reply
        // holds the volume of 30 set above, so this loop has to run after the slider step.
        String[] answers = {"\"ssid\":\"Home\"", "\"PlayStat\":0", "notcharing", "\"Result\":4", "1.0.0", "success", "\"VolControl\":\"30\""};
        for (int i = 0; i < queries.length; i++) {
            String answer = answer(debug, queries[i]);
            assertTrue(answer, answer.contains(answers[i]));
        }
    }

    @Test
    public void otaCheckShowsTheSpeakersOtaStateAndLogsTheBoundDevices() throws Exception {
        DebugActivity debug = console();
        Speaker speaker = server.speakers.add(CurrentUser.getUserID());
        type(debug, R.id.txtDeviceID, speaker.physicalId);
        assertEquals("{\"Cmd\":\"OtaStat\",\"Result\":\"success\"}", answer(debug, R.id.btnOTA));
        tap(debug, R.id.btnOTASDK);
        // The OTA SDK button shows no toast; its only trace is this applog line.
        waitFor(() -> ShadowLog.getLogsForTag("applog").stream().anyMatch(l -> l.msg.equals("listDevices PID: " + speaker.physicalId)));
    }

    @Test
    public void commandsFallBackToTheLocalNetworkOnceTheSpeakerIsFound() throws Exception {
        // Wi-Fi is marked connected before the console opens.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        DebugActivity debug = console();
        Speaker speaker = server.speakers.add(CurrentUser.getUserID());
        speaker.online = false; // the cloud cannot reach it
        type(debug, R.id.txtDeviceID, speaker.physicalId);
        // The speaker is offline and not yet found on the local network, so the command fails with
        // 1999.
        assertEquals("error code: 1999 msg: Local device not found", answer(debug, R.id.btnPlay));
        try (SpeakerLan lan = new SpeakerLan(speaker, LAN)) {
            // The search finds the speaker; only after it does the same play command reach it over
            // the local network.
            answer(debug, R.id.btnTest2);
            assertEquals("{\"Cmd\":\"PlayControl\",\"Result\":\"success\"}", answer(debug, R.id.btnPlay));
            assertTrue(speaker.playing);
        }
    }

    /** The debug console, from the Mine tab's debug item (type 8), with the broadcast target set to the speaker's address. */
    private static DebugActivity console() throws Exception {
        // A static field, set again before every console so each test aims broadcasts at the
        // loopback speaker.
        LocalUtils.broadcastAddress = LAN;
        // Opening the Mine tab signs in as well.
        menu(mine(signedIn()), 8);
        return next(DebugActivity.class);
    }

    /** Taps a button and returns the toast that shows the answer. */
    private static String answer(Activity activity, int id) throws Exception {
        // Cleared so a toast from an earlier tap is not returned.
        ShadowToast.reset();
        tap(activity, id);
        return waitFor(Ui::toast);
    }
}
