// Stand-in for a device and its launcher: runs the app under Robolectric against the service
// stand-in, as a user would start it, prints the texts on each screen and writes target/screen.png.
// Run: mvn test -Dtest=StartApp [-Dport=8443] [-Duser=demo -Dpassword=demo]
package host;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velralio.R;
import com.velralio.activities.MainActivity;
import com.velralio.model.Model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer server = new StubServer(new File("stubs/server"), Integer.getInteger("port", 0), 0);
		server.start();
		// the server URL setting points the app at the stand-in
		Model.serverUrl = server.getUrl();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_soonr_serverurl", server.getUrl()).commit();
		System.out.println("Service stand-in at " + server.getUrl());

		Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		while (screen.isFinishing()) {
			Intent next = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity();
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			settle();
			View accept = screen.findViewById(R.id.accept_tos);
			if (accept != null) {
				print(screen);
				accept.performClick();
			}
			if (screen.findViewById(R.id.login_button) != null) {
				print(screen);
				((EditText) screen.findViewById(R.id.login_username)).setText(System.getProperty("user", "demo"));
				((EditText) screen.findViewById(R.id.login_password)).setText(System.getProperty("password", "demo"));
				screen.findViewById(R.id.login_button).performClick();
				settle();
				if (ShadowAlertDialog.getLatestAlertDialog() != null) {
					System.out.println("Dialog: " + ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText() + " -> OK");
					ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
					settle();
				}
			}
		}
		settle();
		print(screen);
		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		OutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen written to target/screen.png");
		server.stop();
	}

	/** Lets the background work of the screen finish. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
	}

	private static void print(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
		print(screen.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
