/*
 * Shows the details of one skill: the skill ID comes from the "skillID" extra and is posted to the
 * skill-detail endpoint. The reply fills the cover image, provider, introduction and an
 * HTML-rendered example. The result is passed to the main thread before any view is touched, and a
 * failed result shows the server message instead.
 */
package com.bosch.smartlife.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.bosch.smartlife.R;
import com.bosch.smartlife.data.SkillDetailResult;
import com.bosch.smartlife.webInterface.HttpUtil;
import com.bosch.smartlife.webInterface.WebAPI;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SkillDetailActivity extends ImmersiveActivity {
    private SimpleDraweeView imgCover;
    private TextView txtProvider;
    private TextView txtIntro;
    private TextView txtExample;
    private int mSkillID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skill_detail);
        imgCover = (SimpleDraweeView) findViewById(R.id.imgCover);
        txtExample = (TextView) findViewById(R.id.txtExample);
        txtIntro = (TextView) findViewById(R.id.txtIntro);
        txtProvider = (TextView) findViewById(R.id.txtProvider);

        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent, and the request is still sent with skillId 0.
        mSkillID = intent.getIntExtra("skillID", 0);
        loadInfo();
    }

    private void loadInfo() {
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("skillId", mSkillID);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // No extra headers are sent; the skill ID in the body is the only request data.
        HashMap<String, String> header = new HashMap<String, String>();
        String url = WebAPI.GetAbleAPI("/speaker/skill/getSkillDetail");
        httpPostAsync(url, header, dataObj.toString(), new HttpUtil.OnRequestComplete<SkillDetailResult>() {
            @Override
            public SkillDetailResult getInstance() {
                return new SkillDetailResult();
            }

            @Override
            public void complete(SkillDetailResult result) {
                // updateInfo changes views, so it is posted to the main thread.
                runOnUiThread(() -> updateInfo(result));
            }
        });
    }

    /**
     * On success all four views are filled: the icon URL string is loaded into the drawee view,
     * and the sample is parsed as HTML so its markup shows formatted.
     */
    final void updateInfo(SkillDetailResult result) {
        if (result.isSuccess()) {
            imgCover.setImageURI(result.getIconUrl());
            txtProvider.setText(result.getProvider());
            txtIntro.setText(result.getIntro());
            txtExample.setText(Html.fromHtml(result.getSampleHtml()));
        } else {
            showTip(result.getMsgInfo());
        }
    }
}
