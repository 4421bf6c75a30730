package com.velralio.fragments;

import android.view.SurfaceView;

import com.actionbarsherlock.app.SherlockFragment;
import com.velralio.dao.VideoDAO;

/** Plays a video URL. */
public class VideoFragment extends SherlockFragment {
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

	public static VideoFragment newInstance(String url, String id, String containerId, VideoDAO videoDAO) {
		return new VideoFragment();
	}

	public SurfaceView getSurfaceView() {
		return surfaceView;
	}

	public void shutdownNow() {
	}
}
