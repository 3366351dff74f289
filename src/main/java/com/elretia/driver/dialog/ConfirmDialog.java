package com.elretia.driver.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elretia.driver.R;

/**
 * Asks for confirmation with one line of text and two buttons in the CustomDialog style. The
 * constructor inflates dialog_confirm and wires both buttons to onClick, so the dialog is usable
 * as soon as it is built. setContext only sets the displayed text and returns the same dialog, so
 * calls can be chained before show. Tapping OK runs the callback first and then cancels; tapping
 * cancel just cancels.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {
    Callback callback;
    private TextView content;
    private TextView okBtn, cancelBtn;

    public ConfirmDialog(Context context, Callback callback) {
        super(context, R.style.CustomDialog);
        this.callback = callback;
        setCustomDialog();
    }

    private void setCustomDialog() {
        View mView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_confirm, null);
        okBtn = (TextView) mView.findViewById(R.id.dialog_confirm_sure);
        cancelBtn = (TextView) mView.findViewById(R.id.dialog_confirm_cancle);
        content = (TextView) mView.findViewById(R.id.dialog_confirm_title);
        okBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        super.setContentView(mView);
    }

    public ConfirmDialog setContext(String title) {
        content.setText(title);
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_confirm_cancle:
                cancel();
                break;
            case R.id.dialog_confirm_sure:
                callback.callback();
                cancel();
                break;
        }
    }
}
