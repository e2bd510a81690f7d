/*
 * Base fragment helpers: string tips show as long toasts, resource-id tips as short toasts, and
 * log writes debug lines under the applog tag.
 */
package com.bosch.smartlife.fragment;

import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

public class MingFragment extends Fragment {
    private static final String TAG = "applog";

    protected void showTip(String message) {
        Toast.makeText(this.getContext(), message, Toast.LENGTH_LONG).show();
    }

    protected void showTip(int messageId) {
        Toast.makeText(this.getContext(), messageId, Toast.LENGTH_SHORT).show();
    }

    protected void log(String info) {
        Log.d(TAG, info);
    }
}
