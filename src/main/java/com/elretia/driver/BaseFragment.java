/*
 * Shows one line of text passed in at creation, read back from the fragment arguments, and answers
 * taps on it with a short Snackbar.
 */
package com.elretia.driver;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BaseFragment extends Fragment {

    /**
     * Stores the text under the key "info", the same key onCreateView reads, so the two must stay
     * in step. The framework keeps fragment arguments when it recreates the fragment, so the text
     * survives.
     */
    public static BaseFragment newInstance(String info) {
        Bundle arg = new Bundle();
        BaseFragment fragment = new BaseFragment();
        arg.putString("info", info);
        fragment.setArguments(arg);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_base, null);
        TextView textView = (TextView) view.findViewById(R.id.textView);
        textView.setText(getArguments().getString("info"));

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Don't click me.please!.", Snackbar.LENGTH_SHORT).show();
            }

        });
        return view;

    }

}
