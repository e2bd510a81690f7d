package com.bosch.smartlife.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bosch.smartlife.AppRunner;
import com.bosch.smartlife.CurrentUser;
import com.bosch.smartlife.R;
import com.bosch.smartlife.fragment.HomeFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import standin.Speaker;

import static com.bosch.smartlife.Ui.back;
import static com.bosch.smartlife.Ui.until;
import static com.bosch.smartlife.Ui.next;
import static com.bosch.smartlife.Ui.server;
import static com.bosch.smartlife.Ui.signedIn;
import static com.bosch.smartlife.Ui.string;
import static com.bosch.smartlife.Ui.toast;
import static com.bosch.smartlife.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class SpeakerJobsTest {
    private MainActivity main;

    /**
     * These two are the only server.speakers fields the tests set directly. Clearing both keeps
     * one test's Wi-Fi password or nearby speaker out of the next test.
     */
    @After
    public void speakersAsBefore() {
        server.speakers.wifiPassword = null;
        server.speakers.nearby = null;
    }

    @Test
    public void addSpeakerChecksWifiEndsOnFailureWhenItNeverComesOnlineThenRetriesRenamesAndListsIt() throws Exception {
        main = signedIn();
        waitFor(() -> main.findViewById(R.id.txtNoData).getVisibility() == View.VISIBLE);
        // Location is granted before the first add, so that add reaches the no-Wi-Fi dialog
        // checked below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        add();
        assertEquals(string(R.string.no_wifi_connect), text(ShadowDialog.getLatestDialog(), R.id.txtMessage));
        // The network is a connected Wi-Fi network, but no SSID is set, so the add screen finishes
        // at once with the open-Wi-Fi toast.
        wifi(null);
        assertTrue(add().isFinishing());
        assertEquals(string(R.string.msg_open_wifi), toast());

        wifi("Home 5G");
        // With a password required, the "wrong" attempt leaves the speaker offline. That run ends
        // on the failed screen, and the retry with "right" gets through.
        server.speakers.wifiPassword = "right";
        DeviceAddActivity add = add();
        assertEquals("Home 5G", text(add, R.id.txtSSID));
        type(add, R.id.txtWifiPassword, "wrong");
        provision(add, false);
        DeviceAddFailedActivity failed = next(DeviceAddFailedActivity.class);
        // Retry opens a fresh add screen. It is picked up with next once the failed screen has
        // handed back to Home.
        tap(failed, R.id.btnRetry);
        back(main, failed);

        add = next(DeviceAddActivity.class);
        type(add, R.id.txtWifiPassword, "right");
        provision(add, true);
        DeviceAddSuccessActivity success = next(DeviceAddSuccessActivity.class);
        type(success, R.id.txtDeviceName, "Kitchen");
        tap(success, R.id.btnBindDevice);
        back(main, success);
        item("Kitchen");
        // waitFor gives the server time to record the bind before the new active speaker is looked
        // up.
        Speaker speaker = waitFor(() -> server.speakers.byUuid(CurrentUser.getCurrentUUID()));
        assertEquals("Home 5G", speaker.ssid);
        assertEquals(CurrentUser.getUserID(), speaker.ownerId);
    }

    @Test
    public void speakerBoundToAnotherUserEndsTheAddAsAlreadyBound() throws Exception {
        main = signedIn();
        wifi("Home");
        // The owner id differs from the signed-in user, so the nearby speaker counts as bound to
        // someone else.
        server.speakers.nearby = server.speakers.add(CurrentUser.getUserID() + 1000);
        tap(add(), R.id.btnNext);
        tap(next(DeviceAddStep2Activity.class), R.id.btnNext);
        DeviceAddStep3Activity step3 = next(DeviceAddStep3Activity.class);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.divice_match_already_bind), shadowOf(dialog).getMessage());
        // Confirming the already-bound dialog is what finishes step 3.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(step3::isFinishing);
    }

    @Test
    public void homeListShowsOnlineNightModeAndBluetoothAndSetsTheActiveSpeaker() throws Exception {
        // The first speaker added is the one Home makes active after the refresh.
        Speaker[] s = speakers(3);
        s[0].nightMode = true;
        s[0].bluetooth = true;
        s[2].online = false;
        refresh();
        waitFor(() -> string(R.string.is_open).equals(text(item(s[0].name), R.id.txtNightMode)) && s[0].uuid.equals(CurrentUser.getCurrentUUID()));
        assertEquals(string(R.string.connect), text(item(s[0].name), R.id.txtBluetooth));
        assertEquals(string(R.string.connect), text(item(s[1].name), R.id.txtWifi));
        assertEquals(string(R.string.not_open), text(item(s[1].name), R.id.txtNightMode));
        assertEquals(string(R.string.disconnect), text(item(s[1].name), R.id.txtBluetooth));
        waitFor(() -> string(R.string.disconnect).equals(text(item(s[2].name), R.id.txtWifi)));

        // Activating an offline speaker leaves the active one as it was. An online speaker takes
        // over.
        item(s[2].name).findViewById(R.id.btnActive).performClick();
        assertEquals(s[0].uuid, CurrentUser.getCurrentUUID());
        item(s[1].name).findViewById(R.id.btnActive).performClick();
        assertEquals(s[1].uuid, CurrentUser.getCurrentUUID());
    }

    @Test
    public void deviceDetailSetsVolumeMuteBluetoothAndNameOpensMessagesAndUnbinds() throws Exception {
        Speaker speaker = speakers(1)[0];
        refresh();
        DeviceDetailActivity detail = detail(speaker);
        // A new speaker reports 80% battery.
        assertEquals("80%", text(detail, R.id.txtBatteryCapacity));
        ((SeekBar) detail.findViewById(R.id.sbVolume)).setProgress(30);
        // Mute turns the mic off. The Bluetooth tap is sent only once its confirm dialog is
        // confirmed.
        tap(detail, R.id.flMute);
        tap(detail, R.id.flBluetooth);
        tap(ShadowDialog.getLatestDialog(), R.id.btnConfirm);
        // The speaker's fields are checked first, so the controls checked after the refresh show
        // the server's state, not just the taps.
        until(() -> speaker.volume == 30 && !speaker.mic && speaker.bluetooth);
        detail.onRefresh();
        waitFor(() -> string(R.string.connect).equals(text(detail, R.id.txtBlueToothState)));
        assertTrue(((CheckBox) detail.findViewById(R.id.cbBlueTooth)).isChecked());
        assertFalse(((CheckBox) detail.findViewById(R.id.cbMute)).isChecked());
        assertEquals(30, ((SeekBar) detail.findViewById(R.id.sbVolume)).getProgress());

        tap(detail, R.id.btnChangeName);
        Dialog rename = ShadowDialog.getLatestDialog();
        // A blank name is refused with a toast, and the dialog stays open for the second try.
        type(rename, R.id.txtDeviceName, " ");
        tap(rename, R.id.btnRenameConfirm);
        assertEquals(string(R.string.val_device_name), toast());
        type(rename, R.id.txtDeviceName, "Bedroom");
        tap(rename, R.id.btnRenameConfirm);
        waitFor(() -> "Bedroom".equals(text(detail, R.id.txtDeviceName)));
        assertEquals("Bedroom", speaker.name);

        tap(detail, R.id.btnMessage);
        next(MessageActivity.class);

        tap(detail, R.id.btnUnbind);
        tap(ShadowDialog.getLatestDialog(), R.id.btnConfirm);
        // back hands the detail screen's result to Home, which then shows the empty list.
        back(main, detail);
        assertEquals(string(R.string.unbind_success), toast());
        // Unbinding sets the owner to 0.
        assertEquals(0, speaker.ownerId);
        waitFor(() -> main.findViewById(R.id.txtNoData).getVisibility() == View.VISIBLE);
    }

    @Test
    public void rematchPutsTheSpeakerInPairingModeAndRunsTheAddAgain() throws Exception {
        Speaker speaker = speakers(1)[0];
        refresh();
        DeviceDetailActivity detail = detail(speaker);
        // Wi-Fi is changed before the rematch, so the speaker ends up on the new SSID.
        wifi("Office");
        tap(detail, R.id.flNetReset);
        tap(ShadowDialog.getLatestDialog(), R.id.btnRematchConfirm);
        // The rematch makes this speaker the nearby one and takes it offline. Home then opens the
        // add flow for it.
        waitFor(() -> server.speakers.nearby == speaker);
        assertFalse(speaker.online);
        back(main, detail);
        DeviceAddActivity add = next(DeviceAddActivity.class);
        type(add, R.id.txtWifiPassword, "secret");
        provision(add, true);
        next(DeviceAddSuccessActivity.class);
        // Provisioning brings the same speaker object back online, on the Wi-Fi set above.
        assertTrue(speaker.online);
        assertEquals("Office", speaker.ssid);
    }

    @Test
    public void nightModeSwitchAndPickedTimesReachTheSpeakerAndTimesKeptWhileOffComeBack() throws Exception {
        Speaker speaker = speakers(1)[0];
        refresh();
        DeviceDetailActivity detail = detail(speaker);
        tap(detail, R.id.flNightMode);
        NightModeActivity night = next(NightModeActivity.class);
        // A new speaker starts with 22:00 as its night start.
        waitFor(() -> "22:00".equals(text(night, R.id.txtStartTime)));
        tap(night, R.id.flNightMode);
        waitFor(() -> speaker.nightMode);
        pick(night, R.id.llStartTime, 23, 30);
        waitFor(() -> "23:30".equals(speaker.nightStart)); // a moment later, as a person picks the other
        pick(night, R.id.llEndTime, 7, 15);
        waitFor(() -> "23:30".equals(speaker.nightStart) && "07:15".equals(speaker.nightEnd));
        settle(); // the answers to both time changes are back before the switch goes off
        tap(night, R.id.flNightMode);
        waitFor(() -> !((CheckBox) night.findViewById(R.id.cbNightMode)).isChecked());
        assertFalse(speaker.nightMode);

        // Reopening shows the times set while night mode was on, even though the switch is now
        // off.
        tap(detail, R.id.flNightMode);
        NightModeActivity again = next(NightModeActivity.class);
        waitFor(() -> "23:30".equals(text(again, R.id.txtStartTime)));
        assertEquals("07:15", text(again, R.id.txtEndTime));
        assertFalse(((CheckBox) again.findViewById(R.id.cbNightMode)).isChecked());
    }

    @Test
    public void deviceAboutShowsVersionAndMacsConfirmsTheOfferedUpgradeAndWithNoneOpensUpgrade() throws Exception {
        Speaker speaker = speakers(1)[0];
        refresh();
        tap(detail(speaker), R.id.flDeviceInfo);
        DeviceAboutActivity about = next(DeviceAboutActivity.class);
        assertEquals("1.0.0", text(about, R.id.txtDeviceVersion));
        assertEquals(speaker.physicalId, text(about, R.id.txtDeviceCode));
        assertEquals(speaker.wifiMac, text(about, R.id.txtWifiMac));
        assertEquals(speaker.btMac, text(about, R.id.txtBluetoothMac));
        tap(about, R.id.btnCheckUpdate);
        // The offer is the support-library AlertDialog, so it is fetched through ShadowDialog and
        // cast.
        android.support.v7.app.AlertDialog offer = waitFor(() -> (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "1.1.0".equals(speaker.firmware));
        // With 1.1.0 installed, no offer comes back, and the check opens the upgrade screen
        // instead.
        tap(about, R.id.btnCheckUpdate);
        next(UpgradeActivity.class);
    }

    /** Taps the add button of Home: the Wi-Fi screen. */
    private DeviceAddActivity add() throws Exception {
        tap(main, R.id.imgAddSoundBox);
        return next(DeviceAddActivity.class);
    }

    /** The phone on Wi-Fi of that name (null: not known), the app allowed the location that Android asks for it. */
    private static void wifi(String ssid) {
        Context app = RuntimeEnvironment.getApplication();
        // Android returns the SSID only with location permission, so every call grants it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The network is marked as connected Wi-Fi even when ssid is null. The null case therefore
        // lacks only the name, not the connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        WifiManager manager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        // With null, the SSID stays as the WifiInfo already has it.
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
        }
        // Setting the info back makes the manager return the changed SSID.
        shadowOf(manager).setConnectionInfo(info);
    }

    /** Steps 2 and 3 after the Wi-Fi screen, their results handed back up to Home; a speaker not online times out. */
    private void provision(DeviceAddActivity add, boolean online) throws Exception {
        tap(add, R.id.btnNext);
        DeviceAddStep2Activity step2 = next(DeviceAddStep2Activity.class);
        tap(step2, R.id.btnNext);
        DeviceAddStep3Activity step3 = next(DeviceAddStep3Activity.class);
        if (!online) { // once the auth code is back, the 75 s wait for the speaker runs
            waitFor(() -> step3.findViewById(R.id.imgStep1).getVisibility() == View.VISIBLE);
            // 76 s is one second past the 75 s wait, so the timeout has fired by the time the idle
            // ends.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(76));
        }
        // The screens are unwound from step 3 down, each result passed to the screen below, as
        // finishing them would.
        back(step2, step3);
        back(add, step2);
        back(main, add);
    }

    /** Signs in and gives the user n new speakers. */
    private Speaker[] speakers(int n) throws Exception {
        main = signedIn();
        // The empty list must show first, so the speakers added next appear only through the
        // refresh.
        waitFor(() -> main.findViewById(R.id.txtNoData).getVisibility() == View.VISIBLE);
        Speaker[] s = new Speaker[n];
        for (int i = 0; i < n; i++) {
            s[i] = server.speakers.add(CurrentUser.getUserID());
        }
        return s;
    }

    /** Pulls the Home list down. */
    private void refresh() {
        ((HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_main)).onRefresh();
    }

    /** The detail screen of the speaker opened from its Home row, once it shows the speaker's state. */
    private DeviceDetailActivity detail(Speaker speaker) throws Exception {
        item(speaker.name).performClick();
        DeviceDetailActivity detail = next(DeviceDetailActivity.class);
        waitFor(() -> speaker.ssid.equals(text(detail, R.id.txtWifiName)) && speaker.firmware.equals(text(detail, R.id.txtFirmwareState))
                && ((SeekBar) detail.findViewById(R.id.sbVolume)).getProgress() == speaker.volume);
        return detail;
    }

    /** The Home row of the speaker of that name, once shown. */
    private View item(String name) throws Exception {
        RecyclerView list = main.findViewById(R.id.recyclerView);
        return waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                // Rows are matched by their name text. Only rows laid out as children are
                // searched.
                if (name.equals(text(list.getChildAt(i), R.id.txtDeviceName))) {
                    return list.getChildAt(i);
                }
            }
            return null;
        });
    }

    /** Sets the time picker that tapping row opens and confirms it. */
    private static void pick(Activity activity, int row, int hour, int minute) {
        tap(activity, row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view holds the hour picker first and the minute picker second.
        ViewGroup pickers = (ViewGroup) shadowOf(dialog).getView();
        ((NumberPicker) pickers.getChildAt(0)).setValue(hour);
        ((NumberPicker) pickers.getChildAt(1)).setValue(minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Lets answers already on their way arrive: half a second of real time with the main looper running. */
    private static void settle() throws Exception {
        // This uses the real clock, not looper time, because waitFor keeps the main looper running
        // while it polls.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The view of that id in an activity, dialog or row. */
    private static View find(Object in, int id) {
        // Dialog and View share no type with findViewById, so each kind is cast on its own.
        return in instanceof Activity ? ((Activity) in).findViewById(id) : in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
    }

    private static String text(Object in, int id) {
        return ((TextView) find(in, id)).getText().toString();
    }

    private static void type(Object in, int id, String text) {
        ((TextView) find(in, id)).setText(text);
    }

    private static void tap(Object in, int id) {
        find(in, id).performClick();
    }
}
