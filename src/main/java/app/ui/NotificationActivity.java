package app.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentManager;

import app.common.AppState;

import com.beltetor.liverest.R;

/**
 * Base activity with dialog, vibration, notification and toast helpers.
 */
@SuppressLint("Registered")
public class NotificationActivity extends AppCompatActivity {

	Context context = this;
	Vibrator vibrator;

	FragmentManager fragmentManager;
	public NotificationActivity() {
	    // Every instance replaces the process-wide default handler, and CrashHandler keeps the
	    // newest activity.
	    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
	}

	private void createNotificationChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = context.getString(R.string.app_name);
			String description = context.getString(R.string.app_name);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			// Channel id "0" must match the id passed to NotificationCompat.Builder in
			// sendNotification. Creating an existing channel again does not add a second one.
			NotificationChannel channel = new NotificationChannel("0", name, importance);
			channel.setDescription(description);
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Vibrate the device briefly
	 */
	@SuppressLint("MissingPermission")
	public void vibrate() {
		// Returns quietly while AppState is absent or vibration is switched off.
		if(AppState.getInstance() == null || !AppState.getInstance().isVibrationEnabled()) return ;
		try {
			if (vibrator == null)
				vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

			// Runs on its own thread so the caller is not held up. This catch only covers the
			// service lookup and thread start; errors during vibration are handled in
			// vibrateBriefly.
			new Thread(
					this::vibrateBriefly
			).start();
		} catch (Exception e) {
			AppState.getInstance().logError("Error Code: 10, Message: Vibrate Exception " + (e.getMessage() != null ? e.getMessage() : e.toString()));
			Log.e("Hata", "Code : 03, Hata: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Helper method for [vibrate]
	 */
	@SuppressLint("MissingPermission")
	private void vibrateBriefly() {
		try {
			vibrator.vibrate(100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Check if the back stack has an entry with the given name
	 * @param tag Name of a back stack entry
	 * @return  Return true if such an entry exists
	 */
	public boolean hasFragment(String tag) {
		if (fragmentManager == null) {fragmentManager = getSupportFragmentManager();}

		// Exact, case-sensitive match on back stack entry names.
		for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
			if (fragmentManager.getBackStackEntryAt(i).getName().equals(tag)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A dialog displaying a title, message and a button
	 * @param title Title of a dialog
	 * @param message Message body of a dialog
	 */
	public void showMessageDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		// Titles are compared with the localized strings. Any other title gets no icon.
		if (title.equals(getString(R.string.warning))) {
			builder.setIcon(R.drawable.warning_red);
		} else if (title.equals(getString(R.string.Error))) {
			builder.setIcon(R.drawable.error_red);
		} else if (title.equals(getString(R.string.Success))) {
			builder.setIcon(R.drawable.check_green);
		}
		builder.setMessage(message);
		// OK only vibrates; the dialog closes on its own.
		builder.setPositiveButton(R.string.Okey, (dialogInterface, i) -> onOkClick(dialogInterface, i));
		Dialog dialog = builder.create();
		if (dialog != null) {
			dialog.show();
		}
	}

	private void onOkClick(DialogInterface dialogInterface, int i) {
		vibrate();
		
	}
	
	/**
	 * A dialog with YES and NO buttons.
	 * Executes the listener when the user clicks a button
	 * @param title Title of the dialog
	 * @param message Message body of the dialog
	 * @param dialogInterface A listener which has the onClick method
	 */
	public void showConfirmDialog(String title, String message, DialogInterface.OnClickListener dialogInterface) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		if (title.equals(getString(R.string.warning))) {
			builder.setIcon(R.drawable.warning_red);
		} else if (title.equals(getString(R.string.Error))) {
			builder.setIcon(R.drawable.error_red);
		} else if (title.equals(getString(R.string.Success))) {
			builder.setIcon(R.drawable.check_green);
		}
		builder.setMessage(message);
		builder.setPositiveButton(getString(R.string.Yes), (dialog, which) -> onConfirmYes(dialogInterface, dialog, which));
		builder.setNegativeButton(getString(R.string.No), (dialog, which) -> onConfirmNo(dialogInterface, dialog, which));
		Dialog dialog = builder.create();
		if (dialog != null) {
			try {
			    // Exceptions from show() are swallowed, so the caller carries on without a dialog.
			    dialog.show();
			} catch(Exception ignored) {
			    
			}
		}
	}

	private void onConfirmYes(DialogInterface.OnClickListener dialogInterface, DialogInterface dialog, int which) {
		vibrate();
		// Yes and No reach the same listener; `which` tells them apart.
		dialogInterface.onClick(dialog, which);
	}

	private void onConfirmNo(DialogInterface.OnClickListener dialogInterface, DialogInterface dialog, int which) {
		vibrate();
		dialogInterface.onClick(dialog, which);
	}

	/**
	 * Send a notification with *title* and *text* entries
	 * If Build.VERSION >= Build.VERSION_CODES.O create notification channel then send
	 * else only send notification
	 * @param title Title of the notification
	 * @param text Body message of the notification
	 */
	public void sendNotification(String title, String text) {
		Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// Waits 500 ms, then vibrates for 1000 ms.
		long[] pattern = {500, 1000};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On O and later, the channel must exist before a notification is posted to it.
			createNotificationChannel();
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "0")
					.setSmallIcon(R.drawable.ic_notifications_black_24dp)
					.setContentTitle(title)
					.setContentText(text)
					.setPriority(NotificationCompat.PRIORITY_DEFAULT)
					.setSound(notificationSound)
					.setVibrate(pattern)
					.setAutoCancel(true);

			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
			// A separate short vibration, on top of the notification's own pattern.
			vibrate();
			// Posted to the main looper so this can be called from any thread. Both branches use
			// id 0, so a new notification replaces the previous one.
			new Handler(Looper.getMainLooper()).post(() -> postCompat(notificationManager, builder));
		} else {
			Notification.Builder builder = new Notification.Builder(this)
					.setContentTitle(title)
					.setContentText(text)
					.setSmallIcon(R.drawable.ic_notifications_black_24dp)
					.setSound(notificationSound)
					.setVibrate(pattern)
					.setAutoCancel(true);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = builder.build();
			vibrate();
			new Handler(Looper.getMainLooper()).post(() -> notifyManager(notificationManager, notification));
		}
	}

	@SuppressLint("MissingPermission")
	private static void postCompat(NotificationManagerCompat notificationManager, NotificationCompat.Builder builder) {
		notificationManager.notify(0, builder.build());
	}

	@SuppressLint("MissingPermission")
	private static void notifyManager(NotificationManager notificationManager, Notification notification) {
		notificationManager.notify(0, notification);
	}

	/**
	 * A toast which can be used from non-ui Threads
	 * @param message Message to display in a toast
	 */
	public void showToastOnUiThread(String message) {
		// Posting to the main looper lets worker threads show a toast.
		new Handler(Looper.getMainLooper()).post(() -> showToast(message));
	}

	private void showToast(String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
