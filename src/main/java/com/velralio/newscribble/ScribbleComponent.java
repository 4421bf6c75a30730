/*
 * Keeps one SettingsState and stores decorators in its map by kind. Adding a kind again replaces
 * the earlier decorator. An absent kind returns null, and callers cast what they get.
 */
package com.velralio.newscribble;

/** The scribble's settings with its decorators. */
public class ScribbleComponent {
	private final SettingsState uState = new SettingsState();

	public SettingsState getUState() {
		return uState;
	}

	public void addDecorator(SettingsState.Decorators kind, Object decorator) {
		uState.decorators.put(kind, decorator);
	}

	public Object returnDecorator(SettingsState.Decorators decorator) {
		return uState.decorators.get(decorator);
	}
}
