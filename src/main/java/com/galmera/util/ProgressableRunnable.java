/*
 * Adds a cancellation hook to Runnable; stopping run early is left to the subclass.
 */
package com.galmera.util;

/**
 * Work run by a ProgressableTask. onCancel is called on the UI thread when the user cancels;
 * run may still be going on its worker thread then.
 */
public abstract class ProgressableRunnable implements Runnable {
	public abstract void onCancel();
}
