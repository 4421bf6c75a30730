/*
 * Makes a new MediaPlayer on each start and releases it on each stop, so a player exists only
 * while the fragment is started. The VideoDAO position carries playback across stops. Preparation
 * is asynchronous: onPrepared seeks to the saved position and starts, and any error, including a
 * bad data source, is reported to the host together with the VideoDAO. The host activity must
 * implement VideoContainerListener and VideoFullscreen, because the callbacks cast to both. The
 * surface view is made once per fragment instance and returned by every onCreateView.
 */
package com.velralio.fragments;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.velralio.R;
import com.velralio.dao.VideoDAO;

import java.io.IOException;

/**
 * Plays a video URL with MediaPlayer on a SurfaceView while started; a tap toggles fullscreen. Its
 * VideoDAO, kept in the arguments, holds the position to go on from after a stop or recreation.
 */
public class VideoFragment extends SherlockFragment implements SurfaceHolder.Callback, View.OnClickListener,
		View.OnSystemUiVisibilityChangeListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
	/** Milliseconds after which fullscreen comes back when the system bars reappear. */
	private static final int FULLSCREEN_DELAY = 3000;

	public interface VideoFullscreen {
		boolean isFullscreen();

		void changeFullScreen(boolean value);

		void SystemUIVisibilityChange(int visibility, boolean isFullscreen, int delayToAdd);
	}

	public interface VideoContainerListener {
		void onChangeVideoContent(VideoDAO videoDAO, String id, String containerIds);

		void onErrorPlaybackEvent(VideoDAO videoDAO);
	}

	private SurfaceView surfaceView;
	private MediaPlayer player;
	private VideoDAO video;

	public static VideoFragment newInstance(String url, String id, String containerId, VideoDAO videoDAO) {
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putParcelable("video", videoDAO == null ? new VideoDAO() : videoDAO);
		VideoFragment fragment = new VideoFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		video = getArguments().getParcelable("video");
		// Made here: VideoActivity sets its system UI flags on it right after its super.onCreate.
		surfaceView = new SurfaceView(getActivity());
		surfaceView.getHolder().addCallback(this);
		surfaceView.setOnClickListener(this);
		surfaceView.setOnSystemUiVisibilityChangeListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return surfaceView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.video, menu);
	}

	@Override
	public void onStart() {
		super.onStart();
		// A new player on each start, because onStop released the last one.
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnErrorListener(this);
		try {
			player.setDataSource(getArguments().getString("url"));
			// prepareAsync returns at once; onPrepared or onError follows later.
			player.prepareAsync();
		} catch (IOException e) {
			// An IOException from setDataSource takes the same path as a player error, so the host
			// is told.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	@Override
	public void onStop() {
		shutdownNow();
		super.onStop();
	}

	public void onPrepared(MediaPlayer mp) {
		// The saved position is 0 on the first play; a saved 65000 resumes at 1:05.
		mp.seekTo(video.position);
		mp.start();
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		((VideoContainerListener) getActivity()).onErrorPlaybackEvent(video);
		// Returning true marks the error handled, so MediaPlayer does not go on to call a
		// completion listener.
		return true;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// The display is attached only when a player exists; the player is null between a stop and
		// the next start.
		if (player != null) {
			player.setDisplay(holder);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void onClick(View v) {
		VideoFullscreen host = (VideoFullscreen) getActivity();
		host.changeFullScreen(!host.isFullscreen());
	}

	/** The system bars changed: the host may leave and re-enter fullscreen, and the menu icon follows. */
	public void onSystemUiVisibilityChange(int visibility) {
		VideoFullscreen host = (VideoFullscreen) getActivity();
		host.SystemUIVisibilityChange(visibility, host.isFullscreen(), FULLSCREEN_DELAY);
		getActivity().supportInvalidateOptionsMenu();
	}

	public SurfaceView getSurfaceView() {
		return surfaceView;
	}

	/** Ends playback and frees the player, keeping the position. */
	public void shutdownNow() {
		if (player != null) {
			// Read only while playing, so a stop during preparation or after an error keeps the
			// earlier position.
			if (player.isPlaying()) {
				video.position = player.getCurrentPosition();
			}
			player.release();
			// Null means no player, which surfaceCreated and the next shutdownNow check.
			player = null;
		}
	}
}
