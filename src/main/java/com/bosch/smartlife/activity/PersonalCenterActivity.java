/*
 * Profile screen showing phone number, nickname, avatar and the bind status of two external
 * accounts. Users can rename, change the avatar or password, and bind or unbind either account.
 * Rename and avatar changes go through Matrix.accountManager. On success they add "nickName" or
 * "userPhoto" to backIntent and call setResult(RESULT_OK), so the calling screen can refresh. The
 * avatar path runs changePhoto, then onAction (crop), onActivityResult, uploadPhoto and
 * getUserProfile(false). Both bind statuses are queried again in every onStart, and
 * mTaoBaoBingStatus decides what bindTmallAccount offers.
 */
package com.bosch.smartlife.activity;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.privatization.app.Matrix;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bosch.smartlife.CurrentUser;
import com.bosch.smartlife.R;
import com.bosch.smartlife.Setting;
import com.bosch.smartlife.control.ConfirmDialog;
import com.bosch.smartlife.data.HomeConnectAuthResult;
import com.bosch.smartlife.data.TaoBaoBindResult;
import com.bosch.smartlife.data.TaoBaoSessionResult;
import com.bosch.smartlife.tools.SystemTools;
import com.bosch.smartlife.webInterface.HttpHelper;
import com.bosch.smartlife.webInterface.HttpUtil;
import com.bosch.smartlife.webInterface.WebAPI;
import com.bosch.smartlife.webInterface.WebAPIResult;
import com.facebook.drawee.view.SimpleDraweeView;
import com.yanzhenjie.album.Action;
import com.yanzhenjie.album.Album;
import com.yanzhenjie.album.AlbumFile;
import com.yanzhenjie.album.api.widget.Widget;
import com.yanzhenjie.durban.Controller;
import com.yanzhenjie.durban.Durban;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PersonalCenterActivity extends ImmersiveActivity implements View.OnClickListener, Action<ArrayList<AlbumFile>> {
    private static final int REQUEST_TMALL_ACCOUNT = 1;
    /**
     * Built lazily by changeName and reused; txtNewNickName is null until the first changeName
     * call.
     */
    Dialog          dlgRename;
    TextView        txtNickName;
    EditText        txtNewNickName;

    private TextView txtBindStatus;
    private TextView txtHMBindStatus;
    private static final int REQUEST_CHANGE_PHOTO=2;

    /**
     * One intent collects both extras, so a rename followed by a photo change returns both values.
     */
    Intent          backIntent;
    SimpleDraweeView imgPhoto;
    private static final int TAOBAO_STATUS_UNKNOWN = 1;
    private static final int TAOBAO_STATUS_BIND    = 2;
    private static final int TAOBAO_STATUS_UNBIND  = 3;
    /**
     * Stays UNKNOWN until checkTmallBind gets a successful answer; while UNKNOWN, tapping the
     * account row does nothing.
     */
    private int mTaoBaoBingStatus=TAOBAO_STATUS_UNKNOWN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_center);
        findViewById(R.id.flChangePassword).setOnClickListener(this);
        findViewById(R.id.flTmallAccount).setOnClickListener(this);
        findViewById(R.id.btnChangeName).setOnClickListener(this);
        findViewById(R.id.btnHomeConnect).setOnClickListener(this);
        TextView txtPhone = (TextView)findViewById(R.id.txtPhone);
        txtPhone.setText(CurrentUser.getPhoneNumber());
        txtNickName=(TextView)findViewById(R.id.txtNickName);
        txtNickName.setText(CurrentUser.getNickName());
        imgPhoto=(SimpleDraweeView)findViewById(R.id.imgPhoto);
        imgPhoto.setOnClickListener(this);
        backIntent=new Intent();
        txtBindStatus = (TextView)findViewById(R.id.txtBindStatus);
        txtHMBindStatus = (TextView)findViewById(R.id.txtHMBindStatus);
        // true skips setting the activity result, because the initial load changes nothing the
        // caller must know about.
        getUserProfile(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Done in onStart rather than onCreate so the statuses refresh when the user returns from
        // the browser opened by bind or bindHomeConnect.
        checkTmallBind();
        checkHomeConnectBind();
    }

    /**
     * Receives the EditText in msg.obj, then clicks and focuses it and shows the keyboard.
     * changeName posts here 100 ms after showing the dialog, so the field exists on screen before
     * focus is requested.
     */
    private Handler mHandler = new Handler(msg -> {
        EditText editText= (EditText) msg.obj;
        editText.performClick();
        editText.requestFocus();
        SystemTools.showKeyboard(editText);
        return false;
    });

    @Override
    public void onClick(View v) {
        int id=v.getId();
        if(id==R.id.flChangePassword){
            startActivity(new Intent(PersonalCenterActivity.this, ChangePasswordActivity.class));
        }else if(id==R.id.flTmallAccount){
            bindTmallAccount();
        }else if(id==R.id.btnChangeName){
            changeName();
        }else if(id==R.id.btnClose || id==R.id.btnCancel) {
            SystemTools.hideKeybord(txtNewNickName);
            dlgRename.dismiss();
        }else if(id==R.id.btnConfirm){
            doChangeName();
        }else if(id==R.id.imgPhoto){
            changePhoto();
        }else if(id==R.id.btnHomeConnect){
            homeConnect();
        }
    }

    /**
     * Asks CurrentUser for the current status. Bound leads to an unbind confirmation, unbound to a
     * bind confirmation, and unknown to a tip; any other status does nothing.
     */
    private void homeConnect() {
        PersonalCenterActivity me = this;
        CurrentUser.withHomeConnect(this, (status,message)-> {
            if(status==CurrentUser.BIND_STATUS_BINDED){
                ConfirmDialog.create(me,R.string.home_connect_unbind_message)
                        .onConfirm(me::unBindHomeConnect)
                        .show();
            }else if(status==CurrentUser.BIND_STATUS_UNBIND){
                ConfirmDialog.create(me,R.string.bind_home_connect_tips)
                        .onConfirm(me::bindHomeConnect)
                        .show();

            }else if(status==CurrentUser.BIND_STATUS_UNKNOWN){
                me.showTip(R.string.bind_home_connect_unknown);
            }
        });
    }

    private void bindHomeConnect() {
        // getInstance supplies the result object that httpPostAsync fills; on success the returned
        // authorization URL is opened outside the app through ACTION_VIEW.
        HttpUtil.OnRequestComplete<HomeConnectAuthResult> callback=new HttpUtil.OnRequestComplete<HomeConnectAuthResult>() {
            @Override
            public HomeConnectAuthResult getInstance() {
                return new HomeConnectAuthResult();
            }

            @Override
            public void complete(HomeConnectAuthResult result) {
                if(result.isSuccess()){
                    Uri uri = Uri.parse(result.getUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                    startActivity(intent);
                }else{
                    showTip(result.getMsgInfo());
                }
            }
        };
        // bindHomeConnect, unBind, bind and checkTmallBind all send the same two headers, the
        // major domain and the user id as a decimal string, with the body "{}".
        Map<String,String> header = new HashMap<>();
        header.put("X-Zc-Major-Domain", Setting.MAJOR_DOMAIN);
        header.put("X-Zc-User-Id", Long.toString(CurrentUser.getUserID()));
        httpPostAsync(WebAPI.GetAbleAPI("/homeconnect/requestAuthorizeCode"),header,"{}",callback);
    }

    private void changePhoto() {
        Widget widget = Widget.newDarkBuilder(this)
                .title(R.string.title_photo_select)
                .build();
        // The picked image is delivered to onAction, since this activity implements Action, not to
        // onActivityResult.
        Album.image(this) // 选择图片。
                .singleChoice()
                .widget(widget)
                .requestCode(REQUEST_CHANGE_PHOTO)
                .camera(true) // Use camera
                .columnCount(3) // 指定 Grid 模式一行几个文件
                .onResult(PersonalCenterActivity.this)
                .start();
    }
    private void changeName() {
         // Built once, with the window forced to full width and height and no decor padding, so
         // the dialog layout fills the screen.
         if(dlgRename==null){
             dlgRename = new Dialog(this,R.style.DialogTheme);
             dlgRename.setContentView(R.layout.dialog_change_nickname);
             Window window = dlgRename.getWindow();
             if(window!=null){
                 WindowManager.LayoutParams layoutParams = window.getAttributes();
                 layoutParams.height=WindowManager.LayoutParams.MATCH_PARENT;
                 layoutParams.width=WindowManager.LayoutParams.MATCH_PARENT;
                 window.getDecorView().setPadding(0,0,0,0);
                 window.setAttributes(layoutParams);
             }

             txtNewNickName = (EditText) dlgRename.findViewById(R.id.txtNickName);

             dlgRename.findViewById(R.id.btnClose).setOnClickListener(this);
             dlgRename.findViewById(R.id.btnConfirm).setOnClickListener(this);
             dlgRename.findViewById(R.id.btnCancel).setOnClickListener(this);
         }
         // The current nickname is prefilled and fully selected, so typing replaces it.
         txtNewNickName.setText(txtNickName.getText());
         txtNewNickName.setSelection(0,txtNewNickName.getText().length());
         dlgRename.show();
        Message message=new Message();
        message.obj=txtNewNickName;
        mHandler.sendMessageDelayed(message,100);
    }

    private void doChangeName() {

        // Trimming first makes a whitespace-only entry count as empty, e.g. "  " becomes "" and
        // shows val_nick_name_lack.
        String nickName=txtNewNickName.getText().toString().trim();
        if("".equals(nickName)){
            showTip(R.string.val_nick_name_lack);
            return;
        }
        if(!SystemTools.checkNickName(nickName)){
            showTip(R.string.nickname_tip);
            return;
        }
        // The dialog is dismissed only on success; on error it stays open with the text intact for
        // another try.
        Matrix.accountManager().changeNickName(nickName, new MatrixCallback<Void>() {
            @Override
            public void success(Void aVoid) {
                runOnUiThread(()->{
                    txtNickName.setText(nickName);
                    CurrentUser.setNickName(nickName);
                    SystemTools.hideKeybord(txtNewNickName);
                    dlgRename.dismiss();
                    backIntent.putExtra("nickName", nickName);
                    setResult(RESULT_OK, backIntent);
                });
            }

            @Override
            public void error(MatrixError matrixError) {
                runOnUiThread(()->showTip(matrixError.getMessage()));
            }
        });
    }

    private void bindTmallAccount(){
        // Only the BIND and UNBIND states lead to a dialog.
        if(mTaoBaoBingStatus==TAOBAO_STATUS_BIND){
            PersonalCenterActivity me=this;
            ConfirmDialog.create(this,R.string.taobao_unbind_message)
                    .onConfirm(me::unBind)
                    .show();

        }else if(mTaoBaoBingStatus==TAOBAO_STATUS_UNBIND){
            PersonalCenterActivity me=this;
            ConfirmDialog.create(this,R.string.taobao_bind_message)
                    .onConfirm(me::bind)
                    .show();
        }
    }
    private void unBind() {
        HttpUtil.OnRequestComplete<WebAPIResult> callback=new HttpUtil.OnRequestComplete<WebAPIResult>() {
            @Override
            public WebAPIResult getInstance() {
                return new WebAPIResult();
            }

            @Override
            public void complete(WebAPIResult result) {
                // On success the local status, CurrentUser and label are updated directly, without
                // querying the server again.
                if(result.isSuccess()){
                    mTaoBaoBingStatus=TAOBAO_STATUS_UNBIND;
                    CurrentUser.unbindTaoBao();
                    txtBindStatus.setText(R.string.unbind);
                }else{
                    showTip(result.getMsgInfo());
                }
            }
        };
        Map<String,String> header = new HashMap<>();
        header.put("X-Zc-Major-Domain", Setting.MAJOR_DOMAIN);
        header.put("X-Zc-User-Id", Long.toString(CurrentUser.getUserID()));
        httpPostAsync(WebAPI.GetAbleAPI("/taobao/oauth2/unbind"),header,"{}",callback);
    }

    private void unBindHomeConnect(){
        PersonalCenterActivity me=this;
        // Unlike the other calls, this uses the HttpHelper builder with a null JSON body; the
        // result is cast back to WebAPIResult in onComplete.
        HttpHelper.create(WebAPI.GetAbleAPI("/homeconnect/unbindUserOauth"))
                .setActivity(this)
                .fillReuslt(new WebAPIResult())
                .onComplete(result -> {
                    WebAPIResult webResult = (WebAPIResult) result;
                    if(webResult.isSuccess()){
                        CurrentUser.unbindHomeConnect();
                        me.txtHMBindStatus.setText(R.string.unbind);
                    }else{
                        me.showTip(webResult.getMsgInfo());
                    }
                 })
                .postAsync((JSONObject) null);
    }

    private void bind() {
        HttpUtil.OnRequestComplete<TaoBaoBindResult> callback=new HttpUtil.OnRequestComplete<TaoBaoBindResult>() {
            @Override
            public TaoBaoBindResult getInstance() {
                return new TaoBaoBindResult();
            }

            @Override
            public void complete(TaoBaoBindResult result) {
                // This endpoint signals success with result code 1 rather than isSuccess, and its
                // redirect URL is opened outside the app.
                if(result.getResultCode()==1){
                    Uri uri = Uri.parse(result.getRedirectUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                    startActivity(intent);
                }else{
                    showTip(result.getErrorMessage());
                }
            }
        };
        Map<String,String> header = new HashMap<>();
        header.put("X-Zc-Major-Domain", Setting.MAJOR_DOMAIN);
        header.put("X-Zc-User-Id", Long.toString(CurrentUser.getUserID()));
        httpPostAsync(WebAPI.GetAbleAPI("/taobao/oauth2/requestAuthorizeCode"),header,"{}",callback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The cropper started in onAction uses REQUEST_CHANGE_PHOTO, so its result lands here;
        // only the first path is uploaded, and an empty list does nothing.
        if(requestCode==REQUEST_CHANGE_PHOTO){
            if(resultCode==RESULT_OK){
               ArrayList<String> paths = Durban.parseResult(data);
                if(paths.size()>0){
                    uploadPhoto(paths.get(0));
                }
            }
        }


    }

    private void uploadPhoto(String photoPath){
        log("upload:"+photoPath);
        File photoFile = new File(photoPath);
        // The file is uploaded under the "head" tag. Success reloads the profile, so the shown
        // avatar is the server's URL, not the local file.
        Matrix.accountManager().uploadPic(photoFile, null, "head", new MatrixCallback<Void>() {
            @Override
            public void success(Void aVoid) {
                getUserProfile(false);
            }

            @Override
            public void error(MatrixError matrixError) {
                runOnUiThread(()->showTip(matrixError.getMessage()));
            }
        });
    }
    /**
     * The profile request runs on a new thread. A success without an "imgUrl" key leaves the photo
     * and the result unchanged. isInit false marks a refresh after an upload.
     */
    final void getUserProfile(boolean isInit){
        new Thread(()->{

            Matrix.accountManager().getUserProfile(new MatrixCallback<Map<String, Object>>() {
                @Override
                public void success(Map<String, Object> userInfo) {
                    if(userInfo.containsKey("imgUrl")){
                        String imgUrl= userInfo.get("imgUrl").toString();
                        runOnUiThread(()->imgPhoto.setImageURI(imgUrl));
                        if(!isInit) {
                            backIntent.putExtra("userPhoto", imgUrl);
                            setResult(RESULT_OK, backIntent);
                        }
                    }
                }

                @Override
                public void error(MatrixError matrixError) {
                    runOnUiThread(()->showTip(matrixError.getMessage()));
                }
            });
        }).start();
    }

    @Override
    public void onAction(int requestCode, @NonNull ArrayList<AlbumFile> result) {
        // Crops only the first picked image to a 1:1 square of at most 300×300 JPEG at quality
        // 100, with scaling as the only gesture and the controller hidden. The cropped file's path
        // comes back to onActivityResult under REQUEST_CHANGE_PHOTO.
        if(result.size()>0) {
            Durban.with(this)
                    .title(getString(R.string.title_photo_select))
                    .inputImagePaths(result.get(0).getPath())
                    .outputDirectory(SystemTools.NewFile(""))
                    .maxWidthHeight(300, 300)
                    .aspectRatio(1, 1)
                    .compressFormat(Durban.COMPRESS_JPEG)
                    .compressQuality(100)
                    .gesture(Durban.GESTURE_SCALE)
                    .requestCode(REQUEST_CHANGE_PHOTO)
                    .controller(
                            Controller.newBuilder()
                                    .enable(false)
                                    .build())
                    .start();
        }
    }
    private void checkTmallBind() {
        HttpUtil.OnRequestComplete<TaoBaoSessionResult> callback=new HttpUtil.OnRequestComplete<TaoBaoSessionResult>() {
            @Override
            public TaoBaoSessionResult getInstance() {
                return new TaoBaoSessionResult();
            }

            @Override
            public void complete(TaoBaoSessionResult result) {
                // A successful answer counts as bound only when a session key is present; that key
                // is handed to CurrentUser.bindTaoBao.
                if(result.isSuccess()){
                    if(result.getSessionKey()!=null){
                        txtBindStatus.setText(R.string.bind);
                        mTaoBaoBingStatus=TAOBAO_STATUS_BIND;
                        CurrentUser.bindTaoBao(result.getSessionKey());
                    }else{
                        mTaoBaoBingStatus=TAOBAO_STATUS_UNBIND;
                    }
                }else{
                    // A failed check shows a tip and leaves mTaoBaoBingStatus as it was.
                    showTip(result.getMsgInfo());
                }
            }
        };
        Map<String,String> header = new HashMap<>();
        header.put("X-Zc-Major-Domain", Setting.MAJOR_DOMAIN);
        header.put("X-Zc-User-Id", Long.toString(CurrentUser.getUserID()));
        httpPostAsync(WebAPI.GetAbleAPI("/taobao/oauth2/getSessionKey"),header,"{}",callback);
    }

    private void checkHomeConnectBind() {
        // resetHCState is called before each query. Any status other than BIND_STATUS_BINDED,
        // unknown included, shows the unbind label.
        CurrentUser.resetHCState();
        PersonalCenterActivity me=this;
        CurrentUser.withHomeConnect(this,(status, message)->{
            if(status==CurrentUser.BIND_STATUS_BINDED){
                me.txtHMBindStatus.setText(R.string.bind);
            }else{
                me.txtHMBindStatus.setText(R.string.unbind);
            }
        });
    }

}
