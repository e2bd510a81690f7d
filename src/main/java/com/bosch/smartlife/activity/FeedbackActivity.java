/*
 * Collects feedback text, one category from five radio buttons and attached photos, then submits
 * them. Photos come from the album picker and are placed as thumbnails before the last child of
 * llPhotoList, each tagged with its File. addFeedback gathers those files and chains their uploads
 * through uploadPhotos. Only after the last upload does it start the thread that submits the
 * feedback. The progress bar and disabled button stay until success opens the success screen and
 * finishes, or any failure restores them. A camera capture path starts from the permission result.
 */
package com.bosch.smartlife.activity;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.privatization.app.AccountManager;
import galbetia.matrix.privatization.app.Matrix;
import galbetia.matrix.privatization.ext.FeedbackHelper;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.smartlife.R;
import com.bosch.smartlife.Setting;
import com.bosch.smartlife.control.ThumbnailImageView;
import com.bosch.smartlife.tools.SystemTools;
import com.yanzhenjie.album.Action;
import com.yanzhenjie.album.Album;
import com.yanzhenjie.album.AlbumFile;
import com.yanzhenjie.album.api.widget.Widget;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FeedbackActivity extends ImmersiveActivity
        implements TextWatcher, View.OnClickListener, Action<ArrayList<AlbumFile>> {
    /**
     * Compared with the total child count of the photo row in addPhoto, not just the thumbnails.
     */
    private static final int MAX_IMAGE_COUNT = 5;

    /**
     * File of the most recently picked or captured photo; addPhoto reads it, so it must be
     * assigned first.
     */
    private File photoFile;
    private static final int REQUEST_TAKE_PHOTO = 1;

    private TextView txtContent;
    Button btnFeedback;
    ProgressBar progressBar;
    private TextView txtStateText;
    private ImageView imgCamera;
    private LinearLayout llPhotoList;
    /**
     * The five category buttons are kept as a single choice by hand in setFeedbackType, not by a
     * RadioGroup.
     */
    private List<RadioButton> radioButtonList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        txtContent = findViewById(R.id.txtContent);
        txtContent.addTextChangedListener(this);
        txtStateText = findViewById(R.id.txtStateText);

        btnFeedback = findViewById(R.id.btnFeedback);
        btnFeedback.setOnClickListener(this);

        imgCamera = findViewById(R.id.imgCamera);
        imgCamera.setOnClickListener(this);
        llPhotoList = findViewById(R.id.llPhotoList);

        progressBar = findViewById(R.id.progressBar);

        initRadio();
    }

    @SuppressLint("FindViewByIdCast")
    private void initRadio(){
        radioButtonList=new ArrayList<>();
        radioButtonList.add((RadioButton)findViewById(R.id.rbDeviceAdd));
        radioButtonList.add((RadioButton)findViewById(R.id.rbDistributionNetwork));
        radioButtonList.add((RadioButton)findViewById(R.id.rbFunctionAndDesign));
        radioButtonList.add((RadioButton)findViewById(R.id.rbOther));
        radioButtonList.add((RadioButton)findViewById(R.id.rbUser));
        for(RadioButton rb:radioButtonList){
            rb.setOnClickListener(this);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Shows the current length over 100, e.g. 37 characters gives "37/100"; nothing here
        // enforces the limit.
        String str = String.format("%d/100", s.length());
        txtStateText.setText(str);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onClick(View v) {
        int id =v.getId();

        if (id == R.id.btnFeedback) {
            addFeedback();
        } else if (id == R.id.imgCamera) {
            selectPhoto();
        }else if(v instanceof RadioButton){
            setFeedbackType(id);
        }else if(v instanceof ThumbnailImageView){
            delPhoto(v);
        }
    }

    private void selectPhoto(){
        Widget widget = Widget.newDarkBuilder(this)
                .title(R.string.title_pic_select)
                .build();

        // Single choice with the picker's own camera enabled; the result arrives in onAction with
        // request code 0.
        Album.image(this)
                .singleChoice()
                .widget(widget)
                .requestCode(0)
                .camera(true)
                .columnCount(3)
                .onResult(this)
                .start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,@NonNull int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied permission shows a tip and stops. The camera starts only when none are
        // denied, which includes an empty result array.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(this, R.string.need_permission, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        //权限申请成功
        startCamera();
    }

    private void delPhoto(View v){
        new AlertDialog.Builder(this)
                .setMessage(R.string.confirm_delete_photo)
                .setPositiveButton(R.string.delete, (dialog, which) -> {
                    // Removing the thumbnail also drops its file from the submission, since
                    // addFeedback reads files from the row's children. The camera icon is shown
                    // again.
                    llPhotoList.removeView(v);
                    imgCamera.setVisibility(View.VISIBLE);
                })
                .setNegativeButton(R.string.cancel,null)
                .show();
    }

    private void startCamera(){
        Intent intent = new Intent();
        // Named by the current time in milliseconds, so each capture gets its own file.
        photoFile = SystemTools.CreateFile(System.currentTimeMillis() + ".jpg");
        Uri photoUri;

        // From Android N a file URI cannot be handed to another app, so a FileProvider content URI
        // with a read grant is used; older versions use the plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            photoUri = FileProvider.getUriForFile(this, "com.bosch.smartlife.getphoto", photoFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            photoUri = Uri.fromFile(photoFile);
        }

        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    private void addFeedback() {
        final String comment = txtContent.getText().toString();
        // Only a fully empty text is rejected; whitespace passes.
        if (comment.equals("")) {
            showTip(R.string.val_feedback_content);
            return;
        }

        final FeedbackActivity activity=this;
        // The thread is only built here. uploadPhotos starts it after the last photo is uploaded,
        // or at once if there are none.
        Thread thread= new Thread(() -> {
            FeedbackHelper.submitFeedback(Setting.SUBDOMAIN_SOUND_BOX, "SmartSound", getFeedbackType(), comment, "model", null, new MatrixCallback<Void>() {
                @Override
                public void success(Void v) {
                    activity.runOnUiThread(() -> {
                        activity.startActivity(new Intent(activity,FeedbackSuccessActivity.class));

                        progressBar.setVisibility(View.GONE);
                        btnFeedback.setClickable(true);

                        activity.finish();
                    });
                }

                @Override
                public void error(MatrixError error) {
                    activity.runOnUiThread(() -> {
                            progressBar.setVisibility(View.GONE);
                            btnFeedback.setClickable(true);

                            activity.showTip(error.getMessage());
                    });
                }
            });

        });
        // Files come from the thumbnail tags in row order; other children are skipped.
        List<File> photos = new ArrayList<>();
        for (int i = 0; i < llPhotoList.getChildCount(); i++) {
            if (llPhotoList.getChildAt(i) instanceof ThumbnailImageView) {
                photos.add((File) llPhotoList.getChildAt(i).getTag());
            }
        }
        uploadPhotos(photos, thread::start);

        // Set after the uploads begin. Each success and error callback reverses it on the UI
        // thread.
        progressBar.setVisibility(View.VISIBLE);
        btnFeedback.setClickable(false);
    }

    // 依次上传反馈附带的图片, 全部上传后再提交反馈
    private void uploadPhotos(List<File> photos, Runnable then) {
        // Uploads one file per call and recurses on success. Example: two photos upload the first,
        // then the second, then run the submit. The first failure stops the chain, so later photos
        // and the feedback itself are not sent.
        if (photos.isEmpty()) {
            then.run();
            return;
        }
        // remove(0) consumes the list passed in, which is how the recursion advances.
        Matrix.accountManager().uploadPic(photos.remove(0), null, AccountManager.UPLOAD_FEEDBACK, new MatrixCallback<Void>() {
            @Override
            public void success(Void v) {
                uploadPhotos(photos, then);
            }

            @Override
            public void error(MatrixError error) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    btnFeedback.setClickable(true);

                    showTip(error.getMessage());
                });
            }
        });
    }


    /**
     * Returns the text of the first checked button, or an empty string if none is checked.
     */
    private String getFeedbackType(){
        for(RadioButton rb:radioButtonList){
            if(rb.isChecked()){
                return rb.getText().toString();
            }
        }
        return "";
    }

    private void setFeedbackType(int id){
        for(RadioButton rb:radioButtonList){
            // Checks only the clicked button and unchecks every other.
            rb.setChecked(rb.getId()==id);
        }
    }

    private void addPhoto() {
        ThumbnailImageView photo=new ThumbnailImageView(this);
        // Thumbnails are 60dp square with a 10dp right margin.
        int size_x = SystemTools.dip2px(this, 60);
        int size_y = SystemTools.dip2px(this, 60);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size_x, size_y);
        params.rightMargin = SystemTools.dip2px(this, 10);
        photo.setLayoutParams(params);

        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photo.setImage(photoFile.getAbsolutePath());
        photo.setTag(photoFile);
        photo.setOnClickListener(this);
        // Inserted before the last child, which stays last. If the row holds that child plus four
        // thumbnails, a fifth makes six children and hides the camera.
        llPhotoList.addView(photo,llPhotoList.getChildCount()-1);

        if(llPhotoList.getChildCount()>MAX_IMAGE_COUNT){
            imgCamera.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAction(int requestCode, @NonNull ArrayList<AlbumFile> list) {
        // Only the first picked file is used; an empty result adds nothing.
        if(list.size()>0) {
            photoFile = new File(list.get(0).getPath());
            addPhoto();
        }
    }
}
