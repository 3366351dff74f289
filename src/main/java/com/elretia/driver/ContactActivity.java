/*
 * Calls the phone number shown on screen when it is tapped, asking for the CALL_PHONE permission
 * first if it has not been granted.
 */
package com.elretia.driver;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import pub.devrel.easypermissions.EasyPermissions;

public class ContactActivity extends BaseActivity {
    private TextView tvMobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_contact);
        super.onCreate(savedInstanceState);
        this.tvMobile = (TextView) this.findViewById(R.id.contact_tvMobile);

        tvMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The number is read from the TextView at tap time and placed in a tel: URI for a
                // direct call.
                final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tvMobile.getText().toString()));

                // With the permission, the call starts at once. Without it, only the request with
                // code 1 and its rationale text is made, and no call is placed on this tap.
                if (EasyPermissions.hasPermissions(ContactActivity.this, Manifest.permission.CALL_PHONE)) {
                    //有权限拨打电话
                    startActivity(intent);
                } else {
                    //无权限申请权限
                    EasyPermissions.requestPermissions(ContactActivity.this, "需要拨打电话的权限", 1, Manifest.permission.CALL_PHONE);
                }

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the permission result to EasyPermissions so it can dispatch it for this
        // activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
