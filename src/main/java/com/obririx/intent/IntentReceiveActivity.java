package com.obririx.intent;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class IntentReceiveActivity extends Activity {
	private static Activity			sActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			Plugin.getInstance().setInitializeUrl(intent.getData().toString());
		}
		sActivity = this;
		mMoveActivityHandler.sendMessageDelayed(mMoveActivityHandler.obtainMessage(0, this), 10);
	}

	@Override
	public void onBackPressed() {
	}

	// Relaunches the app's main activity and closes this one, also when the launch fails
	private static Handler 			mMoveActivityHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each message carries its own activity, so a second link's activity is closed too
			sActivity = (Activity) msg.obj;
			final PackageManager	pm = sActivity.getPackageManager();
			final Intent			intent = pm.getLaunchIntentForPackage(sActivity.getPackageName());

			try {
				sActivity.startActivity(intent);

				sActivity.finish();
				sActivity = null;
			} catch (Exception e) {
				sActivity.finish();
				sActivity = null;
			}
		}
	};

}
