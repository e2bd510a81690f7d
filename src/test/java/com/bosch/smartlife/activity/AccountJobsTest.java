package com.bosch.smartlife.activity;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bosch.smartlife.AppRunner;
import com.bosch.smartlife.CurrentUser;
import com.bosch.smartlife.R;
import com.bosch.smartlife.Setting;
import com.bosch.smartlife.fragment.MineFragment;
import com.facebook.drawee.view.SimpleDraweeView;
import com.yanzhenjie.durban.Durban;
import com.yanzhenjie.durban.DurbanActivity;
import com.yanzhenjie.durban.view.CropView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import okio.Okio;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import static com.bosch.smartlife.Ui.back;
import static com.bosch.smartlife.Ui.menu;
import static com.bosch.smartlife.Ui.mine;
import static com.bosch.smartlife.Ui.account;
import static com.bosch.smartlife.Ui.idle;
import static com.bosch.smartlife.Ui.next;
import static com.bosch.smartlife.Ui.open;
import static com.bosch.smartlife.Ui.photo;
import static com.bosch.smartlife.Ui.pick;
import static com.bosch.smartlife.Ui.server;
import static com.bosch.smartlife.Ui.signIn;
import static com.bosch.smartlife.Ui.signedIn;
import static com.bosch.smartlife.Ui.string;
import static com.bosch.smartlife.Ui.tap;
import static com.bosch.smartlife.Ui.text;
import static com.bosch.smartlife.Ui.toast;
import static com.bosch.smartlife.Ui.type;
import static com.bosch.smartlife.Ui.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class AccountJobsTest {
    @Test
    public void registerWithSmsCodeAfterRefusingEmptyOrInvalidPhoneAndShortPassword() throws Exception {
        tap(open(LoginActivity.class), R.id.txtRegister);
        RegisterActivity register = next(RegisterActivity.class);
        // An empty phone is refused first, then a malformed one, each with its own toast.
        tap(register, R.id.btnRegister);
        assertEquals(string(R.string.val_phone_lack), toast());
        type(register, R.id.txtPhone, "12ab");
        tap(register, R.id.btnRegister);
        assertEquals(string(R.string.val_phone_error), toast());

        // The phone is typed with "+86". The last assertion checks that the current user keeps it
        // exactly as typed.
        String phone = "+86" + phone();
        type(register, R.id.txtPhone, phone);
        tap(register, R.id.btnGetValCode);
        waitFor(() -> string(R.string.val_code_send_success).equals(toast()));
        View button = register.findViewById(R.id.btnGetValCode);
        // For s = 60..0 the button shows the count and is not clickable. At -1 it shows its label
        // again and is clickable. Each pass advances the looper clock 1 s.
        for (int s = 60; s >= -1; s--) { // the 60 s cool-down, a second at a time
            assertEquals(s < 0 ? string(R.string.button_val_code) : string(R.string.sms_cool_down_text, s), text(register, R.id.btnGetValCode));
            assertEquals(s < 0, button.isClickable());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }

        type(register, R.id.txtValCode, server.account.verifyCode(phone));
        // "abc12" fails the length check while "abc123" passes it, so the confirm mismatch is what
        // is checked next.
        type(register, R.id.txtPassword, "abc12");
        tap(register, R.id.btnRegister);
        assertEquals(string(R.string.val_password_length), toast());
        type(register, R.id.txtPassword, "abc123");
        type(register, R.id.txtConfirmPassword, "abc124");
        tap(register, R.id.btnRegister);
        assertEquals(string(R.string.val_password_new_confirm), toast());
        type(register, R.id.txtConfirmPassword, "abc123");
        tap(register, R.id.btnRegister);
        next(MainActivity.class);
        assertEquals(phone, CurrentUser.getPhoneNumber());
    }

    @Test
    public void logInShowsTheCloudsErrorForAWrongPasswordAndOpensMainForTheRightOne() throws Exception {
        String phone = phone();
        account(phone, "abc123");
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.txtPhone, phone);
        type(login, R.id.txtValCode, "abc124");
        tap(login, R.id.btnLogin);
        // This text comes from the cloud's reply, not from a resource. It arrives asynchronously,
        // hence the wait.
        waitFor(() -> "账号或密码错误".equals(toast()));
        type(login, R.id.txtValCode, "abc123");
        tap(login, R.id.btnLogin);
        next(MainActivity.class);
    }

    @Test
    public void findAndResetPasswordThenLogInWithTheNewOne() throws Exception {
        String phone = phone();
        account(phone, "abc123");
        tap(open(LoginActivity.class), R.id.txtForgetPassword);
        FindPasswordActivity find = next(FindPasswordActivity.class);
        type(find, R.id.txtPhone, phone);
        tap(find, R.id.btnGetValCode);
        waitFor(() -> string(R.string.val_code_send_success).equals(toast()));
        type(find, R.id.txtValCode, server.account.verifyCode(phone));
        type(find, R.id.txtPassword, "new456");
        type(find, R.id.txtConfirmPassword, "new457");
        tap(find, R.id.btnChangePassword);
        assertEquals(string(R.string.val_password_new_confirm), toast());
        type(find, R.id.txtConfirmPassword, "new456");
        tap(find, R.id.btnChangePassword);
        // The screen finishes on success, and the success toast is checked after that.
        waitFor(find::isFinishing);
        assertEquals(string(R.string.change_password_success), toast());
        signIn(phone, "new456");
    }

    @Test
    public void changePasswordFromPersonalCentreShowsAWrongOldPasswordInline() throws Exception {
        MainActivity main = signedIn();
        String phone = CurrentUser.getPhoneNumber();
        // The Mine item of type 10 opens PersonalCenterActivity, as the next line asserts.
        menu(mine(main), 10);
        tap(next(PersonalCenterActivity.class), R.id.flChangePassword);
        ChangePasswordActivity change = next(ChangePasswordActivity.class);
        type(change, R.id.txtOldPassword, "abc999");
        type(change, R.id.txtPassword, "newpass88");
        type(change, R.id.txtConfirmPassword, "newpass88");
        tap(change, R.id.btnChangePassword);
        // A wrong old password shows in llOldPassword rather than as a toast. The new password
        // fields stay filled for the retry.
        waitFor(() -> change.findViewById(R.id.llOldPassword).getVisibility() == View.VISIBLE);
        assertEquals(string(R.string.val_old_password_incorrect), text(change, R.id.txtOldPasswordTip));
        type(change, R.id.txtOldPassword, "abc123");
        tap(change, R.id.btnChangePassword);
        waitFor(change::isFinishing);
        signIn(phone, "newpass88");
    }

    @Test
    public void logOutFromSettingsOpensLogInAndALaterLaunchGoesToLogIn() throws Exception {
        Setting.setLaunch();
        MainActivity main = signedIn();
        mine(main).getView().findViewById(R.id.imgSetting).performClick();
        SettingsActivity settings = next(SettingsActivity.class);
        tap(settings, R.id.btnLogout);
        // Confirming finishes settings synchronously; the next line checks it without waiting.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        assertTrue(settings.isFinishing());
        // Handing settings' result to main is what makes main open log-in and finish.
        back(main, settings);
        next(LoginActivity.class);
        assertTrue(main.isFinishing());

        open(LaunchActivity.class);
        // Advances 2100 ms of looper clock so the launch screen starts its next screen; logged
        // out, that screen is log-in.
        idle(2100);
        next(LoginActivity.class);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // Durban crops what its view shows
    public void personalCentreNicknameAndUploadedAvatarShowInTheMineHeader() throws Exception {
        MainActivity main = signedIn();
        MineFragment mine = mine(main);
        menu(mine, 10);
        PersonalCenterActivity centre = next(PersonalCenterActivity.class);
        tap(centre, R.id.btnChangeName);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((TextView) rename.findViewById(R.id.txtNickName)).setText("小明");
        rename.findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> "小明".equals(text(centre, R.id.txtNickName)));

        tap(centre, R.id.imgPhoto);
        String picture = photo("me.png");
        pick(picture); // in Album's screen, from the phone's gallery (a MediaStore row for that file)
        // peek leaves the crop intent queued, so next(DurbanActivity) below still takes it. The
        // intent's first input path must be the picked file.
        assertEquals(picture, waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())
                .getStringArrayListExtra("AlbumCrop.KEY_INPUT_PATH_ARRAY").get(0));
        DurbanActivity crop = next(DurbanActivity.class);
        CropView view = crop.findViewById(com.yanzhenjie.durban.R.id.crop_view);
        waitFor(() -> view.getCropImageView().getDrawable() != null); // the crop screen shows the picture
        shadowOf(crop).clickMenuItem(com.yanzhenjie.durban.R.id.menu_action_ok);
        back(centre, crop);
        String url = waitFor(() -> shadowOf(centre).getResultIntent().getStringExtra("userPhoto"));
        byte[] cropped = Files.readAllBytes(new File(Durban.parseResult(shadowOf(crop).getResultIntent()).get(0)).toPath());
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(cropped, Okio.buffer(Okio.source(in)).readByteArray());
        }
        // Pressing back returns the centre's result to main, which refreshes the Mine header.
        centre.onBackPressed();
        back(main, centre);
        assertEquals("小明", ((TextView) mine.getView().findViewById(R.id.txtNickName)).getText().toString());
        // The avatar is checked through the URL in the controller's description, since the image
        // itself is not inspected.
        assertTrue(((SimpleDraweeView) mine.getView().findViewById(R.id.imgPhoto)).getController().toString().contains(url));
    }

    private static String phone() {
        // Same scheme as Ui.signedIn with a 137 prefix: 11 digits, distinct per call within a run.
        return "137" + (10000000 + System.nanoTime() / 1000 % 90000000);
    }
}
