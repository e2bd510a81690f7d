/*
 * A FrameLayout that, on Android M and above, sets its top padding to the system status bar
 * height, so its children sit below a status bar drawn over it. Every constructor stores the
 * context and then runs the same init.
 */
package com.bosch.smartlife.control;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ImmersiveHeader extends FrameLayout {

    /**
     * Kept for the resource lookup in getStatusBarHeight.
     */
    private Context mContext;


    public ImmersiveHeader(@NonNull Context context) {
        super(context);
        mContext = context;
        init();
    }

    public ImmersiveHeader(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        init();
    }

    public ImmersiveHeader(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;

        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ImmersiveHeader(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;

        init();
    }

    private void init() {

        // fit status bar on Android M and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // The top padding is replaced, not added to, so any top padding from XML is
            // overwritten; the left, right and bottom padding are kept.
            setPadding(getPaddingLeft(), getStatusBarHeight(), getPaddingRight(), getPaddingBottom());
        }
    }

    /**
     * Looks up the platform dimen named status_bar_height; getIdentifier returns 0 when it is
     * absent, and the result then stays 0, which leaves no top padding.
     */
    private int getStatusBarHeight() {
        int result = 0;
        Resources resources = mContext.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }

        return result;
    }

}
