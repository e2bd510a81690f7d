package com.bosch.smartlife;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bosch.smartlife.activity.LoginActivity;
import com.bosch.smartlife.activity.MainActivity;
import com.bosch.smartlife.data.MineMenuItem;
import com.bosch.smartlife.fragment.MineFragment;
import com.yanzhenjie.album.ui.AlbumActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What a person does on the screens, for the tests: open, type, tap, wait for the answer, follow to the next screen. */
public final class Ui {
    public static final StandInServer server = AppRunner.server;

    private Ui() {
    }

    public static <T extends Activity> T open(Class<T> cls) {
        return open(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() drives the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Runs the main looper for ms of clock time, letting other threads deliver meanwhile. */
    public static void idle(long ms) throws InterruptedException {
        // ms is rounded up to 50 ms steps; idle(120) advances the looper clock 150 ms. The 5 ms
        // sleep lets other threads post to the looper between steps.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** Runs the main looper until what becomes non-null or true, at most 15 s of real time. */
    public static <T> T waitFor(Callable<T> what) throws Exception {
        // The limit is 15 s of wall-clock time, not looper clock time.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = what.call();
            // Only null and Boolean.FALSE mean "not yet"; any other value, even 0 or "", is
            // returned.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        // fail() throws, so the null return is never reached.
        fail("timed out waiting");
        return null;
    }

    /** Runs the main looper's clock until what holds. */
    public static void until(Callable<Boolean> what) throws Exception {
        waitFor(() -> {
            // Each poll advances the looper clock 100 ms so delayed posts fire. waitFor alone only
            // runs what is already due.
            idle(100);
            return what.call();
        });
    }

    /** The activity that the app starts next, created as Android would. */
    public static <T extends Activity> T next(Class<T> expected) throws Exception {
        // getNextStartedActivity consumes the intent, so each started activity can be followed
        // only once.
        Intent intent = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return open(expected, intent);
    }

    /** The finished child's result, handed to its parent as Android would. */
    public static void back(Activity parent, Activity child) throws Exception {
        until(child::isFinishing);
        // The child's own intent stands in for the request that started it.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Taps the bottom bar's item (1 home .. 4 mine) as a finger would. */
    public static void tab(MainActivity main, int item) throws Exception {
        View bar = main.findViewById(R.id.bottomBar);
        // The bar has width 0 until it is laid out, and a tap computed before then would land at x
        // 0.
        waitFor(() -> bar.getWidth() > 0);
        // The bar has four equal slots and the tap goes to the slot's centre. For item 4 at width
        // 400, x = 400 * 3.5 / 4 = 350.
        float x = bar.getWidth() * (item - 0.5f) / 4, y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The fragment of that class when it is the one shown, else null. */
    public static <T extends Fragment> T fragment(MainActivity main, Class<T> cls) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Only a visible fragment counts, so tab fragments that exist but are hidden are
            // skipped.
            if (cls.isInstance(f) && f.isVisible()) {
                return cls.cast(f);
            }
        }
        return null;
    }

    /** The Mine tab, tapped and shown. */
    public static MineFragment mine(MainActivity main) throws Exception {
        tab(main, 4);
        return waitFor(() -> fragment(main, MineFragment.class));
    }

    /** Taps the Mine menu item of that type. */
    public static void menu(MineFragment mine, int type) throws Exception {
        // This assumes the index in getMineMenuItemList equals the adapter position. When no item
        // has that type, nothing is tapped and no error is raised.
        List<MineMenuItem> items = MineMenuItem.getMineMenuItemList();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItemType() == type) {
                row(mine.getView().findViewById(R.id.recyclerView), i).performClick();
                return;
            }
        }
    }

    /** The view of a list's row, scrolled into sight. */
    public static View row(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        // Scrolling only requests layout. Idling lets the list bind the row before its holder is
        // looked up.
        idle(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Waits for the dialog with that message and confirms it. */
    public static void confirm(int message) throws Exception {
        waitFor(() -> dialog(message)).findViewById(R.id.btnConfirm).performClick();
    }

    /** The dialog showing that message, else null. */
    public static Dialog dialog(int message) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked, and it matches when it is showing with txtMessage
        // equal to that string resource.
        return d != null && d.isShowing() && ((TextView) d.findViewById(R.id.txtMessage)).getText().toString().equals(string(message)) ? d : null;
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** An account made on the stand-in cloud as a person would: SMS code, then register. */
    public static void account(String phone, String password) throws Exception {
        cloud("sendVerifyCode", "{\"account\":\"" + phone + "\",\"template\":1}");
        cloud("register", "{\"phone\":\"" + phone + "\",\"password\":\"" + password
                + "\",\"verifyCode\":\"" + server.account.verifyCode(phone) + "\"}");
    }

    /** Logs in from the log-in screen and returns the main screen that opens. */
    public static MainActivity signIn(String phone, String password) throws Exception {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.txtPhone, phone);
        // The log-in screen takes the password in txtValCode.
        type(login, R.id.txtValCode, password);
        tap(login, R.id.btnLogin);
        return next(MainActivity.class);
    }

    /** A new account, logged in: the main screen. */
    public static MainActivity signedIn() throws Exception {
        // nanoTime / 1000 % 90000000 + 10000000 always has 8 digits. For example, 123456789
        // becomes 33456789 + 10000000 = 43456789, giving "13843456789".
        String phone = "138" + (10000000 + (System.nanoTime() / 1000) % 90000000);
        account(phone, "abc123");
        return signIn(phone, "abc123");
    }

    /** A picture that the test wrote, as a file of the app. */
    public static String photo(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(file));
        return file.getPath();
    }

    /**
     * Album's screen, opened by the app, picks the picture as the user taps it there: the phone's gallery
     * (MediaStore) holds just that picture, and the user allows the app to read it.
     */
    public static void pick(String picture) throws Exception {
        MatrixCursor gallery = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.TITLE, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE, MediaStore.Images.Media.SIZE});
        File file = new File(picture);
        // This single row is the whole gallery, so Album lists just this picture.
        gallery.addRow(new Object[] {picture, file.getName(), file.getName(), 1, "Camera", "image/png", 1, 1, 0f, 0f, file.length()});
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
                // Only the external images URI answers; any other query gets null.
                return uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) ? gallery : null;
            }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String where, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        });
        // Granted before Album opens, so it can read the gallery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AlbumActivity album = next(AlbumActivity.class);
        RecyclerView grid = album.findViewById(com.yanzhenjie.album.R.id.rv_content_list);
        waitFor(() -> grid.getChildCount() == 2); // the camera button, then the picture
        // Index 1 is the picture, because index 0 is the camera button.
        grid.getChildAt(1).findViewById(com.yanzhenjie.album.R.id.layout_album_check).performClick();
        until(album::isFinishing);
    }

    private static void cloud(String api, String json) throws Exception {
        // Uses plain HttpURLConnection so that account setup does not go through the app's HTTP
        // code.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/zc-account/v1/" + api).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json;charset=utf-8");
        try (OutputStream os = c.getOutputStream()) {
            os.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Reading a header sends the request and waits for the reply. X-Zc-Ack marks the call as
        // accepted.
        assertEquals("X-Zc-Ack", c.getHeaderField("X-Zc-Msg-Name"));
    }
}
