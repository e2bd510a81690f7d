/*
 * Shows a paged grid of skills with pull-to-refresh and load-more on scroll. A first load or a
 * refresh resets to page 1 and replaces the adapter data, while each load-more asks for the next
 * page and appends it. mPageIndex is the shared state: it holds the next page to request and
 * advances after each successful load, except when a load-more returns an empty page. Tapping a
 * cell opens its detail screen, and onClick handles the search button and a dismissable tip bar.
 */
package com.bosch.smartlife.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch.smartlife.CurrentUser;
import com.bosch.smartlife.R;
import com.bosch.smartlife.activity.SkillDetailActivity;
import com.bosch.smartlife.activity.SkillSearchActivity;
import com.bosch.smartlife.activity.WebInterfaceActivity;
import com.bosch.smartlife.adapter.SkillListAdapter;
import com.bosch.smartlife.control.ScrollRefreshView;
import com.bosch.smartlife.data.SkillListResult;
import com.bosch.smartlife.data.SkillResult;
import com.bosch.smartlife.webInterface.HttpHelper;
import com.bosch.smartlife.webInterface.IWebAPIResult;
import com.bosch.smartlife.webInterface.WebAPI;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SkillFragment extends WebInterfaceFragment implements SwipeRefreshLayout.OnRefreshListener, ScrollRefreshView.OnLoadMore, SkillListAdapter.OnItemClick, View.OnClickListener {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout mSwipeRefresh;
    /**
     * Page size sent with every request; both loaders use it, so their pages line up.
     */
    private static final int PAGE_SIZE = 24;
    /**
     * Next page number to request; it starts at 1 and loadList resets it to 1.
     */
    private int mPageIndex = 1;
    private ScrollRefreshView mScrollRefresh;
    private LinearLayout llTopTips;
    private TextView btnTipConfirm;
    private SkillListAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_skill, container, false);
        this.recyclerView = view.findViewById(R.id.recyclerView);
        this.mSwipeRefresh = view.findViewById(R.id.swipeRefresh);
        this.mSwipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        this.mSwipeRefresh.setOnRefreshListener(this);
        this.mScrollRefresh = view.findViewById(R.id.scrollRefresh);
        // When the user scrolls to the bottom, ScrollRefreshView calls loadMore on this fragment.
        this.mScrollRefresh.setOnLoadMore(this);
        this.mScrollRefresh.requestFocus();

        this.llTopTips = view.findViewById(R.id.llTopTips);
        this.btnTipConfirm = view.findViewById(R.id.btnTipConfirm);
        // The confirm button only hides llTopTips, and nothing in this class shows it again.
        this.btnTipConfirm.setOnClickListener(this);

        view.findViewById(R.id.btnSearch).setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.mAdapter = new SkillListAdapter();
        this.mAdapter.setOnItemClick(this);

        // Three columns; because the manager reports that it cannot scroll vertically, the grid
        // does not scroll on its own and vertical scrolling is left to its parent views.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };

        this.recyclerView.setAdapter(this.mAdapter);
        this.recyclerView.setLayoutManager(layoutManager);

        //加载全部技能列表
        this.loadList();
    }

    private void loadList() {
        // The index is reset before the request is built, so a refresh always fetches page 1
        // whatever page load-more had reached.
        this.mPageIndex = 1;
        JSONObject json = new JSONObject();
        try {
            json.put("pageSize", PAGE_SIZE);
            json.put("pageIndex", this.mPageIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = WebAPI.GetAbleAPI("/speaker/skill/getSkillList");
        HttpHelper.create(url).setActivity((WebInterfaceActivity) getActivity()).fillReuslt(new SkillListResult()).onComplete((IWebAPIResult result) -> {
            SkillListResult skillListResult = (SkillListResult) result;
            // The refresh spinner is stopped on both success and failure.
            this.mSwipeRefresh.setRefreshing(false);
            if (skillListResult.isSuccess()) {
                List<SkillResult> dataList = skillListResult.getData();
                // The data is replaced rather than appended. Loading is re-enabled here, so a
                // refresh lifts any stop set by loadMoreData. Example: after a refresh mPageIndex
                // is 2, so the next load-more requests page 2 (items 25 to 48) and leaves the
                // index at 3.
                this.mAdapter.setData(dataList);
                this.mScrollRefresh.setLoadable(true);
                this.mPageIndex++;
            } else {
                int errorCode = skillListResult.getErrorCode();
                //login validate failed
                if (errorCode == 3511 || errorCode == 3516 || errorCode == 3515 || errorCode == 21 || errorCode == 3501) {
                    CurrentUser.reLogin(this.getContext());
                } else {
                    this.showTip(skillListResult.getMsgInfo());
                }
            }
        }).postAsync(json);
    }

    private void loadMoreData() {
        JSONObject json = new JSONObject();
        try {
            json.put("pageSize", PAGE_SIZE);
            // Uses the current index without resetting it, so each call continues from the last
            // successful page.
            json.put("pageIndex", this.mPageIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = WebAPI.GetAbleAPI("/speaker/skill/getSkillList");
        HttpHelper.create(url).setActivity((WebInterfaceActivity) getActivity()).fillReuslt(new SkillListResult()).onComplete((IWebAPIResult result) -> {
            SkillListResult listResult = (SkillListResult) result;
            this.mSwipeRefresh.setRefreshing(false);
            if (listResult.isSuccess()) {
                List<SkillResult> dataList = listResult.getData();
                // An empty page is treated as the end, and load-more stays off until the next
                // refresh. A failed request also switches it off, and unlike loadList this path
                // never triggers reLogin.
                if (dataList.size() > 0) {
                    this.mAdapter.addDataAll(dataList);
                    this.mScrollRefresh.stopLoading();
                    this.mPageIndex++;
                } else {
                    this.showTip(R.string.no_more_data);
                    this.mScrollRefresh.setLoadable(false);
                }
            } else {
                this.showTip(listResult.getMsgInfo());
                this.mScrollRefresh.setLoadable(false);
            }
        }).postAsync(json);
    }

    @Override
    public void onRefresh() {
        this.loadList();
    }

    @Override
    public void loadMore() {
        this.loadMoreData();
    }

    @Override
    public void itemClick(View view, SkillResult skillInfo) {
        //打开详情页面
        Intent intent = new Intent(this.getContext(), SkillDetailActivity.class);
        // The detail screen receives only the skill id, under "skillID".
        intent.putExtra("skillID",skillInfo.getSkillID());
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnSearch) {
            //打开搜索页面
            startActivity(new Intent(getContext(), SkillSearchActivity.class));
        } else if (id == R.id.btnTipConfirm) {
            this.llTopTips.setVisibility(View.GONE);
        }
    }
}
