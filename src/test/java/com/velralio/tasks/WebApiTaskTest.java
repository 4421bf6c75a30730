package com.velralio.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velralio.ServiceTest;
import com.velralio.client.soonrwebapi.WebApiResponse;

import java.util.Observable;
import java.util.Observer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebApiTaskTest extends ServiceTest {

	private WebApiResponse call(String url) throws Exception {
		final WebApiResponse response = new WebApiResponse();
		final boolean[] notified = new boolean[1];
		response.addObserver(new Observer() {
			public void update(Observable o, Object arg) {
				notified[0] = true;
			}
		});
		new WebApiTask(Robolectric.buildActivity(Activity.class).setup().get(), url, response).execute();
		waitFor(() -> notified[0]);
		return response;
	}

	@Test
	public void parsesTheAnswerAndNotifiesAlsoOnError() throws Exception {
		login();
		WebApiResponse response = call(server.getUrl() + "/webapi/container?id=1");
		assertEquals("ok", response.getMessage());
		assertEquals("Documents", response.getValues().get(0));

		assertTrue(call("no-such-scheme:/x").getMessage().contains("no-such-scheme"));
	}
}
