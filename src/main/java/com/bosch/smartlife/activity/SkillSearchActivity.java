/*
 * Runs a keyword search for skills and pages through the results in a three-column grid. Pressing
 * Enter in the search field calls doSearch, which restarts at page one and replaces the adapter's
 * data. The ScrollRefreshView's load-more callback calls searchMoreData, which asks for the next
 * page with the same stored keyword and appends it. Both requests share mKey and mPageIndex, so a
 * load-more only makes sense after a successful search. Tapping a grid item opens
 * SkillDetailActivity for that skill.
 */
package com.bosch.smartlife.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bosch.smartlife.R;
import com.bosch.smartlife.adapter.SkillListAdapter;
import com.bosch.smartlife.control.ScrollRefreshView;
import com.bosch.smartlife.data.SkillListResult;
import com.bosch.smartlife.data.SkillResult;
import com.bosch.smartlife.tools.SystemTools;
import com.bosch.smartlife.webInterface.HttpHelper;
import com.bosch.smartlife.webInterface.WebAPI;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SkillSearchActivity extends ImmersiveActivity implements View.OnClickListener, TextView.OnEditorActionListener,
        ScrollRefreshView.OnLoadMore, SkillListAdapter.OnItemClick {

    private EditText txtKey;
    /**
     * Sent as pageSize on every request; with three columns a full page of 24 fills 8 rows.
     */
    private static final int PAGE_SIZE = 24;
    /**
     * Keyword of the last accepted search; load-more reuses it, so editing the field without
     * pressing Enter does not change the paged query.
     */
    private String mKey;
    /**
     * Next page to request: doSearch resets it to 1 and bumps it to 2 on success, then each
     * non-empty load-more asks for 2, 3, … and advances it.
     */
    private int mPageIndex = 1;
    private SkillListAdapter mAdapter;
    private ScrollRefreshView mScrollRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skill_search);

        findViewById(R.id.btnCancel).setOnClickListener(this);
        txtKey = (EditText) findViewById(R.id.txtKey);
        txtKey.setOnEditorActionListener(this);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mScrollRefresh = (ScrollRefreshView) findViewById(R.id.scrollRefresh);
        mScrollRefresh.setOnLoadMore(this);

        mAdapter = new SkillListAdapter();
        mAdapter.setOnItemClick(this);
        // Three columns; canScrollVertically returns false so the RecyclerView never scrolls
        // vertically itself, and paging is driven by mScrollRefresh's load-more callback.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };

        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnCancel:
                finish();
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // keyEvent is null when the action comes from an IME action button, so only a hardware
        // Enter key-down starts a search and the matching key-up does not search twice.
        if (keyEvent != null) {
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                doSearch();
                SystemTools.hideKeybord(textView);
            }
        }

        // Returning false leaves the editor's default handling of the action in place.
        return false;
    }

    private void doSearch() {
        String key = txtKey.getText().toString().trim();
        // Empty or whitespace-only input shows a tip and keeps the previous keyword, page index
        // and results.
        if ("".equals(key)) {
            showTip(R.string.val_key_word_lack);
            return;
        }

        mKey = key;
        mPageIndex = 1;
        // Re-enables load-more, which an earlier search may have turned off when it ran out of
        // pages.
        mScrollRefresh.setLoadable(true);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("keyword", mKey);
            jsonObject.put("pageIndex", mPageIndex);
            jsonObject.put("pageSize", PAGE_SIZE);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SkillSearchActivity me = this;

        HttpHelper.create(WebAPI.GetAbleAPI("/speaker/skill/getSkillDetailByKey"))
                .setActivity(this)
                .fillReuslt(new SkillListResult())
                .onComplete(res -> {
                    SkillListResult rst = (SkillListResult) res;
                    if (rst.isSuccess()) {
                        // The new list replaces the old one; the page index advances even when the
                        // list is empty, in which case a no-record tip is shown.
                        mAdapter.setData(rst.getData());
                        mPageIndex++;
                        if (rst.getData().size() == 0)
                            me.showTip(R.string.no_qualified_record);
                    } else {
                        // On failure the index stays at 1 and the previous results remain in the
                        // adapter.
                        me.showTip(rst.getMsgInfo());
                    }
                }).postAsync(jsonObject);
    }

    private void searchMoreData() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("keyword", mKey);
            jsonObject.put("pageIndex", mPageIndex);
            jsonObject.put("pageSize", PAGE_SIZE);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SkillSearchActivity me = this;
        HttpHelper.create(WebAPI.GetAbleAPI("/speaker/skill/getSkillDetailByKey"))
                .setActivity(this)
                .fillReuslt(new SkillListResult())
                .onComplete(res -> {
                    SkillListResult rst = (SkillListResult) res;
                    if (rst.isSuccess()) {
                        List<SkillResult> skills = rst.getData();
                        // A non-empty page is appended and ends the loading state; an empty page
                        // means the end, so load-more stays off until the next doSearch.
                        if (skills.size() > 0) {
                            mAdapter.addDataAll(skills);
                            mScrollRefresh.stopLoading();

                            mPageIndex++;
                        } else {
                            me.showTip(R.string.no_more_data);
                            me.mScrollRefresh.setLoadable(false);
                        }

                    } else {
                        me.showTip(rst.getMsgInfo());
                    }
                }).postAsync(jsonObject);
    }

    @Override
    public void loadMore() {
        searchMoreData();
    }

    @Override
    public void itemClick(View view, SkillResult skill) {
        // The detail screen receives the skill's ID under the "skillID" extra.
        Intent intent = new Intent(this, SkillDetailActivity.class);
        intent.putExtra("skillID", skill.getSkillID());
        startActivity(intent);
    }
}
