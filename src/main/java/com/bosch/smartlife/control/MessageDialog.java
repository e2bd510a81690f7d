/*
 * A full-screen dialog that shows one string resource and a confirm button. It is made through
 * create, then optionally chained through disableCancel and onConfirm before being shown. onCreate
 * inflates the layout, stretches the window to match its parent and sets the message text.
 * Pressing confirm runs the listener and then dismisses the dialog.
 */
package com.bosch.smartlife.control;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bosch.smartlife.R;

public class MessageDialog extends Dialog implements View.OnClickListener {

    /**
     * A string resource id, not text; it is applied to txtMessage in onCreate.
     */
    private int mMessageResID;

    private OnConfirmListener onConfirm;

    public interface OnConfirmListener {
        void confirm();
    }

    /**
     * Private, so instances come only from create.
     */
    private MessageDialog(@NonNull Context context, int messageResID) {
        super(context, R.style.DialogTheme);

        mMessageResID = messageResID;
    }

    public static MessageDialog create(Context context, int messageResID) {
        return new MessageDialog(context, messageResID);
    }

    /**
     * Back presses and touches outside no longer close the dialog; confirm is then the only button
     * that closes it.
     */
    public MessageDialog disableCancel() {
        setCancelable(false);

        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_message);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();

            // Matching the parent in both directions, with zero decor padding, lets the layout
            // fill the screen.
            attributes.height = ViewGroup.LayoutParams.MATCH_PARENT;
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;

            window.getDecorView().setPadding(0, 0, 0, 0);

            // The changed attributes take effect on the window only once they are set back.
            window.setAttributes(attributes);
        }

        findViewById(R.id.btnConfirm).setOnClickListener(this);

        ((TextView) findViewById(R.id.txtMessage)).setText(mMessageResID);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnConfirm) {

            if (onConfirm != null)
                onConfirm.confirm();

            // The dialog closes after the listener returns, and it also closes when no listener is
            // set.
            this.dismiss();
        }
    }

    /**
     * The listener is read at click time, so it may be set before or after show.
     */
    public MessageDialog onConfirm(OnConfirmListener onConfirm) {
        this.onConfirm = onConfirm;
        return this;
    }
}
