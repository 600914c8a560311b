/*
 * Replacement written for the Melmera project: the maker's library com.dalrivo.utils is
 * not served anywhere. Only the members the program calls, written from its callers.
 */
package com.dalrivo.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a task after a delay; scheduling it again restarts the delay.
 * Tasks run one after the other on a shared daemon thread.
 */
public class ZTaskDelayer
{
	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "ZTaskDelayer");
		thread.setDaemon(true);
		return thread;
	});

	private final Runnable task;
	private final long delay;
	private ScheduledFuture<?> pending = null;

	/**
	 * @param task the task to run
	 * @param delay delay in milliseconds
	 */
	public ZTaskDelayer(Runnable task, long delay)
	{
		this.task = task;
		this.delay = delay;
	}

	/**
	 * Cancels a pending run and plans a new one after the delay.
	 */
	public synchronized void schedule_task()
	{
		cancel_timer();
		pending = timer.schedule(task, delay, TimeUnit.MILLISECONDS);
	}

	/**
	 * Cancels a pending run; a run already started goes on.
	 */
	public synchronized void cancel_timer()
	{
		if (pending != null)
			pending.cancel(false);
	}
}
