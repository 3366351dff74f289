/*
 * Shows the installed version name with a fixed prefix, and when the update button is tapped it
 * passes this activity to UpdateAppUtil.updateApp to start the update flow.
 */
package com.elretia.driver;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elretia.driver.version.UpdateAppUtil;

public class VersionActivity extends BaseActivity {
	private TextView versionNum;
	private Button btnUpdate;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_version);
		super.onCreate(savedInstanceState);
		btnUpdate = (Button) findViewById(R.id.version_btnUpdate);
		versionNum = (TextView) findViewById(R.id.version_versionNum);
		btnUpdate.setOnClickListener(new UpdateClickListener());
		versionNum.setText("当前版本:用户版 " + super.getVersionName());
	}

	private class UpdateClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			UpdateAppUtil.updateApp(VersionActivity.this);
		}
	}
}
