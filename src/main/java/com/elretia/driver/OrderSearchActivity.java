/*
 * Dialog that collects a search kind from a spinner and a search text, and passes both to an
 * OrderSearchCallback when OK is pressed. The callback constructor inflates the layout, wires both
 * buttons and the spinner, and stores the callback. sel follows the spinner's current item and is
 * read at OK time.
 */
package com.elretia.driver;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class OrderSearchActivity extends Dialog implements View.OnClickListener {
    private TextView tvOk;
    private TextView tvCancel;
    private EditText etValue;
    /**
     * Default kind used until the spinner reports a selection. The spinner usually reports its
     * first item once laid out, which replaces this with an entry from R.array.orderSearchSel.
     */
    private String sel = "单号";

    OrderSearchCallback callback;

    /**
     * This constructor and the context-only one skip setCustomDialog and leave callback unset. The
     * edit box, the buttons and the callback are built only by the callback constructor.
     */
    public OrderSearchActivity() {
        super(null, 0);
    }

    public OrderSearchActivity(Context context) {
        super(context);
    }

    public OrderSearchActivity(Context context, OrderSearchCallback okListener) {
        super(context, R.style.CustomDialog);

        setCustomDialog();

        callback = okListener;
    }

    private void setCustomDialog() {

        View mView = LayoutInflater.from(getContext()).inflate(R.layout.activity_order_search, null);

        tvOk = (TextView) mView.findViewById(R.id.orderSearch_tvOk);
        tvCancel = (TextView) mView.findViewById(R.id.orderSearch_tvCancel);

        etValue = (EditText) mView.findViewById(R.id.orderSearch_etValue);
        ((Spinner) mView.findViewById(R.id.orderSearch_spKind)).setOnItemSelectedListener(new ChoiceItemSelectedListener());

        tvOk.setOnClickListener(this);
        tvCancel.setOnClickListener(this);

        super.setContentView(mView);
    }

    /**
     * 给编辑框设置值
     */
    protected void setSearchWord(String value) {
        etValue.setText(value);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.orderSearch_tvOk:
                // Only an empty field is rejected, and the dialog then stays open. A single space
                // passes, is handed to the callback unchanged, and the dialog is cancelled.
                if (etValue.getText().toString().length() == 0) {
                    Toast.makeText(getContext(), "请输入查询条件!", Toast.LENGTH_SHORT).show();
                } else {
                    callback.callback(sel, etValue.getText().toString());
                    cancel();
                }
                break;

            case R.id.orderSearch_tvCancel:
                cancel();
                break;
        }
    }

    private class ChoiceItemSelectedListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // pos indexes the string array directly, so the spinner's entries must line up with
            // R.array.orderSearchSel.
            sel = getContext().getResources().getStringArray(R.array.orderSearchSel)[pos];
        }

        public void onNothingSelected(AdapterView<?> parent) {
            sel = getContext().getResources().getStringArray(R.array.orderSearchSel)[0];
        }
    }
}
