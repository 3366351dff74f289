/*
 * Modal dialog that collects one entry from the password layout and passes it to a CallbackInput.
 * The constructor inflates the layout, finds the views by their pwd ids and routes both buttons to
 * onClick. setContext sets the title and hint and returns the dialog for chaining. Confirm with an
 * empty field toasts the hint and keeps the dialog open. A non-empty entry goes to the callback
 * and the dialog is then cancelled.
 */
package com.elretia.driver.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elretia.driver.R;

public class ConfirmDialogInputPassword extends Dialog implements View.OnClickListener {
    CallbackInput callback;
    private TextView content;
    private EditText etComfirmInput;
    private TextView okBtn, cancelBtn;

    public ConfirmDialogInputPassword(Context context, CallbackInput callback) {
        super(context, R.style.CustomDialog);
        this.callback = callback;
        setCustomDialog();
    }

    private void setCustomDialog() {
        // Masking of the entry, if any, comes from this layout, since no input type is set here.
        View mView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_confirm_input_password, null);
        okBtn = (TextView) mView.findViewById(R.id.dialog_confirm_input_pwd_sure);
        cancelBtn = (TextView) mView.findViewById(R.id.dialog_confirm_input_pwd_cancle);
        content = (TextView) mView.findViewById(R.id.dialog_confirm_input_pwd_title);
        etComfirmInput = (EditText) mView.findViewById(R.id.dialog_confirm_input_pwd_val);
        okBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        super.setContentView(mView);
    }

    public ConfirmDialogInputPassword setContext(String title, String hint) {
        content.setText(title);
        etComfirmInput.setHint(hint);
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_confirm_input_pwd_cancle:
                cancel();
                break;
            case R.id.dialog_confirm_input_pwd_sure:
                // Only an empty field is refused, and no length or format rule is applied.
                if (etComfirmInput.getText().toString().length() == 0) {
                    Toast.makeText(getContext(), etComfirmInput.getHint(), Toast.LENGTH_SHORT).show();
                } else {
                    // The text is handed over before cancel runs.
                    callback.callback(etComfirmInput.getText().toString());
                    cancel();
                }
                break;
        }
    }
}
