/*
 * Shared settings of the drawing tools: a map of decorators by kind, filled by ScribbleComponent,
 * and a fixed blue pen two units wide.
 */
package com.velralio.newscribble;

import android.graphics.Color;

import java.util.EnumMap;

/** The new scribble's settings: its decorators, pen colour and width. */
public class SettingsState {
	public enum Decorators { ImageProcessing, Undo }

	/**
	 * Package-private so that ScribbleComponent writes to it directly.
	 */
	final EnumMap<Decorators, Object> decorators = new EnumMap<Decorators, Object>(Decorators.class);

	public boolean hasDecorator(Decorators decorator) {
		return decorators.containsKey(decorator);
	}

	public int getPenColor() {
		return Color.BLUE;
	}

	public float getPenWidth() {
		return 2;
	}
}
