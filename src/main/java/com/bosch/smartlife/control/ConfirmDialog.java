/*
 * Shows a full-screen message dialog with confirm and cancel buttons. Callers build it with
 * create, attach a listener with onConfirm, then show it. Window sizing and button wiring happen
 * in onCreate when the dialog first appears.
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

/**
 * 带取消按钮的 MessageDialog
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {

    private int mMessageResID;

    private MessageDialog.OnConfirmListener onConfirm;

    private ConfirmDialog(@NonNull Context context, int messageResID) {
        super(context, R.style.DialogTheme);

        mMessageResID = messageResID;
    }

    public static ConfirmDialog create(Context context, int messageResID) {
        return new ConfirmDialog(context, messageResID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_confirm);

        // getWindow may return null, hence the check. The match-parent size plus zero decor
        // padding let the layout cover the whole screen.
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();

            attributes.height = ViewGroup.LayoutParams.MATCH_PARENT;
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;

            window.getDecorView().setPadding(0, 0, 0, 0);

            window.setAttributes(attributes);
        }

        findViewById(R.id.btnConfirm).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);

        ((TextView) findViewById(R.id.txtMessage)).setText(mMessageResID);
    }

    @Override
    public void onClick(View v) {
        // Either button dismisses the dialog. Only the confirm button runs the listener, and it
        // runs before the dismiss.
        if (v.getId() == R.id.btnConfirm && onConfirm != null)
            onConfirm.confirm();

        this.dismiss();
    }

    /**
     * Returns this so the listener can be chained onto create before show.
     */
    public ConfirmDialog onConfirm(MessageDialog.OnConfirmListener onConfirm) {
        this.onConfirm = onConfirm;
        return this;
    }
}
