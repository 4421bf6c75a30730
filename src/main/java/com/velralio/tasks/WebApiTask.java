/*
 * Fetches and parses a web API response from a URL on a background thread through
 * WebApiResponseParser, showing the activity's indeterminate progress indicator while it runs and
 * notifying the response's observers when it finishes. The context is held weakly and must be an
 * Activity when it is still present.
 */
package com.velralio.tasks;

import android.app.Activity;
import android.content.Context;

import com.commonsware.cwac.task.AsyncTaskEx;
import com.velralio.client.soonrwebapi.WebApiResponse;
import com.velralio.client.soonrwebapi.WebApiResponseParser;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.xml.sax.SAXException;

public class WebApiTask extends AsyncTaskEx <Void, Void, WebApiResponse> {
	private String url;
	private WeakReference<Context> contextRef;
	private WebApiResponse response;
	
	/**
	 * url and response must not be null; the context may be, since each use checks the weak
	 * reference first.
	 */
	public WebApiTask(Context context, String url, WebApiResponse response) {
		super();
		
		if (url == null)
		{
			throw new IllegalArgumentException("url cannot be null");
		}
		
		if (response == null)
		{
			throw new IllegalArgumentException("response cannot be null");
		}
		
		this.contextRef = new WeakReference<Context>(context);
		this.url = url;
		this.response = response;
	}

	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();

		Context context = contextRef.get();
		if (context != null)
		{
			((Activity)context).setProgressBarIndeterminateVisibility(true);
		}
	}
	
	@Override
	protected WebApiResponse doInBackground(Void... param) 
	{
		try {
			WebApiResponseParser parser = new WebApiResponseParser(url, this.response);
			// On success the field becomes the parser's result; on a caught exception the original
			// object is kept with the exception message set, and onPostExecute notifies whichever
			// object the field then holds.
			response = parser.parse();
		} catch (MalformedURLException e) {
			this.response.setMessage(e.getMessage());
		} catch (KeyManagementException e) {
			this.response.setMessage(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			this.response.setMessage(e.getMessage());
		} catch (IOException e) {
			this.response.setMessage(e.getMessage());
		} catch (SAXException e) {
			this.response.setMessage(e.getMessage());
		}

		return this.response;
	}

	@Override
	protected void onPostExecute(WebApiResponse result) 
	{
		super.onPostExecute(result);

		Context context = contextRef.get();
		if (context != null)
		{
			((Activity)context).setProgressBarIndeterminateVisibility(false);
		}

		response.notifyObservers();
	}
	
	public void setContext(Context context) {
		contextRef = new WeakReference<Context>(context);
	}	
}
