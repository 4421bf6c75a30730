/*
 * Hosts a VideoFragment and switches fullscreen by hiding or showing the action bar and the
 * window's fullscreen flags, and on Ice Cream Sandwich and higher the navigation bar on the
 * fragment's surface view. isFullScreen is the single flag: it is restored from saved state and
 * toggled by the menu or by the fragment's changeFullScreen callback. When system UI reappears
 * during fullscreen, the controls are shown and hideFullscreenRunnable is scheduled to hide them
 * again. onPrepareOptionsMenu picks the menu icon from the same flag.
 */
package com.velralio.activities;

import android.annotation.TargetApi;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.velralio.R;
import com.velralio.dao.VideoDAO;
import com.velralio.fragments.VideoFragment;
import com.velralio.util.Util;

/**
 * The host activity where the VideoFragment is deployed.
 * It is also offering the fullscreen.
 */
public class VideoActivity extends PasscodeBaseActivity 
implements VideoFragment.VideoFullscreen, VideoFragment.VideoContainerListener {
    public final static String LOG_TAG = VideoActivity.class.getSimpleName();

    public final static String EXTRA_VIDEODAO = "com.velralio.videodao";
    public final static String VIDEO_FRAGMENT_TAG = "com.soor.videofragment.tag";
    private final static String ISFULLSCREEN_SAVEINSTANCE = "com.velralio.isfullscreen";

    private boolean isFullScreen = false;
    private ActionBar actionBar;
    private VideoFragment viewer;
    private Handler handler;

    /**
     * Returns to fullscreen after the system UI was shown; every explicit change removes it first,
     * so a pending run cannot undo the user's choice.
     */
    Runnable hideFullscreenRunnable = new Runnable() {
        @Override
        public void run() {
            performFullScreenOption(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView. The overlay mode draws the
        // action bar over the content, so hiding it does not resize the video.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.video_activity);
        Bundle b = getIntent().getExtras();

        actionBar = getSupportActionBar();
        handler = new Handler();

        actionBar.setDisplayUseLogoEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            actionBar.setHomeButtonEnabled(true);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the tagged fragment is reused, not replaced, so playback is not rebuilt
        // with a second fragment.
        if (fragmentManager.findFragmentByTag(VIDEO_FRAGMENT_TAG) == null) {
            String url = b.getString("videourl");
            String id = b.getString("fileId");
            String containerId = b.getString("containerId");

            viewer = VideoFragment.newInstance(url, id, containerId, (VideoDAO) b.getParcelable(EXTRA_VIDEODAO));

            fragmentManager.beginTransaction().replace(R.id.viewer_fragment, viewer, VIDEO_FRAGMENT_TAG).commit();
        }
        else {
            viewer = (VideoFragment)fragmentManager.findFragmentByTag(VIDEO_FRAGMENT_TAG);
        }

        if (savedInstanceState != null) {
            isFullScreen = savedInstanceState.getBoolean(ISFULLSCREEN_SAVEINSTANCE);
            performFullScreenOption(isFullScreen);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_full_screen:
            // The flag is flipped before the pending auto-hide is dropped and the window updated,
            // so a later save stores the new mode.
            isFullScreen = !isFullScreen;
            handler.removeCallbacks(hideFullscreenRunnable);
            performFullScreenOption(isFullScreen);
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }	

    @TargetApi(11)
    private void performFullScreenOption(boolean fullscreen) {
        Window win = getWindow();
        if (fullscreen) {
            if (Util.isIceCreamAndHigher()) {
                viewer.getSurfaceView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
            // FLAG_FORCE_NOT_FULLSCREEN overrides FLAG_FULLSCREEN, so it is cleared before
            // fullscreen is requested and added back when leaving.
            win.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getSherlock().getActionBar().hide();
        } else{
            if (Util.isIceCreamAndHigher()) {
                viewer.getSurfaceView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
            getSherlock().getActionBar().show();
            win.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            win.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        // change icon to full screen
        MenuItem menuItem = menu.findItem(R.id.menu_full_screen);
        if (menuItem != null) {
            // Index 0 is the enter-fullscreen icon and index 1 the return icon, in the order of
            // this array; the TypedArray is recycled after use.
            TypedArray ta = obtainStyledAttributes(new int[] { R.attr.ab_full_screen_icon, R.attr.ab_return_from_full_screen_icon });
            if (isFullScreen) {
                Drawable drawableFromTheme = ta.getDrawable(1);
                menuItem.setIcon(drawableFromTheme);
            } else {
                Drawable drawableFromTheme = ta.getDrawable(0);
                menuItem.setIcon(drawableFromTheme);
            }
            ta.recycle();
        }
        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(ISFULLSCREEN_SAVEINSTANCE, isFullScreen);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean isFullscreen() {
        return isFullScreen;
    }
	
	/********* Callback from Fragment for Video Content ***********/

    @Override
    public void onChangeVideoContent(final VideoDAO videoDAO, final String id, final String containerIds) {
    }

    @Override
    public void onErrorPlaybackEvent(final VideoDAO videoDAO) {
        // Posting through the handler runs the toast and finish on the thread that created the
        // handler in onCreate, whatever thread reports the error.
        handler.post(new Runnable() {
            @Override
            public void run() {
                 Toast.makeText(getBaseContext(), "Error playack file", Toast.LENGTH_LONG).show();
                 finish();
            }
        });
    }

    @Override
    public void changeFullScreen(final boolean value) {
        isFullScreen = value;
        handler.removeCallbacks(hideFullscreenRunnable);
        performFullScreenOption(isFullScreen);
    }

    @Override
    public void SystemUIVisibilityChange(int visibility, boolean isFullscreen, int delayToAdd) {
        // Acts only while isFullScreen is true and the system UI reports visible. The controls are
        // shown without clearing the flag, so the runnable returns to fullscreen after delayToAdd
        // milliseconds.
        if (isFullScreen && visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
            performFullScreenOption(false);
            handler.removeCallbacks(hideFullscreenRunnable);
            handler.postDelayed(hideFullscreenRunnable, delayToAdd);
        }
    }


    @Override
    public void onBackPressed() {
        // The fragment's playback is shut down before the default Back handling finishes the
        // activity.
        viewer.shutdownNow();
        super.onBackPressed();
    }
}
