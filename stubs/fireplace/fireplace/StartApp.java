/*
 * The start command, not a test: starts the app under Robolectric as Android would, with the
 * phone's Bluetooth on and the stand-in fireplace (a stand-in for the fireplace's Bluetooth LE
 * controller, which these machines don't have) in range, grants the permissions the app asks for
 * and prints the screen that results.
 * Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package fireplace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(InitializationProvider.class);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		new Fireplace("00:1A:7D:DA:71:0B", "1234");
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		if (asked != null) {
			shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
			activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
					new int[asked.requestedPermissions.length]); // all PERMISSION_GRANTED (0)
		}
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
		print(activity.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		if (!view.isShown()) {
			return;
		}
		String id = "";
		try {
			id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException noName) {
			// an id made at run time has no name
		}
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text + (view.isEnabled() ? " enabled" : " disabled"));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
