/*
 * Dialog that only displays the progress layout, with no text or buttons wired up.
 */
package com.elretia.driver.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elretia.driver.R;

public class DialogProgress extends Dialog {
    private TextView content;
    private TextView cancelBtn,okBtn;

    public DialogProgress(Context context) {
        super(context, R.style.CustomDialog);
        setCustomDialog();
        // Back presses and outside taps do not close it, so the caller must dismiss it.
        setCancelable(false);
    }

    private void setCustomDialog() {
        View mView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_progress, null);
        super.setContentView(mView);
    }
}
