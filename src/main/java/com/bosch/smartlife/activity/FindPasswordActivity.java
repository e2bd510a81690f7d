/*
 * Resets a forgotten password in two user-driven steps: requesting an SMS verification code for a
 * registered phone number, then submitting that code with a new password. Requesting a code first
 * checks that the account exists, sends the code, and starts a per-second countdown on the request
 * button, driven by mHandler messages and the shared mCountDownValue. Submitting validates all
 * fields, checks the code with the account manager and, only if it is accepted, calls
 * resetPassword and finishes the screen. Every account call is asynchronous, and its callbacks
 * switch to the UI thread before touching views.
 */
package com.bosch.smartlife.activity;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.privatization.app.AccountManager;
import galbetia.matrix.privatization.app.Matrix;
import galbetia.matrix.privatization.model.User;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bosch.smartlife.R;
import com.bosch.smartlife.Setting;
import com.bosch.smartlife.tools.SystemTools;

public class FindPasswordActivity extends ImmersiveActivity implements View.OnClickListener
{
  /**
   * Delay in milliseconds between countdown ticks.
   */
  private static final long SMS_COOL_DOWN_SPAN = 1000;
  /**
   * Number of seconds the request-code button stays disabled; mCountDownValue is reset to this
   * after each countdown.
   */
  private static final int SMS_COOL_DOWN = 60;
  /**
   * Shortest accepted new password; a 5-character password is rejected by validateInput.
   */
  private static final int MIN_PASSWORD = 6;
  Button btnChangePassword, btnGetValCode;
  ProgressBar progressBar;
  private EditText txtConfirmPassword, txtPassword ;
  private ImageView btnShowConfirmPassword, btnShowPassword;
  private boolean isShowConfirmPassword = false, isShowPassword = false;
  private EditText txtPhone, txtValCode;
  private AccountManager accountMgr;

  /**
   * Seconds left in the current countdown, shared by the handler, updateCoolDown and the error
   * path of sendValCode.
   */
  private int mCountDownValue = SMS_COOL_DOWN;
  /**
   * Each message is one countdown tick: it decrements the counter, relabels the button and
   * schedules the next tick. From 60, the label reads 60 at start and 0 after 60 seconds, and the
   * tick after that resets the counter and re-enables the button.
   */
  Handler mHandler = new Handler(new Handler.Callback()
  {
    @Override
    public boolean handleMessage(Message msg)
    {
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

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_find_password);
    btnChangePassword = (Button) findViewById(R.id.btnChangePassword);
    btnChangePassword.setOnClickListener(v -> processChangePassword());

    txtPhone = (EditText) findViewById(R.id.txtPhone);
    txtValCode = (EditText) findViewById(R.id.txtValCode);

    btnGetValCode = (Button) findViewById(R.id.btnGetValCode);
    btnGetValCode.setOnClickListener(this);

    txtPassword = (EditText) findViewById(R.id.txtPassword);
    txtConfirmPassword =(EditText)findViewById(R.id.txtConfirmPassword);
    progressBar = findViewById(R.id.progressBar);

    accountMgr = Matrix.accountManager();

    btnShowPassword = findViewById(R.id.btnShowPassword);
    btnShowPassword.setOnClickListener(this);

    btnShowConfirmPassword = findViewById(R.id.btnShowConfirmPassword);
    btnShowConfirmPassword.setOnClickListener(this);
  }


  /**
   * The button is disabled and the progress bar shown right after the asynchronous check is
   * issued, so only the failure branches below need to undo that state; on success the screen
   * finishes instead.
   */
  private void processChangePassword()
  {
    if (validateInput()) {
      String phone = txtPhone.getText().toString();
      String valCode = txtValCode.getText().toString();
      String password = txtPassword.getText().toString();

      accountMgr.checkVerifyCode(phone, valCode, new MatrixCallback<Boolean>()
      {
        @Override
        public void success(final Boolean isVerified)
        {
          runOnUiThread(() -> {
            if (isVerified) {
              // The verified code is passed again because resetPassword takes it alongside the new
              // password.
              changePassword(phone, valCode, password);
            } else {
              btnChangePassword.setClickable(true);
              progressBar.setVisibility(View.GONE);

              showTip(R.string.val_code_error);
            }
          });
        }

        @Override
        public void error(final MatrixError e)
        {
          runOnUiThread(() -> {
            showTip("error:" + e.getMessage());

            btnChangePassword.setClickable(true);
            progressBar.setVisibility(View.GONE);
          });
        }
      });

      btnChangePassword.setClickable(false);
      progressBar.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Final step of the reset: a success shows a tip and closes the screen, and an error shows the
   * message and re-enables the change button.
   */
  final void changePassword(String phone, String valCode, String password)
  {
    accountMgr.resetPassword(phone, password, valCode, new MatrixCallback<User>()
    {
      @Override
      public void success(final User result)
      {
        runOnUiThread(() -> {
          showTip(R.string.change_password_success);
          FindPasswordActivity.this.finish();
        });
      }

      @Override
      public void error(final MatrixError e)
      {
        runOnUiThread(() -> {
          showTip("error:" + e.getMessage());

          btnChangePassword.setClickable(true);
          progressBar.setVisibility(View.GONE);
        });
      }
    });
  }

  /**
   * Checks run in a fixed order and stop at the first failure, so only one tip is shown per
   * attempt: phone present, phone format, code present, password length, password format, then
   * match with the confirmation field.
   */
  private boolean validateInput()
  {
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

    String password = txtPassword.getText().toString();
    if (password.length() < MIN_PASSWORD) {
      Toast.makeText(this, R.string.val_password_length, Toast.LENGTH_SHORT).show();
      return false;
    }

    if (!SystemTools.checkPassword(password)) {
      Toast.makeText(this, R.string.val_password_format, Toast.LENGTH_SHORT).show();
      return false;
    }

    if (!password.equals(txtConfirmPassword.getText().toString())) {
      Toast.makeText(this, R.string.val_password_new_confirm, Toast.LENGTH_SHORT).show();
      return false;
    }
    return true;
  }

  @Override
  public void onClick(View view)
  {
    int id = view.getId();
    if (id == R.id.btnGetValCode) {
      getValCode();
    } else if (id == R.id.btnShowPassword) {
      showPassword();
    } else if (id == R.id.btnShowConfirmPassword) {
      showConfirmPassword();
    }
  }

  /**
   * Toggles the confirmation field between masked and plain text and swaps the eye icon to match.
   */
  private void showConfirmPassword()
  {
    if (isShowConfirmPassword) {
      txtConfirmPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
      btnShowConfirmPassword.setImageResource(R.drawable.eye);
      isShowConfirmPassword = false;
    } else {
      txtConfirmPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
      btnShowConfirmPassword.setImageResource(R.drawable.password_hide1);
      isShowConfirmPassword = true;
    }
    // Puts the cursor back at the end of the text after the transformation changes.
    txtConfirmPassword.setSelection(txtConfirmPassword.getText().toString().length());
  }

  private void showPassword()
  {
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
   * Validates the phone number the same way as the reset form, then sends a code only when the
   * account manager reports that the number is registered.
   */
  private void getValCode()
  {
    final String phone = txtPhone.getText().toString();
    if (phone.isEmpty()) {
      showTip(R.string.val_phone_lack);
      return;
    }

    if (!SystemTools.checkPhoneNumber(phone)) {
      showTip(R.string.val_phone_error);
      return;
    }
    accountMgr.checkAccountExist(phone, new MatrixCallback<Boolean>()
    {
      @Override
      public void success(final Boolean result)
      {
        runOnUiThread(() -> {
          if (result) {
            sendValCode(phone);
          } else {
            showTip(R.string.phone_number_unregister);
          }
        });
      }

      @Override
      public void error(final MatrixError e)
      {
        // A failed existence check shows the message only, without starting a countdown.
        runOnUiThread(() -> showTip(e.getMessage()));
      }
    });
  }

  /**
   * Starts the countdown immediately after issuing the request, without waiting for the result, so
   * the button cannot be pressed twice while a request is in flight.
   */
  final void sendValCode(String phone)
  {
    // A leading international plus sign is rewritten as a 00 prefix, so "+4912345" is sent as
    // "004912345".
    phone = phone.replace("+", "00");
    accountMgr.requireVerifyCode(phone, Setting.SMS_TEMPLATE, new MatrixCallback<Void>()
    {
      @Override
      public void success(Void result)
      {
        runOnUiThread(() -> {
          log("send val code success");
          showTip(R.string.val_code_send_success);
        });
      }

      @Override
      public void error(final MatrixError e)
      {
        runOnUiThread(() -> {
          showTip("Error:" + e.getMessage());
          // A failed send cancels any pending tick and restores the full countdown, so the next
          // request starts again from 60 seconds.
          mHandler.removeMessages(0);
          mCountDownValue = SMS_COOL_DOWN;
          endSMSCoolDown();
        });
      }
    });

    startSMSCoolDown();
  }

  /**
   * Disables the button, shows the current count and schedules the first tick one second later.
   */
  private void startSMSCoolDown()
  {
    btnGetValCode.setClickable(false);
    btnGetValCode.setBackgroundResource(R.drawable.button_background_light_disable);
    updateCoolDown();
    mHandler.sendEmptyMessageDelayed(0, SMS_COOL_DOWN_SPAN);
  }

  private void updateCoolDown()
  {
    // The label comes from a format resource that receives the remaining seconds.
    String label = String.format(getResources().getString(R.string.sms_cool_down_text), mCountDownValue);
    btnGetValCode.setText(label);
  }

  /**
   * Restores the button to its clickable look and original text; callers reset mCountDownValue
   * themselves.
   */
  final void endSMSCoolDown()
  {
    btnGetValCode.setClickable(true);
    btnGetValCode.setBackgroundResource(R.drawable.button_background_light);
    btnGetValCode.setText(R.string.button_val_code);
  }
}
