/*
 * Builds a bare WebView as the fragment's view and loads the "url" argument. A certificate error
 * lets loading go on only for pages under the server URL, and only when that server's certificate
 * was accepted in Model. Every other certificate error is cancelled.
 */
package com.velralio.dialog.fragments;

import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velralio.model.Model;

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
		web.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// the server's own certificate, once the user accepted it, as for the app's connections
				if (Model.serverUrl.equals(Model.acceptCertFromUrl) && error.getUrl().startsWith(Model.serverUrl)) {
					// Both tests must hold: a page on another host is cancelled even after the
					// server's certificate was accepted.
					handler.proceed();
				} else {
					handler.cancel();
				}
			}
		});
		// getArguments() is null unless the fragment was made by newInstance or given arguments
		// otherwise.
		web.loadUrl(getArguments().getString("url"));
		return web;
	}
}
