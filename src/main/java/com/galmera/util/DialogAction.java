/*
 * A callback that DialogHelper runs from a button's click listener.
 */
package com.galmera.util;

/**
 * What a dialog button does when it is clicked.
 */
public interface DialogAction {
	void doAction();
}
