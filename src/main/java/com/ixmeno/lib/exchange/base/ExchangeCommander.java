package com.ixmeno.lib.exchange.base;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Выполнение задач обмена в фоновом потоке
 */
public class ExchangeCommander
{
	/**
	 * A single thread runs tasks one at a time, in order of their due time. The executor is never
	 * shut down.
	 */
	private static final ScheduledExecutorService oExecutor = Executors.newSingleThreadScheduledExecutor();

	/**
	 * @param oTask		задача
	 * @param nDelayMS	задержка перед запуском, мс
	 */
	public static void execute(Runnable oTask, int nDelayMS)
	{
		oExecutor.schedule(oTask, nDelayMS, TimeUnit.MILLISECONDS);
	}
}
