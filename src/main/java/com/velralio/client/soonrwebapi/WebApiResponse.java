package com.velralio.client.soonrwebapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/** The answer of a web API call: its message and the texts of its other elements. */
public class WebApiResponse extends Observable {
	private String message;
	private final List<String> values = new ArrayList<String>();

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<String> getValues() {
		return values;
	}

	@Override
	public void notifyObservers() {
		setChanged();
		super.notifyObservers();
	}
}
