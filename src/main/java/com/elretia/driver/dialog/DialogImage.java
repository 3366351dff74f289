/*
 * Dialog that shows one image, supplied either as a Drawable or as a URL loaded by Picasso. The
 * constructor inflates the layout and keeps the image view, and both setters return the dialog for
 * chaining.
 */
package com.elretia.driver.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elretia.driver.R;
import com.squareup.picasso.Picasso;

public class DialogImage extends Dialog {
    private TextView content;
    private ImageView img;
    private TextView cancelBtn,okBtn;

    public DialogImage(Context context) {
        super(context, R.style.CustomDialog);
        View mView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_image, null);
        img = (ImageView) mView.findViewById(R.id.dialogImage_img);
        super.setContentView(mView);
    }

    public DialogImage setBackground(Drawable image){
        // setBackground needs API 16, so older versions fall back to setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            img.setBackground(image);
        }else{
            img.setBackgroundDrawable(image);
        }
        return this;
    }

    public DialogImage setBackground(String url){
        // Picasso loads in the background and sets the image content, not the background that the
        // Drawable overload sets.
        Picasso.with(getContext()).load(url).into(img);
        return this;
    }
}
