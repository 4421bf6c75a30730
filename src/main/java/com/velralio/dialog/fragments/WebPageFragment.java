package com.velralio.dialog.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/** Shows the page of the "url" argument. */
public class WebPageFragment extends Fragment {
	public static WebPageFragment newInstance(Bundle args) {
		WebPageFragment fragment = new WebPageFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView web = new WebView(getActivity());
		web.loadUrl(getArguments().getString("url"));
		return web;
	}
}
