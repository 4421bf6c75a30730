/*
 * Robolectric tests, against the server set up by ServiceTest, of video playback, picking a file
 * for upload, and the passcode prompt. The video test drives the activity's fullscreen toggle
 * through system UI visibility changes, then checks that recreation keeps both fullscreen and the
 * playback position, that back ends the player, and that a player error shows a toast and
 * finishes. The upload test goes from the main menu through FilePicker's result to the new item in
 * folder 1. The passcode test sends activities to the background and back through their lifecycle
 * and types codes into the prompt dialog.
 */
package com.velralio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.media.MediaPlayer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.*;

import com.velralio.activities.*;
import com.velralio.client.json.ItemDefinition;
import com.velralio.dao.VideoDAO;
import com.velralio.model.*;

import java.io.File;
import java.util.*;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

public class MediaPickerPasscodeTest extends ServiceTest {

	/**
	 * Idles the main looper for a second first, so that posted menu updates have run, then returns
	 * the menu of the first ActionMenuView in the window.
	 */
	private static Menu menu(Activity a) {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return find(a.getWindow().getDecorView(), ActionMenuView.class).getMenu();
	}

	/**
	 * Idles first because showing and hiding the action bar are posted to the main looper.
	 */
	private static boolean barShown(VideoActivity a) {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return a.getSupportActionBar().isShowing();
	}

	@Test
	public void videoPlaysTogglesFullscreenAndStops() throws Exception {
		String url = "https://video.test/clip.mp4";
		// Lets the shadow player prepare this URL as a clip of 60000 ms with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
		MediaPlayer[] player = new MediaPlayer[1];
		// Captures the player that the activity creates; a one-element array lets the lambda
		// assign it.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
		Intent intent = new Intent(app(), VideoActivity.class).putExtra("videourl", url).putExtra("fileId", "9")
				.putExtra("containerId", "1").putExtra(VideoActivity.EXTRA_VIDEODAO, new VideoDAO());
		ActivityController<VideoActivity> c = Robolectric.buildActivity(VideoActivity.class, intent).setup();
		VideoActivity video = c.get();
		// waitFor idles the looper until the shadow player has been prepared and started.
		waitFor(() -> player[0].isPlaying());
		assertEquals(DataSource.toDataSource(url), shadowOf(player[0]).getDataSource());
		View surface = find(video.getWindow().getDecorView(), SurfaceView.class);
		menu(video).performIdentifierAction(R.id.menu_full_screen, 0);
		// The system hiding its navigation bar is what the activity answers by hiding the action
		// bar.
		surface.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		assertFalse(barShown(video));
		// The fullscreen menu item shows the return icon while fullscreen is on.
		assertEquals(R.drawable.ic_return_from_full_screen,
				shadowOf(menu(video).findItem(R.id.menu_full_screen).getIcon()).getCreatedFromResId());
		// the system bars come back: the action bar shows, and fullscreen returns after the delay
		surface.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE);
		// Visible system bars bring the action bar back at once.
		assertTrue(barShown(video));
		// Three seconds of looper time pass the delay after which the activity hides the bars
		// again.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertFalse(barShown(video));
		// recreated: still fullscreen, and playback goes on where it stood
		video = c.recreate().get();
		// The recreated activity keeps the same player, so player[0] still refers to it.
		waitFor(() -> player[0].isPlaying());
		// Several seconds of looper time have been idled above, so a position of 5000 ms or more
		// shows that playback went on instead of starting again from zero.
		assertTrue(player[0].getCurrentPosition() >= 5000);
		assertFalse(barShown(video));
		// a tap while the bars are back leaves fullscreen for good
		surface = find(video.getWindow().getDecorView(), SurfaceView.class);
		// The bars come back first, so the click below lands while they are visible.
		surface.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE);
		surface.performClick();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		// Even after the hide delay the bar stays, so fullscreen has been left.
		assertTrue(barShown(video));
		video.onBackPressed();
		// Back releases the player, which moves the shadow into the END state.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
		assertTrue(video.isFinishing());

		// A second activity from the same intent; the create listener replaces player[0] with its
		// new player.
		video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		// A server-died error must end in a toast and a finished activity.
		shadowOf(player[0]).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		ShadowLooper.idleMainLooper();
		assertEquals("Error playack file", ShadowToast.getTextOfLatestToast());
		assertTrue(video.isFinishing());
	}

	/**
	 * Logs in, then waits until the root folder listing has an adapter.
	 */
	private static MainActivity mainShowingRoot() throws Exception {
		login();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> ((ListView) main.findViewById(R.id.folder_list)).getAdapter() != null);
		return main;
	}

	@Test
	public void pickedFileIsUploaded() throws Exception {
		// The file the picker will list under external storage, in folder picks.
		FileUtils.writeStringToFile(new File(Environment.getExternalStorageDirectory(), "picks/picked.txt"), "hi", "UTF-8");
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app(), MainActivity.class);
		// The upload queue looks at the running tasks, so MainActivity is put on top as on a
		// device.
		shadowOf(app().getSystemService(ActivityManager.class)).setTasks(Arrays.asList(task));
		MainActivity main = mainShowingRoot();
		menu(main).performIdentifierAction(R.id.menu_upload, 0);
		// The upload item starts the picker for a result; its intent is reused to build FilePicker
		// and later to deliver the result.
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		FilePicker picker = Robolectric.buildActivity(FilePicker.class, pick).setup().get();
		ListView list = find(picker.getWindow().getDecorView(), ListView.class);
		for (String name : new String[] { "picks", "picked.txt" }) {
			// Clicks the folder first and then the file inside it, each by its position in the
			// adapter.
			list.performItemClick(null, ((ArrayAdapter<String>) list.getAdapter()).getPosition(name), 0);
		}
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// Hands the picker's result to MainActivity, as the framework would.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		// The queue thread is cleared once every transfer has ended.
		waitFor(() -> ((AndroidApplication) app()).transferQueueThread == null);
		// Folder 1 is loaded again from the server; the new upload is expected as its last item.
		ContainerModel home = ContainerModel.getContainerModel(InterfaceModel.getInterfaceModel(), "1");
		home.loadModel();
		List<ItemDefinition> items = home.getViewerContext().getItems();
		assertEquals("picked.txt", items.get(items.size() - 1).getLabel());
	}

	/**
	 * Types the code into the latest alert dialog, presses its positive button and idles so the
	 * check and any toast run; returns the dialog so that callers can compare identity.
	 */
	private static AlertDialog enter(String code) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		find(dialog.getWindow().getDecorView(), EditText.class).setText(code);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	/** Background and back. */
	private static void hideAndShow(ActivityController<?> c) {
		// Drives the full background round trip of the lifecycle; the passcode check runs on the
		// way back.
		c.pause().stop().restart().resume();
	}

	@Test
	public void passcodeIsAskedAfterBackground() throws Exception {
		ActivityController<WebPageActivity> web = Robolectric.buildActivity(WebPageActivity.class,
				new Intent().putExtra("url", "about:blank")).setup();
		hideAndShow(web);
		// With no passcode set, coming back shows no prompt.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Committed synchronously, so the next resume already sees the passcode.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pref_passcode", "1234").commit();
		hideAndShow(web);
		AlertDialog wrong = enter("9999");
		assertEquals("Wrong passcode", ShadowToast.getTextOfLatestToast());
		// A wrong code makes the activity show a new prompt, so the dialog that takes the right
		// code is another object.
		assertNotSame(wrong, enter("1234"));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// neither rotating nor another screen of the app over it (settings) is the background
		web.recreate();
		// Another screen of the app started on top is not counted as going to the background.
		Robolectric.buildActivity(SettingsActivity.class).setup();
		hideAndShow(web);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Any activity, here FilePicker, prompts after a real background round trip; enter fails
		// unless the dialog is showing.
		hideAndShow(Robolectric.buildActivity(FilePicker.class).setup());
		enter("1234");
	}
}
