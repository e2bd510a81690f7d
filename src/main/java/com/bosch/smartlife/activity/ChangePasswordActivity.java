/*
 * Changes the signed-in user's password through the account manager from Matrix.accountManager().
 * Pressing the button or finishing the confirm field runs processChangePassword, which validates
 * all three fields, asks for confirmation when the new password equals the old one, and then calls
 * changePassword. The button stays unclickable and a progress bar shows until the asynchronous
 * callback answers; success closes the screen and failure re-enables the button. Three eye icons,
 * all routed through onClick, toggle masking of their fields, each tracked by its own boolean.
 */
package com.bosch.smartlife.activity;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.privatization.app.AccountManager;
import galbetia.matrix.privatization.app.Matrix;
import galbetia.matrix.privatization.model.User;

import android.os.Bundle;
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
import android.widget.TextView;

import com.bosch.smartlife.R;
import com.bosch.smartlife.control.ConfirmDialog;
import com.bosch.smartlife.tools.SystemTools;

public class ChangePasswordActivity extends ImmersiveActivity implements View.OnClickListener {
    /**
     * Shortest accepted new password; validateInput checks length before the format rule.
     */
    private static final int MIN_PASSWORD = 8;
    Button btnChangePassword;
    private EditText txtPassword;
    private EditText txtConfirmPassword;
    private EditText txtOldPassword;

    TextView txtOldPasswordTip;
    private TextView txtPasswordTip;
    private TextView txtConfirmPasswordTip;
    LinearLayout llOldPassword;
    private LinearLayout llPassword;
    private LinearLayout llConfirmPassword;
    ProgressBar progressBar;
    private AccountManager accountMgr;

    private ImageView btnShowOldPassword;
    private ImageView btnShowConfirmPassword;
    private ImageView btnShowPassword;
    /**
     * Each flag records whether its field is currently shown in plain text; all start false, so
     * the first tap on an eye icon reveals the text.
     */
    private boolean isShowOldPassword = false;
    private boolean isShowConfirmPassword = false;
    private boolean isShowPassword = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        txtOldPassword = (EditText) findViewById(R.id.txtOldPassword);
        btnChangePassword = (Button) findViewById(R.id.btnChangePassword);
        btnChangePassword.setOnClickListener( view -> {
            processChangePassword();
        });
        txtPassword = (EditText) findViewById(R.id.txtPassword);

        txtConfirmPassword = (EditText) findViewById(R.id.txtConfirmPassword);
        txtConfirmPassword.setOnEditorActionListener((view, actionId, event) -> {
            // Keys arrive as a down and an up event; ignoring all but ACTION_DOWN keeps one Enter
            // press from submitting twice.
            if (event !=null && event.getAction()!=KeyEvent.ACTION_DOWN)
                return false;
            // Submits on the IME Done action, on Enter, or on any editor action that arrives
            // without a key event.
            if (actionId == EditorInfo.IME_ACTION_DONE || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                processChangePassword();
            }
            // Returning false lets the default editor action handling run as well.
            return false;
        });

        txtOldPasswordTip = (TextView) findViewById(R.id.txtOldPasswordTip);
        txtPasswordTip = (TextView) findViewById(R.id.txtPasswordTip);
        txtConfirmPasswordTip = (TextView) findViewById(R.id.txtConfirmPasswordTip);
        llOldPassword = (LinearLayout) findViewById(R.id.llOldPassword);
        llPassword = (LinearLayout) findViewById(R.id.llPassword);
        llConfirmPassword = (LinearLayout) findViewById(R.id.llConfirmPassword);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        accountMgr = Matrix.accountManager();

        btnShowPassword = (ImageView) findViewById(R.id.btnShowPassword);
        btnShowPassword.setOnClickListener(this);
        btnShowOldPassword = (ImageView) findViewById(R.id.btnShowOldPassword);
        btnShowOldPassword.setOnClickListener(this);
        btnShowConfirmPassword = (ImageView) findViewById(R.id.btnShowConfirmPassword);
        btnShowConfirmPassword.setOnClickListener(this);
    }

    /**
     * Stops without a request if any field fails; validateInput has already shown the matching
     * tips.
     */
    private void processChangePassword(){
        if(!validateInput()){
            return;
        }

        final String sOldPassword = txtOldPassword.getText().toString();
        final String sPassword= txtPassword.getText().toString();
        // Reusing the old password is allowed only after the user confirms in a dialog, because
        // the request is sent only from onConfirm.
        if(sOldPassword.equals(sPassword)){
            ConfirmDialog.create(this,R.string.change_same_pwd_tip)
                    .onConfirm(() -> {
                        changePassword(sOldPassword, sPassword);
                        // Made unclickable after the call starts, which blocks further button taps
                        // while the request is pending; the error callback makes it clickable
                        // again.
                        btnChangePassword.setClickable(false);
                        progressBar.setVisibility(View.VISIBLE);
                    }).show();
        } else {
            changePassword(sOldPassword,sPassword);
            btnChangePassword.setClickable(false);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void changePassword(String oldPassword, String password){
        // Callbacks may arrive off the main thread, so every view update is posted with
        // runOnUiThread.
        accountMgr.changePassword(oldPassword, password, new MatrixCallback<User>() {
            @Override
            public void success(User user) {
                runOnUiThread(() -> {
                        showTip(R.string.change_password_success);
                        finish();
                });
            }
            @Override
            public void error(MatrixError e) {
                runOnUiThread(() -> {
                    // Error code 1999 is shown inline under the old-password field as the
                    // incorrect-old-password tip; every other error becomes a general tip carrying
                    // the library message.
                    if (e.getErrorCode() == 1999){
                        llOldPassword.setVisibility(View.VISIBLE);
                        txtOldPasswordTip.setText(R.string.val_old_password_incorrect);
                    } else {
                        showTip("error:" + e.getMessage());
                    }
                    // Both error branches hide the progress bar and restore the button so the user
                    // can retry.
                    progressBar.setVisibility(View.GONE);
                    btnChangePassword.setClickable(true);
                });
            }
        });
    }

    /**
     * Checks every field instead of stopping at the first failure, so all tips appear together,
     * and hides the tip row of each field that passes. Example: old empty, new "abc", confirm
     * "abc" gives the missing-old tip and the length tip (3 < 8), hides the confirm tip, and
     * returns false.
     */
    private boolean validateInput() {
        boolean result = true;

        String sOldpwd = txtOldPassword.getText().toString();
        if (sOldpwd.isEmpty()) {
            llOldPassword.setVisibility(View.VISIBLE);
            txtOldPasswordTip.setText(R.string.val_old_password_lack);
            result = false;
        } else {
            llOldPassword.setVisibility(View.GONE);
        }


        String sPassword = txtPassword.getText().toString();
        // Length is tested first, so a short password shows only the length tip even if its format
        // is also wrong.
        if (sPassword.length() < MIN_PASSWORD) {
            llPassword.setVisibility(View.VISIBLE);
            txtPasswordTip.setText(R.string.val_password_length);
            result = false;
        } else if (!SystemTools.checkPassword(sPassword)){
            llPassword.setVisibility(View.VISIBLE);
            txtPasswordTip.setText(R.string.val_password_format);
            result = false;
        } else {
            llPassword.setVisibility(View.GONE);
        }

        String sConfirmPassword = txtConfirmPassword.getText().toString();
        // Compared with the raw new password even when that password failed its own checks.
        if (!sPassword.equals(sConfirmPassword)) {
            llConfirmPassword.setVisibility(View.VISIBLE);
            txtConfirmPasswordTip.setText(R.string.val_password_new_confirm);
            result = false;
        } else {
            llConfirmPassword.setVisibility(View.GONE);
        }

        return result;
    }

    /**
     * Routes the three eye icons; any other view reaches default and nothing happens. The change
     * button has its own lambda.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnShowOldPassword:
                showOldPassword();
                break;
            case R.id.btnShowPassword:
                showPassword();
                break;
            case R.id.btnShowConfirmPassword:
                showConfirmPassword();
                break;
            default:
                break;
        }
    }

    /**
     * Flips the old-password field between masked (PasswordTransformationMethod) and plain
     * (HideReturnsTransformationMethod) and swaps the icon to match; showPassword and
     * showConfirmPassword do the same for their fields.
     */
    private void showOldPassword() {
        if (this.isShowOldPassword) {
            this.txtOldPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            this.btnShowOldPassword.setImageResource(R.drawable.eye_gray);
            this.isShowOldPassword = false;
        } else {
            this.txtOldPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            this.btnShowOldPassword.setImageResource(R.drawable.password_hide2);
            this.isShowOldPassword = true;
        }
        this.txtOldPassword.setSelection(this.txtOldPassword.getText().toString().length()); // 将光标移至文字末尾
    }

    private void showConfirmPassword() {
        if (this.isShowConfirmPassword) {
            this.txtConfirmPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            this.btnShowConfirmPassword.setImageResource(R.drawable.eye_gray);
            this.isShowConfirmPassword = false;
        } else {
            this.txtConfirmPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            this.btnShowConfirmPassword.setImageResource(R.drawable.password_hide2);
            this.isShowConfirmPassword = true;
        }
        this.txtConfirmPassword.setSelection(this.txtConfirmPassword.getText().toString().length()); // 将光标移至文字末尾
    }

    private void showPassword() {
        if (this.isShowPassword) {
            this.txtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            this.btnShowPassword.setImageResource(R.drawable.eye_gray);
            this.isShowPassword = false;
        } else {
            this.txtPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            this.btnShowPassword.setImageResource(R.drawable.password_hide2);
            this.isShowPassword = true;
        }
        this.txtPassword.setSelection(this.txtPassword.getText().toString().length()); // 将光标移至文字末尾
    }
}
