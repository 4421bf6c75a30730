package com.velralio.dialog.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/** Shows the page of the "url" argument. */
public class WebPageFragment extends Fragment {
	public static WebPageFragment newInstance(Bundle args) {
		WebPageFragment fragment = new WebPageFragment();
		fragment.setArguments(args);
		return fragment;
	}
}
