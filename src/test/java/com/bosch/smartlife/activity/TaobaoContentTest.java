package com.bosch.smartlife.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.bosch.smartlife.AppRunner;
import com.bosch.smartlife.CurrentUser;
import com.bosch.smartlife.R;
import com.bosch.smartlife.control.ScrollRefreshView;
import com.bosch.smartlife.data.FavoriteResult;
import com.bosch.smartlife.fragment.ContentFragment;
import com.bosch.smartlife.fragment.MineFragment;
import com.bosch.smartlife.fragment.SkillFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import standin.Speaker;

import static com.bosch.smartlife.Ui.dialog;
import static com.bosch.smartlife.Ui.confirm;
import static com.bosch.smartlife.Ui.fragment;
import static com.bosch.smartlife.Ui.tab;
import static com.bosch.smartlife.Ui.next;
import static com.bosch.smartlife.Ui.server;
import static com.bosch.smartlife.Ui.signIn;
import static com.bosch.smartlife.Ui.signedIn;
import static com.bosch.smartlife.Ui.string;
import static com.bosch.smartlife.Ui.tap;
import static com.bosch.smartlife.Ui.text;
import static com.bosch.smartlife.Ui.toast;
import static com.bosch.smartlife.Ui.type;
import static com.bosch.smartlife.Ui.until;
import static com.bosch.smartlife.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Taobao binding and the Skill and Content tabs it opens, against the stand-ins Taobao and Content. */
@RunWith(AppRunner.class)
public class TaobaoContentTest {
    @Before
    public void newProcess() {
        CurrentUser.logout(); // the Taobao state is kept for the process, which a test stands for
    }

    @Test
    public void taobaoIsBoundInTheBrowserFromThePersonalCentreAndUnbound() throws Exception {
        MainActivity main = signedIn();
        long user = CurrentUser.getUserID();
        tab(main, 2);
        // Unbound, the Skill tab answers with the binding tip.
        confirm(R.string.taobao_bind_tip);
        RecyclerView menu = waitFor(() -> fragment(main, MineFragment.class)).getView().findViewById(R.id.recyclerView);
        waitFor(() -> menu.getChildCount() > 0);
        // The first Mine row starts the personal centre by intent. It is built from that intent so
        // its lifecycle can be driven below.
        menu.getChildAt(0).performClick();
        Intent intent = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ActivityController<PersonalCenterActivity> centre = Robolectric.buildActivity(PersonalCenterActivity.class, intent).setup();

        // This is retried until the tap brings up the bind message; tapped is false until that
        // dialog shows.
        waitFor(() -> tapped(centre.get(), R.id.flTmallAccount, R.string.taobao_bind_message));
        Intent browser = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser's page is fetched, as a browser would fetch it. The binding is checked only
        // after the screen comes back.
        assertEquals(200, ((HttpURLConnection) new URL(browser.getDataString()).openConnection()).getResponseCode());
        // This mimics leaving for the browser and returning, so the screen resumes before the
        // status is read.
        centre.pause().stop().restart().start().resume();
        waitFor(() -> text(centre.get(), R.id.txtBindStatus).equals(string(R.string.bind)));
        assertNotNull(server.taobao.sessionKey(user));
        // Once bound, the Skill tab opens straight to its list.
        tab(main, 2);
        waitFor(() -> fragment(main, SkillFragment.class));

        waitFor(() -> tapped(centre.get(), R.id.flTmallAccount, R.string.taobao_unbind_message));
        waitFor(() -> text(centre.get(), R.id.txtBindStatus).equals(string(R.string.unbind)));
        assertNull(server.taobao.sessionKey(user));
        // After unbinding, the Content tab shows the tip again.
        tab(main, 3);
        confirm(R.string.taobao_bind_tip);
    }

    @Test
    public void skillsAreListedLoadedMoreSearchedAndShownInDetail() throws Exception {
        MainActivity main = bound();
        tab(main, 2);
        View skills = waitFor(() -> fragment(main, SkillFragment.class)).getView();
        RecyclerView list = skills.findViewById(R.id.recyclerView);
        // 24 items are the first page. Scrolling to the end brings the total to 28.
        waitFor(() -> list.getAdapter().getItemCount() == 24);
        scrollToEnd(skills);
        waitFor(() -> list.getAdapter().getItemCount() == 28);
        list.getChildAt(0).performClick();
        SkillDetailActivity detail = next(SkillDetailActivity.class);
        waitFor(() -> text(detail, R.id.txtProvider).equals("中国天气网"));
        assertEquals("查询全国各地的天气、温度和空气质量。", text(detail, R.id.txtIntro));
        assertEquals("“今天天气怎么样”", text(detail, R.id.txtExample));

        skills.findViewById(R.id.btnSearch).performClick();
        SkillSearchActivity search = next(SkillSearchActivity.class);
        // Enter with an empty key is refused with a toast.
        enter(search, R.id.txtKey);
        assertEquals(string(R.string.val_key_word_lack), toast());
        type(search, R.id.txtKey, "查询");
        enter(search, R.id.txtKey);
        RecyclerView found = search.findViewById(R.id.recyclerView);
        waitFor(() -> found.getAdapter().getItemCount() == 4);
    }

    @Test
    public void musicIsListedLoadedMoreAndSearchedAndATapPlaysOnTheActiveSpeakerIfAny() throws Exception {
        View content = content(bound());
        RecyclerView list = content.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        list.getChildAt(0).performClick();
        // With no speaker yet, tapping a song only shows a toast.
        assertEquals(string(R.string.no_device_available), toast());

        Speaker speaker = speaker();
        // A fresh sign-in is what makes Home set the new speaker active.
        content = content(signIn(CurrentUser.getPhoneNumber(), "abc123"));
        RecyclerView songs = content.findViewById(R.id.recyclerView);
        waitFor(() -> songs.getAdapter().getItemCount() == 20);
        scrollToEnd(content);
        waitFor(() -> songs.getAdapter().getItemCount() == 24);
        songs.getChildAt(3).performClick();
        waitFor(() -> "晴天".equals(speaker.songName) && "已开始播放".equals(toast()));

        content.findViewById(R.id.btnSearch).performClick();
        ContentSearchActivity search = next(ContentSearchActivity.class);
        type(search, R.id.txtKey, "天");
        enter(search, R.id.txtKey);
        RecyclerView found = search.findViewById(R.id.recyclerView);
        // Both the item count and the laid-out rows are awaited, since the second row is tapped
        // next.
        waitFor(() -> found.getAdapter().getItemCount() == 2 && found.getChildCount() == 2);
        found.getChildAt(1).performClick();
        waitFor(() -> "海阔天空".equals(speaker.songName));
    }

    @Test
    public void bottomPlayerPausesAndPlaysTurnsTheVolumeAndFavouritesTheSong() throws Exception {
        signedIn();
        Speaker speaker = speaker();
        View content = content(signIn(CurrentUser.getPhoneNumber(), "abc123"));
        RecyclerView songs = content.findViewById(R.id.recyclerView);
        waitFor(() -> songs.getChildCount() > 0);
        songs.getChildAt(0).performClick();
        assertEquals("月亮代表我的心", ((TextView) content.findViewById(R.id.txtSongName)).getText().toString());
        waitFor(() -> speaker.playing);
        content.findViewById(R.id.btnPlayOrPause).performClick();
        waitFor(() -> !speaker.playing);
        content.findViewById(R.id.btnPlayOrPause).performClick();
        waitFor(() -> speaker.playing);
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> "mVolume:50".equals(l.msg))); // the app has read the volume
        content.findViewById(R.id.btnVolumeUp).performClick();
        // Each volume button moves the volume by 10: 50 to 60 and back.
        waitFor(() -> speaker.volume == 60);
        content.findViewById(R.id.btnVolumeDown).performClick();
        waitFor(() -> speaker.volume == 50);
        content.findViewById(R.id.btnFavorite).performClick();
        // The app's own favourite cache and the server's list are both checked.
        waitFor(() -> FavoriteResult.checkFavorite("1001"));
        assertTrue(likes().contains("\"itemId\":\"1001\""));
    }

    @Test
    public void theSpeakersSongShowsInTheBottomPlayerWhichOpensThePlayScreenThatControlsIt() throws Exception {
        signedIn();
        Speaker speaker = speaker();
        speaker.play("1005", "七里香", "七里香");
        View content = content(signIn(CurrentUser.getPhoneNumber(), "abc123"));
        View player = content.findViewById(R.id.rlBottomPlayer);
        waitFor(() -> player.getVisibility() == View.VISIBLE);
        // The singer and song name are joined by a hyphen.
        assertEquals("周杰伦-七里香", ((TextView) player.findViewById(R.id.txtSinger)).getText().toString());
        player.performClick();
        MusicPlayActivity play = next(MusicPlayActivity.class);
        assertEquals("七里香", text(play, R.id.txtMusicName));
        assertEquals("周杰伦", text(play, R.id.txtSinger));
        tap(play, R.id.btnPlayOrPause);
        waitFor(() -> !speaker.playing);
        tap(play, R.id.btnVolumeMax);
        until(() -> speaker.volume == 100);
        tap(play, R.id.btnFavorite);
        waitFor(() -> likes().contains("\"itemId\":\"1005\""));
    }

    @Test
    public void favouritesAreCachedAtStartListedPlayedAndRemoved() throws Exception {
        signedIn();
        Speaker speaker = speaker();
        // These favourites are added before sign-in, so the app can know them only from what it
        // loads at start.
        for (String id : new String[]{"1001", "1004"}) {
            post("/speaker/func/likeAdd", "{\"type\":\"music\",\"source\":\"xiami\",\"itemId\":\"" + id
                    + "\",\"content\":\"{\\\"song\\\":\\\"" + id + "\\\"}\"}");
        }
        MainActivity main = signIn(CurrentUser.getPhoneNumber(), "abc123");
        waitFor(() -> FavoriteResult.checkFavorite("1001") && FavoriteResult.checkFavorite("1004"));
        tab(main, 4);
        RecyclerView menu = waitFor(() -> fragment(main, MineFragment.class)).getView().findViewById(R.id.recyclerView);
        waitFor(() -> menu.getChildCount() > 2);
        menu.getChildAt(2).performClick();
        FavoriteActivity favourites = next(FavoriteActivity.class);
        RecyclerView list = favourites.findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() == 2);
        waitFor(favourites.mCallList::isEmpty); // the finished request is let go
        // 1004, added second, is listed first.
        assertEquals("1004", ((TextView) list.getChildAt(0).findViewById(R.id.txtName)).getText().toString());
        list.getChildAt(0).performClick();
        waitFor(() -> "晴天".equals(speaker.songName));
        list.getChildAt(0).findViewById(R.id.btnFavorite).performClick();
        waitFor(() -> !likes().contains("1004"));
    }

    /** A signed-in user whose Taobao account is bound. */
    static MainActivity bound() throws Exception {
        MainActivity main = signedIn();
        server.taobao.bind(CurrentUser.getUserID());
        return main;
    }

    /** A speaker of the signed-in user, bound to Taobao: the Home tab sets it active at the next sign-in. */
    static Speaker speaker() {
        server.taobao.bind(CurrentUser.getUserID());
        return server.speakers.add(CurrentUser.getUserID());
    }

    /** The Content tab's view, once the Home tab has settled which speaker is active. */
    static View content(MainActivity main) throws Exception {
        // The wait ends once either no speaker was found or one is active. The Content tab then
        // knows whether a song can play.
        waitFor(() -> main.findViewById(R.id.txtNoData).getVisibility() == View.VISIBLE || CurrentUser.getCurrentUUID() != null);
        tab(main, 3);
        return waitFor(() -> fragment(main, ContentFragment.class)).getView();
    }

    /** The user's favourites, as the backend lists them. */
    static String likes() throws Exception {
        return post("/speaker/func/likeList", "{\"type\":\"music\",\"pageIndex\":1,\"pageSize\":20}");
    }

    /** What the backend answers to the user's other phone. */
    static String post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setDoOutput(true);
        // The user is identified by this header alone, as the user's other phone would identify
        // itself.
        c.setRequestProperty("X-Zc-User-Id", Long.toString(CurrentUser.getUserID()));
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        // The \A delimiter makes the whole body a single token.
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** Drags the screen's list to its end, which loads more. */
    static void scrollToEnd(View screen) throws Exception {
        ScrollRefreshView scroll = screen.findViewById(R.id.scrollRefresh);
        // The content must be over one and a half times the view's height; a 640 px view needs
        // more than 960 px. Scrolling by the content's height then reaches the end.
        waitFor(() -> scroll.getChildAt(0).getHeight() > scroll.getHeight() * 3 / 2);
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
    }

    /** Presses the keyboard's Enter in that field. */
    static void enter(Activity activity, int id) {
        View field = activity.findViewById(id);
        // A key press delivers both down and up, so both are sent.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** Taps the view and, once the dialog with that message shows, confirms it. */
    static boolean tapped(Activity activity, int id, int message) {
        tap(activity, id);
        Dialog d = dialog(message);
        // This is null while the dialog has not appeared, and the caller then retries.
        if (d != null) {
            d.findViewById(R.id.btnConfirm).performClick();
        }
        return d != null;
    }
}
