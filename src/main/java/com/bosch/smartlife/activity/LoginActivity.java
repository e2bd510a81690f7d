/*
 * Logs the user in with a phone number and password, then decides where to go next from the intent
 * extras. A "callback" extra names an activity class to start. An "action" extra of reLogin
 * returns RESULT_OK to the caller. Otherwise the main screen opens. The screen also links to
 * registration and password reset, and the password field can submit from the keyboard.
 */
package com.bosch.smartlife.activity;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.privatization.app.AccountManager;
import galbetia.matrix.privatization.app.Matrix;
import galbetia.matrix.privatization.model.User;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bosch.smartlife.CurrentUser;
import com.bosch.smartlife.R;
import com.bosch.smartlife.tools.PushService;
import com.bosch.smartlife.tools.SystemTools;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends ImmersiveActivity implements View.OnClickListener
{
  /**
   * Value of the "action" extra that makes a successful login return a result instead of opening
   * the main screen.
   */
  public static final String ACTION_RE_LOGIN = "reLogin";
  Button btnLogin;
  /**
   * Both stay null unless the matching intent extras are present.
   */
  String callback, action;
  ProgressBar progressBar;
  private boolean isShowPassword = false;
  private EditText txtPhone, txtPassword;
  private AccountManager accountMgr;
  private ImageView btnShowPassword;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    btnLogin = (Button) findViewById(R.id.btnLogin);
    btnLogin.setOnClickListener(v -> processLogin());

    txtPhone = (EditText) findViewById(R.id.txtPhone);

    txtPassword = (EditText) findViewById(R.id.txtValCode);
    // Key-up events are ignored, so a hardware Enter triggers only one login. A null event comes
    // from a soft keyboard action, which is treated as a submit. Returning false leaves the
    // editor's default handling in place.
    txtPassword.setOnEditorActionListener((v, actionId, event) -> {
      if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
        return false;
      }

      if (actionId == EditorInfo.IME_ACTION_DONE || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
        processLogin();
      }
      return false;
    });

    Intent intent = getIntent();
    if (intent.hasExtra("callback")) {
      callback = intent.getStringExtra("callback");
    }
    if (intent.hasExtra("action")) {
      action = intent.getStringExtra("action");
    }

    findViewById(R.id.txtRegister).setOnClickListener(this);

    progressBar = findViewById(R.id.progressBar);
    accountMgr = Matrix.accountManager();

    findViewById(R.id.txtForgetPassword).setOnClickListener(this);

    btnShowPassword = findViewById(R.id.btnShowPassword);
    btnShowPassword.setOnClickListener(this);
  }

  /**
   * As in the reset screen, the button is disabled and the progress bar shown after the
   * asynchronous login is issued; only the error callback restores them.
   */
  private void processLogin()
  {
    if (validateInput()) {
      JSONObject json = new JSONObject();
      try {
        json.put("email", txtPhone.getText());
        json.put("password", txtPassword.getText());
      } catch (JSONException e) {
        e.printStackTrace();
      }

      String phone = txtPhone.getText().toString();
      String password = txtPassword.getText().toString();
      accountMgr.login(phone, password, new MatrixCallback<User>()
      {
        @Override
        public void success(User user)
        {
          runOnUiThread(() -> {
            showTip(R.string.login_success);
            // Stores the user and registers the push alias before any navigation, so the next
            // screen sees the logged-in state.
            CurrentUser.setCurrentUser(user);

            PushService.addAlias(Long.toString(user.userId));

            if (callback != null) {
              try {
                // The callback extra must be a fully qualified class name. If it cannot be found,
                // the stack trace is printed and the screen still finishes without opening
                // anything.
                Intent intent = new Intent(LoginActivity.this, Class.forName(callback));
                startActivity(intent);
              } catch (ClassNotFoundException e) {
                e.printStackTrace();
              }
            } else {
              if (action != null && action.equals(ACTION_RE_LOGIN)) {
                setResult(RESULT_OK);
              } else {
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
              }
            }
            // Finishes in every success branch, so Back does not return to the login form.
            finish();
          });
        }

        @Override
        public void error(final MatrixError e)
        {
          runOnUiThread(() -> {
            showTip(e.getMessage());
            progressBar.setVisibility(View.GONE);
            btnLogin.setClickable(true);
          });
        }
      });

      btnLogin.setClickable(false);
      progressBar.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Unlike the reset form, only the presence of a password is checked here, with no length or
   * format rule. Phone checks are the same, in the same order.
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

    String password = txtPassword.getText().toString();
    if (password.isEmpty()) {
      showTip(R.string.val_password_lack);
      return false;
    }
    return true;
  }

  @Override
  public void onClick(View v)
  {
    int id = v.getId();
    if (id == R.id.txtRegister) {
      startActivity(new Intent(this, RegisterActivity.class));
    } else if (id == R.id.txtForgetPassword) {
      startActivity(new Intent(this, FindPasswordActivity.class));
    } else if (id == R.id.btnShowPassword) {
      showPassword();
    }
  }

  /**
   * Toggles the password between masked and plain text, then keeps the cursor at the end of the
   * text.
   */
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
}
