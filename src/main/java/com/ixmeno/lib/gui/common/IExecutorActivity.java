package com.ixmeno.lib.gui.common;

/**
 * Activity, выполняющая задачи в фоне
 */
public interface IExecutorActivity
{
	/**
	 * Runs oTask in the background, in whatever way the activity chooses.
	 */
	void execute(Runnable oTask);
}
