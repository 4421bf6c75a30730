package com.velralio.newscribble;

/** The new scribble's settings with its decorators. */
public class ScribbleComponent {
	private final SettingsState uState = new SettingsState();

	public SettingsState getUState() {
		return uState;
	}

	public Object returnDecorator(SettingsState.Decorators decorator) {
		return null;
	}
}
