/*
 * Client for the "zc-account" service. Most public methods check their arguments, put them in a
 * parameter map, build a JSON StringRequest and send it asynchronously, turning the string
 * response into the caller's callback type. Calls that return a session (the login variants,
 * register, changePassword and resetPassword) go through AccountStorageCallback, which saves the
 * parsed UserResult in AccountStorage; isLogin then reads that stored state. Methods that need a
 * session check isLogin first and report NO_LOGIN through the callback instead of throwing.
 * Uploads skip MatrixService and post multipart bodies with their own OkHttp client, while
 * listAllPlatformInfo and updateAccessToken block on service.request.
 */
package galbetia.matrix.privatization.app;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.privatization.model.ThirdPlatform;
import galbetia.matrix.privatization.model.ThirdPlatformInfo;
import galbetia.matrix.privatization.model.User;
import galbetia.matrix.privatization.util.Utils;
import galbetia.matrix.service.MatrixService;
import galbetia.matrix.service.ServiceApi;
import galbetia.matrix.service.StringRequest;
import galbetia.matrix.util.DelegateCallback;
import galbetia.matrix.util.GsonUtil;
import galbetia.matrix.util.ProgressInterceptor;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager {

  public static final String UPLOAD_HEAD = "head";
  public static final String UPLOAD_FEEDBACK = "feedback";

  /**
   * The second constructor argument is the access type: UPDATE_ACCESS_TOKEN uses
   * USER_REFRESH_TOKEN, CHANGE_PASSWORD uses USER_ACCESS_TOKEN, and the login, register,
   * verify-code and checkExist entries pass null.
   */
  private static final ServiceApi LOGIN = new ServiceApi("login", null, 1L);
  private static final ServiceApi LOGIN_WITH_OPENID = new ServiceApi("loginWithOpenId", null, 1L);
  private static final ServiceApi REGISTER = new ServiceApi("register", null, 1L);
  private static final ServiceApi UPDATE_ACCESS_TOKEN = new ServiceApi("updateAccessToken", ServiceApi.AccessType.USER_REFRESH_TOKEN, 1L);
  private static final ServiceApi SEND_VERIFY_CODE = new ServiceApi("sendVerifyCode", null);
  private static final ServiceApi CHECK_VERIFY_CODE = new ServiceApi("checkVerifyCode", null);
  private static final ServiceApi CHANGE_PASSWORD = new ServiceApi("changePassword", ServiceApi.AccessType.USER_ACCESS_TOKEN, 1L);
  private static final ServiceApi RESET_PASSWORD = new ServiceApi("resetPassword", null, 1L);
  private static final ServiceApi BIND_WITH_OPENID = new ServiceApi("bindWithOpenId");
  private static final ServiceApi BIND_WITH_ACCOUNT = new ServiceApi("bindWithAccount");
  private static final ServiceApi LIST_ALL_OPENIDS = new ServiceApi("listAllOpenIds");
  private static final ServiceApi CHECKEXIST = new ServiceApi("checkExist", null, 1L);
  private static final ServiceApi CHANGEPHONE = new ServiceApi("changePhone");
  private static final ServiceApi CHANGEEMAIL = new ServiceApi("changeEmail");
  private static final ServiceApi CHANGENICKNAME = new ServiceApi("changeNickName");
  private static final ServiceApi UPLOADPIC = new ServiceApi("uploadPic");
  private static final ServiceApi LOGINWITHVERIFYCODE = new ServiceApi("loginWithVerifyCode", null, 1L);

  /**
   * One service client shared by every request this manager sends.
   */
  private final MatrixService service = new MatrixService("zc-account", 1);

  /**
   * Package-private, so instances can only be created inside this package.
   */
  AccountManager() {

  }

  /**
   * The account is checked before anything is sent. The callback gets the "exist" field of the
   * response JSON as a Boolean.
   */
  public void checkAccountExist(String account, final MatrixCallback<Boolean> callback) {
    Utils.assertNotEmpty(account, "Account");
    Map<String, Object> params = new HashMap<>();
    params.put("account", account);
    StringRequest stringRequest = buildStringRequest(CHECKEXIST, params);
    service.requestAsync(stringRequest, new MatrixCallback<String>() {
      @Override
      public void success(String result) {
        boolean exist = GsonUtil.parseBoolean(result, "exist");
        callback.success(exist);
      }

      @Override
      public void error(MatrixError matrixError) {
        callback.error(matrixError);
      }
    });
  }

  /**
   * The login check comes before argument checks, so a logged-out caller gets NO_LOGIN through the
   * callback even with empty arguments. DelegateCallback turns the string response into the Void
   * callback.
   */
  public void changePhone(String phone, String password, String verifyCode, final MatrixCallback<Void> callback) {
    if (!isLogin()) {
      callback.error(new MatrixError(MatrixError.NO_LOGIN, "no login"));
      return;
    }
    Utils.assertNotEmpty(phone, "Phone");
    Utils.assertNotEmpty(password, "Password");
    Utils.assertNotEmpty(verifyCode, "Verify code");

    Map<String, Object> params = new HashMap<>();
    params.put("phone", phone);
    params.put("password", password);
    params.put("verifyCode", verifyCode);
    StringRequest stringRequest = buildStringRequest(CHANGEPHONE, params);
    service.requestAsync(stringRequest, new DelegateCallback(callback));
  }

  /**
   * Follows the same order as changePhone: session check, then argument checks, then the current
   * password and verify code are sent with the new email.
   */
  public void changeEmail(String email, String password, String verifyCode, final MatrixCallback<Void> callback) {
    if (!isLogin()) {
      callback.error(new MatrixError(MatrixError.NO_LOGIN, "no login"));
      return;
    }
    Utils.assertNotEmpty(email, "Email");
    Utils.assertNotEmpty(password, "Password");
    Utils.assertNotEmpty(verifyCode, "Verify code");

    Map<String, Object> params = new HashMap<>();
    params.put("email", email);
    params.put("password", password);
    params.put("verifyCode", verifyCode);
    StringRequest stringRequest = buildStringRequest(CHANGEEMAIL, params);
    service.requestAsync(stringRequest, new DelegateCallback(callback));
  }

  /**
   * Needs a session. Only the new nickname is sent.
   */
  public void changeNickName(String nickName, final MatrixCallback<Void> callback) {
    if (!isLogin()) {
      callback.error(new MatrixError(MatrixError.NO_LOGIN, "no login"));
      return;
    }
    Utils.assertNotEmpty(nickName, "NickName");

    Map<String, Object> params = new HashMap<>();
    params.put("nickName", nickName);
    StringRequest stringRequest = buildStringRequest(CHANGENICKNAME, params);
    service.requestAsync(stringRequest, new DelegateCallback(callback));
  }

  /**
   * On success the response is saved as the current user before the caller's callback runs.
   */
  public void loginWithVerifyCode(String account, String verifyCode, MatrixCallback<User> callback) {
    Utils.assertNotEmpty(account, "Account");
    Utils.assertNotEmpty(verifyCode, "VerifyCode");
    Map<String, Object> params = new HashMap<>();
    params.put("account", account);
    params.put("verifyCode", verifyCode);
    StringRequest stringRequest = buildStringRequest(LOGINWITHVERIFYCODE, params);
    MatrixCallback<String> wrap = new AccountStorageCallback(callback);
    service.requestAsync(stringRequest, wrap);
  }

  /**
   * Account and password are both required. The result is stored through AccountStorageCallback,
   * just like every other login path.
   */
  public void login(String account, String password, MatrixCallback<User> callback) {
    Utils.assertNotEmpty(account, "Account");
    Utils.assertNotEmpty(password, "Password");
    Map<String, Object> params = new HashMap<>();
    params.put("account", account);
    params.put("password", password);
    StringRequest stringRequest = buildStringRequest(LOGIN, params);
    MatrixCallback<String> wrap = new AccountStorageCallback(callback);
    service.requestAsync(stringRequest, wrap);
  }

  /**
   * loginType is sent under the "provider" key, the same key associateThirdPlatfrom fills from
   * platform.name.
   */
  public void loginWithOpenId(String loginType, String openId, String accessToken, MatrixCallback<User> callback) {
    Utils.assertNotEmpty(loginType, "ThirdPlatformName");
    Utils.assertNotEmpty(openId, "OpenId");
    Utils.assertNotEmpty(accessToken, "ThirdAccessToken");
    Map<String, Object> params = new HashMap<>();
    params.put("provider", loginType);
    params.put("openId", openId);
    params.put("accessToken", accessToken);

    StringRequest stringRequest = buildStringRequest(LOGIN_WITH_OPENID, params);
    MatrixCallback<String> wrap = new AccountStorageCallback(callback);
    service.requestAsync(stringRequest, wrap);
  }

  /**
   * platform.name is the provider string that listAllPlatformInfo later compares against to map
   * entries back to ThirdPlatform values.
   */
  public void associateThirdPlatfrom(@NonNull ThirdPlatform platform, String openId, String accessToken, MatrixCallback<Void> callback) {
    if (!isLogin()) {
      callback.error(new MatrixError(MatrixError.NO_LOGIN, "no login"));
      return;
    }
    Utils.assertNotEmpty(openId, "OpenId");
    Utils.assertNotEmpty(accessToken, "ThirdAccessToken");

    Map<String, Object> params = new HashMap<>();
    params.put("provider", platform.name);
    params.put("openId", openId);
    params.put("accessToken", accessToken);

    StringRequest stringRequest = buildStringRequest(BIND_WITH_OPENID, params);
    MatrixCallback<String> wrap = new DelegateCallback(callback);
    service.requestAsync(stringRequest, wrap);
  }

  /**
   * associatePhone and associateEmail both call BIND_WITH_ACCOUNT and differ only in sending a
   * "phone" or an "email" key.
   */
  public void associatePhone(String phone, String password, String nickName, String verifyCode, MatrixCallback<Void> callback) {
    if (!isLogin()) {
      callback.error(new MatrixError(MatrixError.NO_LOGIN, "no login"));
      return;
    }
    Utils.assertNotEmpty(phone, "phone");
    Utils.assertNotEmpty(password, "password");
    Utils.assertNotEmpty(nickName, "nickName");
    Utils.assertNotEmpty(verifyCode, "verifyCode");

    Map<String, Object> params = new HashMap<>();
    params.put("phone", phone);
    params.put("password", password);
    params.put("nickName", nickName);
    params.put("verifyCode", verifyCode);
    StringRequest stringRequest = buildStringRequest(BIND_WITH_ACCOUNT, params);
    MatrixCallback<String> wrap = new DelegateCallback(callback);
    service.requestAsync(stringRequest, wrap);
  }

  public void associateEmail(String email, String password, String nickName, String verifyCode, MatrixCallback<Void> callback) {
    if (!isLogin()) {
      callback.error(new MatrixError(MatrixError.NO_LOGIN, "no login"));
      return;
    }
    Utils.assertNotEmpty(email, "email");
    Utils.assertNotEmpty(password, "password");
    Utils.assertNotEmpty(nickName, "nickName");
    Utils.assertNotEmpty(verifyCode, "verifyCode");

    Map<String, Object> params = new HashMap<>();
    params.put("email", email);
    params.put("password", password);
    params.put("nickName", nickName);
    params.put("verifyCode", verifyCode);
    StringRequest stringRequest = buildStringRequest(BIND_WITH_ACCOUNT, params);
    MatrixCallback<String> wrap = new DelegateCallback(callback);
    service.requestAsync(stringRequest, wrap);
  }

  /**
   * Runs synchronously despite taking a callback: service.request blocks, and the callback is
   * invoked on the calling thread before this method returns.
   */
  public void listAllPlatformInfo(MatrixCallback<List<ThirdPlatformInfo>> callback) {
    if (!isLogin()) {
      callback.error(new MatrixError(MatrixError.NO_LOGIN, "no login"));
      return;
    }
    try {
      StringRequest request = new StringRequest(LIST_ALL_OPENIDS, null, null, "application/json;charset=utf-8");
      // The request is re-signed with the stored access token rather than relying on the
      // descriptor, which was built without an access type.
      request.reSignRequest(request, AccountStorage.TokenType.Access.restore());
      String result = service.request(request);
      JSONObject jsonObject = new JSONObject(result);
      JSONArray jsonArray = jsonObject.getJSONArray("openIds");
      List<ThirdPlatformInfo> thirdPlatformInfos = new ArrayList<>();
      // Each entry is matched against the seven known platform names. An entry with an
      // unrecognised provider string is skipped, so the list can be shorter than the JSON array.
      for (int i = 0; i < jsonArray.length(); i++) {
        JSONObject openIdInfo = jsonArray.getJSONObject(i);
        String openId = (String) openIdInfo.get("openId");
        String provider = (String) openIdInfo.get("provider");
        if (provider.equals(ThirdPlatform.QQ.name)) {
          thirdPlatformInfos.add(new ThirdPlatformInfo(ThirdPlatform.QQ, openId));
        } else if (provider.equals(ThirdPlatform.SINA.name)) {
          thirdPlatformInfos.add(new ThirdPlatformInfo(ThirdPlatform.SINA, openId));
        } else if (provider.equals(ThirdPlatform.WEIXIN.name)) {
          thirdPlatformInfos.add(new ThirdPlatformInfo(ThirdPlatform.WEIXIN, openId));
        } else if (provider.equals(ThirdPlatform.JINGDONG.name)) {
          thirdPlatformInfos.add(new ThirdPlatformInfo(ThirdPlatform.JINGDONG, openId));
        } else if (provider.equals(ThirdPlatform.FACEBOOK.name)) {
          thirdPlatformInfos.add(new ThirdPlatformInfo(ThirdPlatform.FACEBOOK, openId));
        } else if (provider.equals(ThirdPlatform.TWITTER.name)) {
          thirdPlatformInfos.add(new ThirdPlatformInfo(ThirdPlatform.TWITTER, openId));
        } else if (provider.equals(ThirdPlatform.INSTAGRAM.name)) {
          thirdPlatformInfos.add(new ThirdPlatformInfo(ThirdPlatform.INSTAGRAM, openId));
        }
      }
      callback.success(thirdPlatformInfos);
    } catch (MatrixError matrixError) {
      callback.error(matrixError);
    } catch (JSONException e) {
      callback.error(new MatrixError(e));
    }
  }

  /**
   * Logging out means storing a null user result. A ParseException is only printed, so the caller
   * never sees a failure.
   */
  public void logout() {
    try {
      AccountStorage.saveUserResult(null);
    } catch (ParseException e) {
      e.printStackTrace();
    }
  }

  /**
   * At least one of email or phone must be non-empty; if both are empty, IllegalArgumentException
   * is thrown synchronously. Empty optional fields are left out of the map rather than sent blank:
   * phone "p" with an empty email sends only "phone".
   */
  public void register(String phone, String email, String password, String verifyCode, String nickName, MatrixCallback<User> callback) {
    if (Utils.isEmpty(email) && Utils.isEmpty(phone)) {
      throw new IllegalArgumentException("Email and phone are both empty");
    }
    Utils.assertNotEmpty(password, "Password");
    Utils.assertNotEmpty(verifyCode, "Verify code");
    Map<String, Object> params = new HashMap<>();
    if (!Utils.isEmpty(email)) {
      params.put("email", email);
    }
    if (!Utils.isEmpty(phone)) {
      params.put("phone", phone);
    }
    params.put("password", password);
    params.put("verifyCode", verifyCode);
    if (!Utils.isEmpty(nickName)) {
      params.put("nickName", nickName);
    }
    StringRequest stringRequest = buildStringRequest(REGISTER, params);
    MatrixCallback<String> wrap = new AccountStorageCallback(callback);
    service.requestAsync(stringRequest, wrap);
  }

  /**
   * Only negative templates are rejected; zero is accepted and sent as an integer parameter.
   */
  public void requireVerifyCode(String account, int template, MatrixCallback<Void> callback) {
    Utils.assertNotEmpty(account, "Account");

    if (template < 0) {
      throw new IllegalArgumentException("Invalid template number");
    }
    Map<String, Object> params = new HashMap<>();
    params.put("account", account);
    params.put("template", template);
    StringRequest stringRequest = buildStringRequest(SEND_VERIFY_CODE, params);
    MatrixCallback<String> wrap = new DelegateCallback(callback);
    service.requestAsync(stringRequest, wrap);
  }

  /**
   * Only the verify code is checked here; the account is sent as given. The callback receives the
   * response's "valid" field.
   */
  public void checkVerifyCode(String account, String verifyCode, final MatrixCallback<Boolean> callback) {
    Utils.assertNotEmpty(verifyCode, "Verify code");
    Map<String, Object> params = new HashMap<>();
    params.put("account", account);
    params.put("verifyCode", verifyCode);
    StringRequest stringRequest = buildStringRequest(CHECK_VERIFY_CODE, params);
    MatrixCallback<String> wrap = new MatrixCallback<String>() {
      @Override
      public void success(String result) {
        boolean valid = GsonUtil.parseBoolean(result, "valid");
        callback.success(valid);
      }

      @Override
      public void error(MatrixError matrixError) {
        callback.error(matrixError);
      }
    };
    service.requestAsync(stringRequest, wrap);
  }

  /**
   * Both conditions must hold: a stored user id of 0 or less means logged out even with a live
   * refresh token, and an expired refresh token means logged out even with a stored id.
   */
  public boolean isLogin() {
    return AccountStorage.restoreUserId() > 0 && !AccountStorage.TokenType.Refresh.isExpire();
  }

  /**
   * Has no isLogin pre-check and does not check oldPassword. The server's response replaces the
   * stored user result through AccountStorageCallback.
   */
  public void changePassword(String oldPassword, String newPassword, MatrixCallback<User> callback) {
    Utils.assertNotEmpty(newPassword, "New password");
    Map<String, Object> params = new HashMap<>();
    params.put("old", oldPassword);
    params.put("new", newPassword);
    StringRequest stringRequest = buildStringRequest(CHANGE_PASSWORD, params);
    MatrixCallback<String> wrap = new AccountStorageCallback(callback);
    service.requestAsync(stringRequest, wrap);
  }

  /**
   * Only the verify code is checked locally. A successful reset stores the returned user result as
   * the current session.
   */
  public void resetPassword(String account, String password, String verifyCode, MatrixCallback<User> callback) {
    Utils.assertNotEmpty(verifyCode, "Verify code");
    Map<String, Object> params = new HashMap<>();
    params.put("account", account);
    params.put("password", password);
    params.put("verifyCode", verifyCode);
    StringRequest stringRequest = buildStringRequest(RESET_PASSWORD, params);
    MatrixCallback<String> wrap = new AccountStorageCallback(callback);
    service.requestAsync(stringRequest, wrap);
  }

  /**
   * A descriptor is built per call with the single-argument ServiceApi constructor. The
   * "userProfile" element of the response is parsed into a generic map.
   */
  public void getUserProfile(final MatrixCallback<Map<String, Object>> callback) {
    ServiceApi serviceApi = new ServiceApi("getUserProfile");
    StringRequest stringRequest = buildStringRequest(serviceApi, null);
    service.requestAsync(stringRequest, new MatrixCallback<String>() {
      @Override
      public void success(String result) {
        Map<String, Object> map = GsonUtil.parseElement(result, "userProfile", new TypeToken<Map<String, Object>>() {
        });
        callback.success(map);
      }

      @Override
      public void error(MatrixError matrixError) {
        callback.error(matrixError);
      }
    });
  }

  /**
   * The caller's map is nested under the "userProfile" key instead of being sent as top-level
   * parameters.
   */
  public void setUserProfile(Map<String, Object> userProfile, final MatrixCallback<Void> callback) {
    Map<String, Object> params = new HashMap<>();
    params.put("userProfile", userProfile);
    ServiceApi serviceApi = new ServiceApi("setUserProfile");
    StringRequest stringRequest = buildStringRequest(serviceApi, params);
    service.requestAsync(stringRequest, new DelegateCallback(callback));
  }


  /**
   * The StringRequest is built only to get the endpoint URL and its headers; the bytes go out as a
   * multipart "file" part declared image/png with an empty filename.
   */
  public void uploadAvatar(byte[] content, MatrixCallback<Integer> progress, MatrixCallback<Void> callback) {
    StringRequest stringRequest = new StringRequest(UPLOADPIC, null, null, "application/octet-stream");
    String url = service.apiUrl(stringRequest.api.name, null);
    MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
    MediaType mediaType = MediaType.parse("image/png");
    RequestBody requestBody = RequestBody.create(mediaType, content);
    multipartBuilder.addFormDataPart("file", "", requestBody);
    upload(url, stringRequest.headers, multipartBuilder.build(), progress, callback);
  }

  /**
   * Same as the byte variant, except the part's filename is taken from the file.
   */
  public void uploadAvatar(File file, MatrixCallback<Integer> progress, MatrixCallback<Void> callback) {
    StringRequest stringRequest = new StringRequest(UPLOADPIC, null, null, "application/octet-stream");
    String url = service.apiUrl(stringRequest.api.name, null);
    MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
    MediaType mediaType = MediaType.parse("image/png");
    RequestBody requestBody = RequestBody.create(mediaType, file);
    multipartBuilder.addFormDataPart("file", file.getName(), requestBody);
    upload(url, stringRequest.headers, multipartBuilder.build(), progress, callback);
  }

  /**
   * Adds a Content-Mode header to the request's header map before uploading. Otherwise the same as
   * uploadAvatar(File).
   */
  public void uploadPic(File file, MatrixCallback<Integer> progress, String contentMode, MatrixCallback<Void> callback) {
    StringRequest stringRequest = new StringRequest(UPLOADPIC, null, null, "application/octet-stream");
    String url = service.apiUrl(stringRequest.api.name, null);
    MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
    MediaType mediaType = MediaType.parse("image/png");
    RequestBody requestBody = RequestBody.create(mediaType, file);
    multipartBuilder.addFormDataPart("file", file.getName(), requestBody);
    stringRequest.headers.put("Content-Mode", contentMode);
    upload(url, stringRequest.headers, multipartBuilder.build(), progress, callback);
  }

  /**
   * Each call builds its own OkHttpClient with 30-second read and write timeouts, and adds the
   * progress interceptor only when progress is non-null. Callbacks run on OkHttp's callback
   * thread, not the caller's.
   */
  private void upload(String url, Map<String, String> headers, RequestBody requestBody, final MatrixCallback<Integer> progress, final MatrixCallback<Void> callback) {
    Request.Builder builder = new Request.Builder().url(url).post(requestBody);
    if (headers != null) {
      for (Map.Entry<String, String> en : headers.entrySet()) {
        builder.addHeader(en.getKey(), en.getValue());
      }
    }
    OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
    clientBuilder.readTimeout(30, TimeUnit.SECONDS);
    clientBuilder.writeTimeout(30, TimeUnit.SECONDS);

    if (progress != null) {
      clientBuilder.addNetworkInterceptor(new ProgressInterceptor(progress));
    }
    OkHttpClient client = clientBuilder.build();
    Call call = client.newCall(builder.build());
    call.enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        callback.error(new MatrixError(e));
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        try {
          // Outcomes: a non-2xx status gives a MatrixError carrying the HTTP code; a 2xx response
          // whose X-Zc-Msg-Name header is not "X-Zc-Ack" has its body parsed as a MatrixError;
          // anything else is success(null).
          if (!response.isSuccessful()) {
            callback.error(new MatrixError(response.code(), "Http error"));
          } else if (!"X-Zc-Ack".equals(response.header("X-Zc-Msg-Name"))) {
            callback.error(new Gson().fromJson(response.body().string(), MatrixError.class));
          } else {
            callback.success(null);
          }
        } finally {
          // The response is closed in finally so its connection is released even if parsing or the
          // callback throws.
          response.close();
        }
      }
    });
  }

  /**
   * Passes null as the second StringRequest argument and always uses the JSON content type.
   */
  private StringRequest buildStringRequest(ServiceApi api, Map<String, Object> parameters) {
    return new StringRequest(api, null, parameters, "application/json;charset=utf-8");
  }

  /**
   * Wraps a string callback: on success it stores the result under the "_avatar" profile key, and
   * only after that write succeeds does it forward the original result. A failure at either step
   * goes to callback.error.
   */
  private MatrixCallback<String> buildProfileCallback(final MatrixCallback<String> callback) {
    return new MatrixCallback<String>() {
      @Override
      public void success(final String result) {
        Map<String, Object> map = new HashMap<>();
        map.put("_avatar", result);
        AccountManager.this.setUserProfile(map, new MatrixCallback<Void>() {
          @Override
          public void success(Void aVoid) {
            callback.success(result);
          }

          @Override
          public void error(MatrixError matrixError) {
            callback.error(matrixError);
          }
        });
      }

      @Override
      public void error(MatrixError matrixError) {
        callback.error(matrixError);
      }
    };
  }


  /**
   * Synchronous and throwing, unlike most methods here. Because isLogin requires an unexpired
   * refresh token, a session whose refresh token has already expired cannot be renewed through
   * this method.
   */
  public void updateAccessToken() throws MatrixError {
    if (!isLogin()) {
      throw new MatrixError(MatrixError.NO_LOGIN, "Login required");
    }

    StringRequest stringRequest = new StringRequest(UPDATE_ACCESS_TOKEN, null);
    // The request is signed with the stored refresh token, and the returned user result replaces
    // the stored one.
    stringRequest.reSignRequest(stringRequest, AccountStorage.TokenType.Refresh.restore());
    String response = service.request(stringRequest);
    AccountStorage.UserResult userResult = new Gson().fromJson(response, AccountStorage.UserResult.class);
    try {
      AccountStorage.saveUserResult(userResult);
    } catch (ParseException e) {
      throw new MatrixError(e);
    }
  }

  /**
   * Parses the response into a UserResult and saves it before calling success, so the caller's
   * callback already sees the new session in AccountStorage.
   */
  private static class AccountStorageCallback implements MatrixCallback<String> {
    private final MatrixCallback<User> callback;

    public AccountStorageCallback(MatrixCallback<User> callback) {
      this.callback = callback;
    }

    @Override
    public void success(String result) {
      try {
        AccountStorage.UserResult userResult = new Gson().fromJson(result, AccountStorage.UserResult.class);
        AccountStorage.saveUserResult(userResult);
        callback.success(userResult);
      } catch (ParseException e) {
        e.printStackTrace();
        // A save failure is reported as an error even though the server call succeeded.
        callback.error(new MatrixError(e));
      }
    }

    @Override
    public void error(MatrixError matrixError) {
      callback.error(matrixError);
    }
  }
}
