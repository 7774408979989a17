package com.belrerel.android.momentum.content;

/**
 * Listener to receive an immediate and direct notification of screen changes to a Screen.
 */
public interface OnImmediateScreenChangeListener
{
	/**
	 * Called when a target screen is about to go into view. Allows subscribers to react
	 * immediately and quickly to screen changes.
	 */
	public void onImmediateScreenEnter();

	/**
	 * Called when a target screen is about to be taken out of view. Allows subscribers to react
	 * immediately and quickly to screen changes.
	 */
	public void onImmediateScreenExit();
}
