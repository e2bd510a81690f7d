package com.bosch.smartlife.activity;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch.smartlife.AppRunner;
import com.bosch.smartlife.CurrentUser;
import com.bosch.smartlife.R;
import com.bosch.smartlife.SmartSoundApplication;
import com.bosch.smartlife.adapter.UserDeviceListAdapter;
import com.bosch.smartlife.control.ThumbnailImageView;
import com.bosch.smartlife.data.MineMenuItem;
import com.bosch.smartlife.data.DeviceEX;
import com.bosch.smartlife.fragment.HomeFragment;
import com.bosch.smartlife.fragment.MineFragment;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import standin.Records;
import standin.Speaker;

import static com.bosch.smartlife.Ui.row;
import static com.bosch.smartlife.Ui.menu;
import static com.bosch.smartlife.Ui.mine;
import static com.bosch.smartlife.Ui.confirm;
import static com.bosch.smartlife.Ui.fragment;
import static com.bosch.smartlife.Ui.tab;
import static com.bosch.smartlife.Ui.idle;
import static com.bosch.smartlife.Ui.next;
import static com.bosch.smartlife.Ui.open;
import static com.bosch.smartlife.Ui.photo;
import static com.bosch.smartlife.Ui.pick;
import static com.bosch.smartlife.Ui.server;
import static com.bosch.smartlife.Ui.string;
import static com.bosch.smartlife.Ui.signedIn;
import static com.bosch.smartlife.Ui.tap;
import static com.bosch.smartlife.Ui.text;
import static com.bosch.smartlife.Ui.toast;
import static com.bosch.smartlife.Ui.type;
import static com.bosch.smartlife.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class MineJobsTest {
    @Before
    public void newProcess() {
        CurrentUser.logout(); // the bind states an earlier test's user left in this JVM
    }

    @Test
    public void settingsShowTheVersionAndLoadEachPage() throws Exception {
        tap(mine(signedIn()).getActivity(), R.id.imgSetting);
        SettingsActivity settings = next(SettingsActivity.class);
        tap(settings, R.id.flAbout);
        AboutSmartSoundActivity about = next(AboutSmartSoundActivity.class);
        assertEquals("1.1.4", text(about, R.id.txtVersion));
        // Each row must open its own screen with this exact address in the web view.
        assertPage(about, R.id.flFAQ, FAQActivity.class, "https://help.example/docs/faq.html");
        assertPage(about, R.id.flServiceLicence, ServiceLicenceActivity.class, "https://portal.vendor.example/docs/agreement.html");
        assertPage(about, R.id.flPrivacyPolicy, PrivacyPolicyActivity.class, "https://portal.homeapp.example/ento/docs/privacy-policy.html");
        assertPage(about, R.id.flComplainGuid, ComplainGuidActivity.class, "https://portal.speaker-app.example/ento/docs/complaint.html");
        assertPage(settings, R.id.flInstructions, InstructionsActivity.class, "https://portal.vendor.example/ento/docs/instructions.html");
        // The FAQ is reached from Settings as well as About and must load the same address.
        assertPage(settings, R.id.flFAQ, FAQActivity.class, "https://help.example/docs/faq.html");

        // Built on its own so the test can destroy it and check the app's activity list lets it
        // go.
        ActivityController<AboutSmartSoundActivity> left = Robolectric.buildActivity(AboutSmartSoundActivity.class).setup();
        left.pause().stop().destroy(); // the user went back from it
        assertFalse(SmartSoundApplication.getInstance().activityList.contains(left.get()));
    }

    @Test
    public void feedbackSendsTypeAndTextShowsPickedPhotosAndRefusesEmptyText() throws Exception {
        tap(mine(signedIn()).getActivity(), R.id.imgSetting);
        tap(next(SettingsActivity.class), R.id.flFeedback);
        FeedbackActivity feedback = next(FeedbackActivity.class);
        tap(feedback, R.id.btnFeedback);
        // Empty text is refused before anything is sent, with the content prompt as a toast.
        assertEquals(string(R.string.val_feedback_content), toast());

        LinearLayout photos = feedback.findViewById(R.id.llPhotoList);
        for (String name : new String[] {"a.jpg", "b.jpg"}) {
            tap(feedback, R.id.imgCamera);
            pick(photo(name)); // in Album's screen, from the phone's gallery (a MediaStore row for that file)
        }
        // Two thumbnails plus one more child.
        assertEquals(3, photos.getChildCount());
        assertNotNull(((ThumbnailImageView) photos.getChildAt(1)).getDrawable());
        // Child 0 is a.jpg; tapping it asks to delete it, and confirming leaves b.jpg as the only
        // photo.
        photos.getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> photos.getChildCount() == 2);

        tap(feedback, R.id.rbUser);
        type(feedback, R.id.txtContent, "音箱连不上网");
        // Counted first so exactly one new upload can be checked.
        int pictures = server.pics.size();
        tap(feedback, R.id.btnFeedback);
        next(FeedbackSuccessActivity.class);
        assertEquals(pictures + 1, server.pics.size()); // the photo kept, not the deleted one
        byte[] kept = Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "b.jpg").toPath());
        assertTrue(server.pics.values().stream().anyMatch(p -> Arrays.equals(kept, p)));
        assertTrue(feedback.isFinishing());
        // The last feedback the server received is this test's.
        JSONObject sent = new JSONObject(server.feedback.received.get(server.feedback.received.size() - 1));
        assertEquals("账号", sent.getString("type"));
        assertEquals("音箱连不上网", sent.getString("remark"));
        assertEquals(CurrentUser.getUserID(), sent.getLong("userId"));
    }

    @Test
    public void homeConnectBindsAndUnbindsListsAppliancesByTypeAndShowsInTheHomeList() throws Exception {
        signedIn();
        server.speakers.add(CurrentUser.getUserID());
        // Main is opened again so Home loads the speaker added above.
        MainActivity main = open(MainActivity.class); // the app started again: its Home list shows the speaker
        MineFragment mine = mine(main);
        // Item 7 while unbound asks to bind and then sends the user to the browser.
        menu(mine, 7);
        confirm(R.string.bind_home_connect_tips);
        authorise();

        menu(mine, 10);
        // Built from the started intent so the screen can be driven through a restart below.
        ActivityController<PersonalCenterActivity> center = Robolectric.buildActivity(PersonalCenterActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        waitFor(() -> text(center.get(), R.id.txtHMBindStatus).equals(string(R.string.bind)));
        tap(center.get(), R.id.btnHomeConnect);
        confirm(R.string.home_connect_unbind_message);
        waitFor(() -> text(center.get(), R.id.txtHMBindStatus).equals(string(R.string.unbind)));
        tap(center.get(), R.id.btnHomeConnect);
        confirm(R.string.bind_home_connect_tips);
        authorise();
        // The bind status is read again on resume, after the browser step.
        center.pause().stop().restart().start().resume(); // back from the browser
        waitFor(() -> text(center.get(), R.id.txtHMBindStatus).equals(string(R.string.bind)));

        menu(mine, 7);
        RecyclerView appliances = next(HomeConnectDeviceActivity.class).findViewById(R.id.recyclerView);
        waitFor(() -> appliances.getAdapter().getItemCount() == 7);
        int[] pictures = {R.drawable.hc_device_type1, R.drawable.hc_device_type2, R.drawable.hc_device_type3,
                R.drawable.hc_device_type4, R.drawable.hc_device_type5, R.drawable.hc_device_type6, R.drawable.hc_device_type7};
        for (int i = 0; i < 7; i++) {
            SimpleDraweeView cover = row(appliances, i).findViewById(R.id.imgCover);
            // The trailing comma stops one resource id matching the start of a longer one.
            assertTrue(cover.getController().toString(), cover.getController().toString().contains("res:///" + pictures[i] + ","));
        }

        tab(main, 1);
        RecyclerView home = waitFor(() -> fragment(main, HomeFragment.class)).getView().findViewById(R.id.recyclerView);
        List<DeviceEX> rows = ((UserDeviceListAdapter) home.getAdapter()).getDataList();
        // Home's two rows, the speaker and Home Connect, come in no fixed order. Data type 1 marks
        // Home Connect, and null keeps waitFor waiting until both rows are in.
        int hc = waitFor(() -> rows.size() == 2 ? rows.get(0).getDataType() == 1 ? 0 : 1 : null);
        assertEquals(string(R.string.home_connect_device), rows.get(hc).name);
        row(home, hc).performClick();
        next(HomeConnectDeviceActivity.class);
    }

    @Test
    public void alarmsMemosAndSchedulesListGroupedAndDeleteOne() throws Exception {
        MineFragment mine = mine(signedIn());
        server.taobao.bind(CurrentUser.getUserID());
        Speaker speaker = server.speakers.add(CurrentUser.getUserID());
        server.records.addAlarm(speaker, "2024-05-01 07:30:00", "每天");
        server.records.addAlarm(speaker, "2024-05-01 09:00:00", "周末");
        server.records.addNote(speaker, "交水费", "2024-05-02 10:00:00");
        server.records.addNote(speaker, "买牛奶", "2024-05-20 09:00:00");
        server.records.addNote(speaker, "还书", "2024-04-30 08:00:00");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd ");
        // Meetings are dated from now so the "tomorrow" label holds; "later" is 5 days ahead and
        // shows as MM-dd.
        Date tomorrow = new Date(System.currentTimeMillis() + 86400000L), later = new Date(tomorrow.getTime() + 4 * 86400000L);
        server.records.addMeeting(speaker, "周会", day.format(tomorrow) + "10:00:00");
        server.records.addMeeting(speaker, "早会", day.format(tomorrow) + "09:00:00");
        server.records.addMeeting(speaker, "评审", day.format(later) + "14:00:00");

        // Two alarms; deleting the first leaves the 09:00 one.
        RecyclerView alarms = screen(mine, 3, AlarmClockActivity.class, 2);
        assertEquals("每天", cell(alarms, 0, R.id.txtExtender));
        row(alarms, 0).findViewById(R.id.btnDelete).performClick();
        waitFor(() -> alarms.getAdapter().getItemCount() == 1);
        assertEquals("09:00", cell(alarms, 0, R.id.txtTime));

        RecyclerView memos = screen(mine, 9, MemorandumActivity.class, 5); // by month, newest first
        // Five rows: the May header, its two memos with the newest (the 20th) first, the April
        // header, then April's one memo.
        assertEquals("2024年5月", cell(memos, 0, R.id.txtTime));
        assertEquals("买牛奶", cell(memos, 1, R.id.txtContent));
        assertEquals("2024年4月", cell(memos, 3, R.id.txtTime));
        // Row 4 is April's only memo, so deleting it removes the April header too: 5 rows become
        // 3.
        row(memos, 4).findViewById(R.id.btnDelete).performClick();
        waitFor(() -> memos.getAdapter().getItemCount() == 3); // with its month

        // Five rows: the header for tomorrow, its two meetings with 09:00 first, the header for
        // the later day, then its meeting.
        RecyclerView meetings = screen(mine, 4, ScheduleActivity.class, 5); // by day, soonest first
        assertEquals("明天", cell(meetings, 0, R.id.txtTime));
        assertEquals("早会", cell(meetings, 1, R.id.txtTopic));
        assertEquals(new SimpleDateFormat("MM-dd").format(later), cell(meetings, 3, R.id.txtTime));
        // Tomorrow still has its 10:00 meeting, so only the row goes: 5 become 4.
        row(meetings, 1).findViewById(R.id.btnDelete).performClick();
        waitFor(() -> meetings.getAdapter().getItemCount() == 4);
    }

    @Test
    public void feedRecordsOfTheActiveSpeakerLoadMoreCopyDeleteAndChangeSpeaker() throws Exception {
        menu(mine(signedIn()), 5); // no speaker yet: no list to change to
        FeedRecordActivity none = next(FeedRecordActivity.class);
        waitFor(() -> string(R.string.no_device_available).equals(toast()));
        tap(none, R.id.txtDeviceName);
        // With no speakers there is no list to choose from, so tapping the name opens no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Speaker first = server.speakers.add(CurrentUser.getUserID()), second = server.speakers.add(CurrentUser.getUserID());
        first.name = "客厅";
        second.name = "卧室";
        MainActivity main = open(MainActivity.class); // the app started again: Home makes a speaker the active one
        // Which speaker Home makes active is not fixed, so the other is worked out from it.
        Speaker active = server.speakers.byPhysicalId(waitFor(CurrentUser::getCurrentPhysicalId)), other = active == first ? second : first;
        for (int i = 0; i < 25; i++) {
            server.records.addFeed(active, 4, "几点了" + i, "十点" + i, null, null);
        }
        server.records.addFeed(other, 1, null, null, "新闻", null);
        menu(mine(main), 5);
        FeedRecordActivity feed = next(FeedRecordActivity.class);
        RecyclerView list = feed.findViewById(R.id.recyclerView);
        // The first page holds 20 of the 25 records; loadMore brings the other 5.
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        assertEquals(active.name, text(feed, R.id.txtDeviceName));
        feed.loadMore(); // what pulling SwipeLoadMoreLayout calls
        waitFor(() -> list.getAdapter().getItemCount() == 25);

        row(list, 0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) feed.getSystemService(Context.CLIPBOARD_SERVICE);
        // Row 0 is the newest record (24); the copy ends with its question and answer lines.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith("\n几点了24\n十点24"));
        row(list, 0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> list.getAdapter().getItemCount() == 24);

        tap(feed, R.id.txtDeviceName);
        // The speaker dialog lists speakers in the order they were added.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(other == first ? 0 : 1);
        // The other speaker has exactly one record.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(other.name, text(feed, R.id.txtDeviceName));
    }

    @Test
    public void voiceMessagesRecordedAreSentTappedOnesPlayAndPullingLoadsOlder() throws Exception {
        MainActivity main = signedIn();
        Speaker speaker = server.speakers.add(CurrentUser.getUserID());
        for (int i = 0; i < 11; i++) {
            server.records.addMessage(speaker, ("speaker " + i).getBytes());
        }
        Records.Message newest = server.records.messages.get(server.records.messages.size() - 1);
        // The newest message is given a 1000 ms length so its player can prepare and start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(newest.url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every player the app makes is collected so the first one can be checked after the tap.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        menu(mine(main), 11);
        VoiceMessageActivity voice = next(VoiceMessageActivity.class);
        RecyclerView list = voice.findViewById(R.id.recyclerView);
        // 11 messages on the server, but one page holds 10.
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        assertEquals(2, list.getAdapter().getItemViewType(0)); // the speaker's, on the left

        View speak = voice.findViewById(R.id.btnSpeak);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, false);
        touch(speak, MotionEvent.ACTION_DOWN, 10, 10); // a phone without a microphone, the press taken over by the list
        assertEquals(string(R.string.mic_not_support), toast());
        touch(speak, MotionEvent.ACTION_CANCEL, 10, 10);
        idle(200);
        assertEquals(string(R.string.press_to_speak), text(voice, R.id.btnSpeak));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        touch(speak, MotionEvent.ACTION_DOWN, 10, 10);
        Files.write(new File(shadowOf(voice.mMediaRecorder).getOutputPath()).toPath(), "my voice".getBytes()); // as the recorder
        touch(speak, MotionEvent.ACTION_UP, 10, 10);
        idle(200);
        waitFor(() -> list.getAdapter().getItemViewType(0) == 1); // sent, on the right
        Records.Message sent = server.records.messages.get(server.records.messages.size() - 1);
        assertEquals("my voice", new Scanner(new URL(sent.url).openStream()).useDelimiter("\\A").next());

        // Row 0 is now the sent message, so row 1 is the newest message from the speaker.
        row(list, 1).findViewById(R.id.imgContent).performClick();
        waitFor(() -> newest.read);
        waitFor(() -> players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(newest.url), players.get(0).getDataSource());

        voice.loadMore(); // what pulling SwipeLoadMoreLayout calls once its spinner settles (Robolectric never settles it)
        // 10 loaded, plus the one sent, plus the oldest one fetched now, make 12.
        waitFor(() -> list.getAdapter().getItemCount() == 12);
    }

    @Test
    public void menuShowsEachItemWhileScrollingSeparatorsDoNothingAndMessagesOpen() throws Exception {
        MineFragment mine = mine(signedIn());
        RecyclerView list = mine.getView().findViewById(R.id.recyclerView);
        List<MineMenuItem> items = MineMenuItem.getMineMenuItemList();
        for (int k = 0; k < 2 * items.size(); k++) { // down, then up again: the rows come back in recycled holders
            // For k in the upper half, i runs back from the last item to 0, so rows are revisited
            // in recycled holders.
            int i = k < items.size() ? k : 2 * items.size() - 1 - k;
            View row = row(list, i);
            // Type 0 items are separators and hide their name.
            assertEquals(items.get(i).getItemType() != 0, row.findViewById(R.id.txtName).getVisibility() == View.VISIBLE);
            if (items.get(i).getItemType() == 0) {
                row.performClick();
                // A separator starts nothing.
                assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            }
        }
        menu(mine, 6);
        next(MessageActivity.class);
    }

    /**
     * Taps a row and checks that the opened screen's web view loaded that address.
     */
    private static void assertPage(android.app.Activity from, int row, Class<? extends android.app.Activity> page, String url) throws Exception {
        tap(from, row);
        WebView web = next(page).findViewById(R.id.webView);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    /** Opens the menu item's screen; its list once it has that many rows. */
    static RecyclerView screen(MineFragment mine, int type, Class<? extends android.app.Activity> cls, int rows) throws Exception {
        menu(mine, type);
        RecyclerView list = next(cls).findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == rows);
        return list;
    }

    /**
     * The text of one view in a list row.
     */
    static String cell(RecyclerView list, int position, int id) throws Exception {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /** Opens the page that the app sent to the browser, as the browser does; the user allows the app there. */
    static void authorise() throws Exception {
        Intent view = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(200, ((HttpURLConnection) new URL(view.getDataString()).openConnection()).getResponseCode());
    }

    static void touch(View view, int action, float x, float y) {
        // Down time and event time are the same, so each call is a fresh, single event.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }
}
