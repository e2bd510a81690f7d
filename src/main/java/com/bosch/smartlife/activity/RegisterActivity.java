/*
 * Registration screen that collects a phone number, SMS code, password with confirmation, nickname
 * and agreement flag, then creates the account. Requesting a code first asks the account manager
 * whether the number is already registered, and only then asks for an SMS and starts a countdown
 * that keeps the code button disabled. Registering validates locally, checks the code with the
 * server, and only then registers; on success the user is stored as current, a push alias is set
 * and the main screen replaces this one. Every account callback posts its view changes through
 * runOnUiThread. While requests run, the register button is disabled and the spinner shown, and
 * both are restored on every failure path.
 */
package com.bosch.smartlife.activity;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.privatization.app.AccountManager;
import galbetia.matrix.privatization.app.Matrix;
import galbetia.matrix.privatization.model.User;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bosch.smartlife.CurrentUser;
import com.bosch.smartlife.R;
import com.bosch.smartlife.Setting;
import com.bosch.smartlife.tools.PushService;
import com.bosch.smartlife.tools.SystemTools;

public class RegisterActivity extends ImmersiveActivity implements View.OnClickListener {
    private EditText txtPhone;
    private EditText txtValCode;
    Button btnGetValCode;
    private EditText txtPassword;
    private EditText txtConfirmPassword;
    private EditText txtNickName;
    private LinearLayout cbAgree;
    /**
     * Starts true, so the agreement counts as accepted; validateInput blocks registration only
     * after the user unticks it through agreeClick.
     */
    private boolean mIsAgree = true;    //when check the agreement
    private boolean isShowConfirmPassword = false;
    private boolean isShowPassword = false;
    Button btnRegister;
    ProgressBar progressBar;
    private ImageView imgAgree;
    private AccountManager accountMgr;
    private ImageView btnShowPassword;
    private ImageView btnShowConfirmPassword;
    /**
     * Checked in validateInput before the format check, so a five-character password always
     * reports the length message, whatever its format.
     */
    private static final int MIN_PASSWORD = 6; //Minimum length of password
    private String callback;
    /**
     * Number of countdown steps shown on the code button, and the value mCountDownValue is reset
     * to whenever a countdown ends or sending fails, so the next countdown starts full.
     */
    private static final int SMS_COOL_DOWN = 60; //time for cool down
    /**
     * Delay in milliseconds between countdown ticks, so one step per second.
     */
    private static final long SMS_COOL_DOWN_SPAN = 1000;
    /**
     * Shared by the handler ticks and the send-error callback; it stays between 0 and
     * SMS_COOL_DOWN.
     */
    private int mCountDownValue = SMS_COOL_DOWN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        btnRegister = (Button) findViewById(R.id.btnRegister);
        // The register button calls processRegister directly, while the other clickable views
        // share onClick.
        btnRegister.setOnClickListener(view -> this.processRegister());

        txtPhone = (EditText) findViewById(R.id.txtPhone);
        txtValCode = (EditText) findViewById(R.id.txtValCode);
        btnGetValCode = (Button) findViewById(R.id.btnGetValCode);
        btnGetValCode.setOnClickListener(this);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        txtConfirmPassword = (EditText) findViewById(R.id.txtConfirmPassword);
        txtNickName = (EditText) findViewById(R.id.txtNickName);
        // Pressing done or enter on the last field submits the form just like the register button.
        txtNickName.setOnEditorActionListener((view, actionId, event) -> {
            // Hardware keys deliver a down and then an up event; ignoring everything but down
            // makes one key press start only one registration attempt.
            if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }

            // A null event means an action from the soft keyboard rather than a hardware key, so
            // it counts as submit whatever the action id.
            if (actionId == EditorInfo.IME_ACTION_DONE || event == null
                    || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                this.processRegister();
            }

            // Returning false lets the framework still apply its default handling for the action.
            return false;
        });

        Intent intent = getIntent();
        if (intent.hasExtra("callback"))
            callback = intent.getStringExtra("callback");

        cbAgree = (LinearLayout) findViewById(R.id.cbAgree);
        cbAgree.setOnClickListener(this);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        imgAgree = (ImageView) findViewById(R.id.imgAgree);
        // Account manager used for every server call on this screen: existence check, code
        // request, code check and register.
        accountMgr = Matrix.accountManager();
        btnShowPassword = (ImageView)findViewById(R.id.btnShowPassword);
        btnShowPassword.setOnClickListener(this);
        btnShowConfirmPassword = (ImageView)findViewById(R.id.btnShowConfirmPassword);
        btnShowConfirmPassword.setOnClickListener(this);
        findViewById(R.id.btnRegisterLicence).setOnClickListener(this);
    }

    /**
     * First step of registration: returns at once on invalid input, otherwise checks the code and
     * calls addRegisterInfo only when the server answers true; a false answer or an error
     * re-enables the button, hides the spinner and shows a message.
     */
    private void processRegister() {
        if (!validateInput())
            return;

        final String phone = txtPhone.getText().toString();
        final String valCode = txtValCode.getText().toString();
        final String password = txtPassword.getText().toString();
        final String nickName = txtNickName.getText().toString().trim() ; // remove leading and trailing white spaces

        // The code is checked against the phone as typed, without the "+" to "00" rewrite that
        // sendValCode applies.
        accountMgr.checkVerifyCode(phone, valCode, new MatrixCallback<Boolean>() {
            @Override
            public void success(Boolean result) {
                // View updates go through runOnUiThread so they run on the main thread whichever
                // thread delivers the callback.
                runOnUiThread(() -> {
                    if (result) {
                        addRegisterInfo(phone, valCode, password, nickName);
                    } else {
                        btnRegister.setClickable(true);
                        progressBar.setVisibility(View.GONE);
                        showTip(R.string.val_code_error);
                    }
                });
            }

            @Override
            public void error(MatrixError e) {
                runOnUiThread(()-> {
                    showTip("error:"+e.getMessage());
                    btnRegister.setClickable(true);
                    progressBar.setVisibility(View.GONE);
                });
            }
        });
        // Lock and spinner cover the whole verify-then-register chain; each failure path undoes
        // both, and success leaves them because the activity finishes.
        btnRegister.setClickable(false);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Second step, reached only after the code was confirmed. On success the user ID becomes the
     * push alias as a decimal string, for example 42 becomes "42", and finish removes this screen
     * so Back does not return to registration.
     */
    final void addRegisterInfo(String phone, String valCode, String password, String nickName) {
        accountMgr.register(phone, null, password, valCode, nickName, new MatrixCallback<User>() {
            @Override
            public void success(User user) {
                runOnUiThread(() -> {
                    showTip(R.string.register_success);
                    CurrentUser.setCurrentUser(user);
                    PushService.addAlias(Long.toString(user.userId));

                    Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                });
            }

            @Override
            public void error(MatrixError error) {
                runOnUiThread(()-> {
                    showTip("error:"+error.getMessage());
                    btnRegister.setClickable(true);
                    progressBar.setVisibility(View.GONE);
                });
            }
        });
    }

    /**
     * Checks run in a fixed order and stop at the first failure with a single message: phone
     * present, phone format, code present, password length, password format, confirmation match,
     * agreement ticked. The nickname is not checked here.
     */
    private boolean validateInput() {
        String phone = txtPhone.getText().toString();
        if (phone.isEmpty()) {
            showTip(R.string.val_phone_lack);
            return false;
        }
        if (!SystemTools.checkPhoneNumber(phone)) {
            showTip(R.string.val_phone_error);
            return false;
        }
        String valCode = txtValCode.getText().toString();
        if (valCode.isEmpty()) {
            showTip(R.string.val_val_code_lack);
            return false;
        }

        if (txtPassword.getText().toString().length() < MIN_PASSWORD) {
            Toast.makeText(this, R.string.val_password_length, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!SystemTools.checkPassword(txtPassword.getText().toString())) {
            Toast.makeText(this, R.string.val_password_format, Toast.LENGTH_SHORT).show();
            return false;
        }
        // Exact string comparison, so a trailing space in only one field counts as a mismatch.
        if (!txtPassword.getText().toString().equals(txtConfirmPassword.getText().toString())) {
            Toast.makeText(this, R.string.val_password_new_confirm, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!mIsAgree) {
            Toast.makeText(this, R.string.val_agreemnet, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnGetValCode:
                getValCode();
                break;

            case R.id.btnShowPassword:
                showPassword();
                break;

            case R.id.btnShowConfirmPassword:
                showConfirmPassword();
                break;
            case R.id.btnRegisterLicence:
                Intent intent = new Intent(RegisterActivity.this, RegisterLicenceActivity.class);
                startActivity(intent);
                break;
            case R.id.cbAgree:
                agreeClick();
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the flag and the check image in step; each tap flips both.
     */
    private void agreeClick() {
        mIsAgree = !mIsAgree;
        int resImg = mIsAgree ? R.drawable.reg_check : R.drawable.reg_uncheck;
        imgAgree.setImageResource(resImg);
    }

    /**
     * Switches the confirm field between masked and plain text and swaps its icon. It then moves
     * the cursor to the end so it stays after the last character after the transformation change.
     */
    private void showConfirmPassword() {
        if (isShowConfirmPassword) {
            txtConfirmPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            btnShowConfirmPassword.setImageResource(R.drawable.password_hide1);
            isShowConfirmPassword = false;
        } else {
            txtConfirmPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            btnShowConfirmPassword.setImageResource(R.drawable.eye);
            isShowConfirmPassword = true;
        }
        txtConfirmPassword.setSelection(txtConfirmPassword.getText().toString().length());
    }

    /**
     * Same toggle for the main password field, with its own flag and icon.
     */
    private void showPassword() {
        if (isShowPassword) {
            txtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            btnShowPassword.setImageResource(R.drawable.eye);
            isShowPassword = false;
        } else {
            txtPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            btnShowPassword.setImageResource(R.drawable.password_hide1);
            isShowPassword = true;
        }
        txtPassword.setSelection(txtPassword.getText().toString().length());
    }

    /**
     * Repeats the first two phone checks of validateInput, then asks the server whether the number
     * already has an account. Only a number without an account gets an SMS; a taken number or an
     * error just shows a message, and no countdown starts on those paths.
     */
    private void getValCode() {
        final String phone = txtPhone.getText().toString();
        if (phone.isEmpty()) {
            showTip(R.string.val_phone_lack);
            return;
        }
        if (!SystemTools.checkPhoneNumber(phone)) {
            showTip(R.string.val_phone_error);
            return;
        }
        
        accountMgr.checkAccountExist(phone, new MatrixCallback<Boolean>() {
            @Override
            public void success(Boolean result) {
                runOnUiThread(() -> {
                    if (!result) {
						sendValCode(phone);
                    } else {
                        showTip(R.string.phone_number_inuse);
                    }
                });
            }

            @Override
            public void error(MatrixError error) {
                runOnUiThread(() -> showTip("Error:" + error.getMessage()));
            }
        });
    }

    /**
     * Example of the rewrite: "+49123" becomes "0049123". The countdown starts right after the
     * request is issued without waiting for its answer. On error the pending tick is removed, the
     * counter reset and the button restored, so the user can retry at once.
     */
    final void sendValCode(String phone) {
        // change every "+" in the phone to "00"
		String accountPhone = phone.replace("+", "00");
        accountMgr.requireVerifyCode(accountPhone, Setting.SMS_TEMPLATE, new MatrixCallback<Void>() {
            @Override
            public void success(Void result) {
                runOnUiThread(() -> {
                    log("send val code success");
                    showTip(R.string.val_code_send_success);
                });
            }

            @Override
            public void error(MatrixError error) {
                runOnUiThread(() -> {
                    showTip("Error:" + error.getMessage());
                    // Removing the pending message stops the tick loop; otherwise it would keep
                    // counting on a button that was already re-enabled.
                    mHandler.removeMessages(0);
                    mCountDownValue = SMS_COOL_DOWN;
                    endSMSCoolDown();
                });
            }
        });
        startSMSCoolDown();
    }

    /**
     * Self-rescheduling tick: while the counter is above zero it decrements, shows the new value
     * and posts itself again one second later. Trace: it shows 60, then 59 after a second, and so
     * on down to 0. The next tick sees 0, resets to 60 and restores the button, about 61 seconds
     * after the start.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            if (mCountDownValue > 0) {
                mCountDownValue--;
                updateCoolDown();
                mHandler.sendEmptyMessageDelayed(0, SMS_COOL_DOWN_SPAN);
            } else {
                mCountDownValue = SMS_COOL_DOWN;
                endSMSCoolDown();
            }
            return false;
        }
    });

    /**
     * Disables the button, shows the full starting value and schedules the first tick one span
     * later.
     */
    private void startSMSCoolDown() {
        btnGetValCode.setClickable(false);
        btnGetValCode.setBackgroundResource(R.drawable.button_background_light_disable);
        updateCoolDown();
        mHandler.sendEmptyMessageDelayed(0, SMS_COOL_DOWN_SPAN);
    }

    private void updateCoolDown() {
        // The current counter value is substituted into the sms_cool_down_text resource.
        String text = String.format(getResources().getString(R.string.sms_cool_down_text), mCountDownValue);
        btnGetValCode.setText(text);
    }

    /**
     * Restores the button's click, background and original label. Resetting the counter is left to
     * the callers.
     */
    final void endSMSCoolDown() {
        btnGetValCode.setClickable(true);
        btnGetValCode.setBackgroundResource(R.drawable.button_background_light);
        btnGetValCode.setText(R.string.button_val_code);
    }
}
