/*
 * ListActivity base that installs a CrashHandler for itself as the default uncaught-exception
 * handler when constructed. Its vibrate runs a 100 ms vibration on a new thread when AppState
 * enables vibration.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import app.common.AppState;

@SuppressLint("Registered")
public class VibratingListActivity extends ListActivity {

	Vibrator vibrator;
	Context context = this;
	public VibratingListActivity() {
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
	}
	/**
	 * Vibrates once for 100ms. Requires android.permission.VIBRATE
	 */
	@SuppressLint("MissingPermission")
	public void vibrate() {
		if(!AppState.getInstance().isVibrationEnabled()) return;
		try {
			if (vibrator == null)
				vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

			// Failures inside the thread are only printed, while failures in starting it are
			// logged through AppState.
			new Thread(
					this::vibrateOnce
			).start();
		} catch (Exception e) {
			AppState.getInstance().logError("Error Code: 10, Message: Vibrate Exception " + (e.getMessage() != null ? e.getMessage() : e.toString()));
			Log.e("Hata", "Code : 03, Hata: " + e.toString());
			e.printStackTrace();
		}
	}

	private void vibrateOnce() {
		try {
			vibrator.vibrate(100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



}
