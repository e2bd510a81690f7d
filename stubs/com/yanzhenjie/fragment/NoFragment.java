// Stand-in for NoFragment of com.yanzhenjie:fragment 1.0.1 (not served), which Album 2.0.2's fragments extend:
// a fragment of a CompatActivity with its own toolbar, that starts others for a result and closes with one.
package com.yanzhenjie.fragment;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.menu.ActionMenuItem;
import android.support.v7.widget.Toolbar;

public class NoFragment extends Fragment {
    int mRequestCode = -1;
    int mResultCode = Activity.RESULT_CANCELED;
    Bundle mResult;
    private Toolbar mToolbar;

    public final <T extends NoFragment> T fragment(Class<T> type, Bundle arguments) {
        return compat().fragment(type, arguments);
    }

    public final <T extends NoFragment> void startFragmentForResult(T fragment, int requestCode) {
        fragment.mRequestCode = requestCode;
        compat().startFragment(fragment);
    }

    /** The result of a fragment that this one started, once it has closed. */
    public void onFragmentResult(int requestCode, int resultCode, Bundle result) {
    }

    public final void setResult(int resultCode) {
        setResult(resultCode, null);
    }

    public final void setResult(int resultCode, Bundle result) {
        mResultCode = resultCode;
        mResult = result;
    }

    /** Closes this fragment, or the screen when it is the first. */
    public final void finish() {
        if (!compat().onBackStackFragment()) {
            compat().finish();
        }
    }

    /** The fragment's own toolbar, with its options menu. */
    public final void setToolbar(Toolbar toolbar) {
        mToolbar = toolbar;
        onCreateOptionsMenu(toolbar.getMenu(), getActivity().getMenuInflater());
        toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
    }

    public final void setTitle(CharSequence title) {
        mToolbar.setTitle(title);
    }

    public final void displayHomeAsUpEnabled(int icon) {
        displayHomeAsUpEnabled(ContextCompat.getDrawable(getContext(), icon));
    }

    /** The toolbar's up button, reported as the home item. */
    public final void displayHomeAsUpEnabled(Drawable icon) {
        mToolbar.setNavigationIcon(icon);
        mToolbar.setNavigationOnClickListener(v -> onOptionsItemSelected(new ActionMenuItem(getContext(), 0, android.R.id.home, 0, 0, null)));
    }

    private CompatActivity compat() {
        return (CompatActivity) getActivity();
    }
}
