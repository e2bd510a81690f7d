// Stand-in for CompatActivity of com.yanzhenjie:fragment 1.0.1 (not served), which Album 2.0.2's screens extend:
// shows its NoFragments one over another in the view that fragmentLayoutId() names, and hands a closed fragment's
// result to the one below it.
package com.yanzhenjie.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import java.util.LinkedList;

public abstract class CompatActivity extends AppCompatActivity {
    private final LinkedList<NoFragment> mFragments = new LinkedList<>();

    /** The view that holds the fragments. */
    protected abstract int fragmentLayoutId();

    public final <T extends NoFragment> T fragment(Class<T> type, Bundle arguments) {
        return type.cast(Fragment.instantiate(this, type.getName(), arguments));
    }

    public final <T extends NoFragment> void startFragment(T fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!mFragments.isEmpty()) {
            transaction.hide(mFragments.getLast());
        }
        transaction.add(fragmentLayoutId(), fragment).commit();
        mFragments.add(fragment);
    }

    /** Closes the top fragment; false when it is the first one. */
    public boolean onBackStackFragment() {
        if (mFragments.size() < 2) {
            return false;
        }
        NoFragment top = mFragments.removeLast();
        NoFragment below = mFragments.getLast();
        getSupportFragmentManager().beginTransaction().remove(top).show(below).commit();
        if (top.mRequestCode >= 0) {
            below.onFragmentResult(top.mRequestCode, top.mResultCode, top.mResult);
        }
        return true;
    }
}
