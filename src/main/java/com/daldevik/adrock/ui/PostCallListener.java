package com.daldevik.adrock.ui;

/**
 * Receives actions from the page and view.
 */
public interface PostCallListener {
	// close, pause_timer, continue_timer
	public void onAction(String actionString);
}
