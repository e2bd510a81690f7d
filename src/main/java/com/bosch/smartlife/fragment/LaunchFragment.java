/*
 * One welcome page of the first-launch sequence. Its image and button visibility are set through
 * the chained setImage and showButton calls, and onCreateView applies both. The experience button
 * asks the host to check login only when that host is a LaunchActivity.
 */
package com.bosch.smartlife.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.bosch.smartlife.R;
import com.bosch.smartlife.activity.LaunchActivity;

/**
 * 首次打开应用的欢迎页
 */
public class LaunchFragment extends Fragment {

    /**
     * 图片资源编号
     */
    private int mImageResID;

    /**
     * 是否显示按钮
     */
    private boolean mIsShowButton;

    /**
     * 设定启动页面图片资源编号
     *
     * @param resID 图片资源编号
     * @return 启动页面
     */
    public LaunchFragment setImage(int resID) {
        // The value is read only in onCreateView, so it must be set before the view is created to
        // take effect.
        this.mImageResID = resID;
        return this;
    }

    /**
     * 设定是否显示按钮
     *
     * @param isShow 是否显示体验按钮
     * @return 启动页面
     */
    public LaunchFragment showButton(boolean isShow) {
        this.mIsShowButton = isShow;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_launch, container, false);

        ((ImageView) view.findViewById(R.id.imgLaunch))
                .setImageResource(mImageResID);

        Button btn = view.findViewById(R.id.btnExperience);
        btn.setVisibility(mIsShowButton ? View.VISIBLE : View.GONE);
        // Under any host other than LaunchActivity, the button does nothing.
        btn.setOnClickListener(v -> {
            FragmentActivity activity = getActivity();
            if (activity instanceof LaunchActivity) {
                ((LaunchActivity) activity).checkLogin();
            }
        });

        return view;
    }
}
