package com.elretia.driver;

import android.support.design.internal.BottomNavigationItemView;
import android.support.design.widget.BottomNavigationView;

import java.lang.reflect.Field;

public class BottomNavigationViewHelper {
    public static void disableShiftMode(BottomNavigationView view) {
        try {
            Field shiftingMode = view.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(view, false);
            shiftingMode.setAccessible(false);
            for (int i = 0; i < view.getChildCount(); i++) {
                BottomNavigationItemView itemView = (BottomNavigationItemView) view.getChildAt(i);
                itemView.setShiftingMode(false);
                // set once again checked value, so view will be updated
                itemView.setChecked(itemView.getItemData().isChecked());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
