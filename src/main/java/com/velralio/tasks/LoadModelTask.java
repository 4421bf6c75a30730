/*
 * Runs Model.loadModel off the main thread. The observers are therefore notified on the background
 * thread and must move any UI work themselves.
 */
package com.velralio.tasks;

import com.commonsware.cwac.task.AsyncTaskEx;
import com.velralio.model.Model;

/** Loads a model from the service in the background; the model notifies its observers. */
public class LoadModelTask extends AsyncTaskEx<Void, Void, Void> {
	private final Model model;

	public LoadModelTask(Model model) {
		this.model = model;
	}

	@Override
	protected Void doInBackground(Void... params) {
		model.loadModel();
		return null;
	}
}
