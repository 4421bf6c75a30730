package com.velralio.newscribble;

import java.util.EnumSet;

/** The new scribble's settings: its decorators, pen colour and width. */
public class SettingsState {
	public enum Decorators { ImageProcessing, Undo }

	private final EnumSet<Decorators> decorators = EnumSet.noneOf(Decorators.class);

	public boolean hasDecorator(Decorators decorator) {
		return decorators.contains(decorator);
	}
}
