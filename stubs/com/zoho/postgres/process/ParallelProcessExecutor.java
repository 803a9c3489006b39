// Stand-in for the migration tool's class: only what this project calls.
package com.zoho.postgres.process;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ParallelProcessExecutor {
	private final ExecutorService pool;
	private final List<Future<Boolean>> tasks = new ArrayList<>();

	public ParallelProcessExecutor(int workers) {
		pool = Executors.newFixedThreadPool(workers);
	}

	public void submitTaskForWorker(Callable<Boolean> task) {
		tasks.add(pool.submit(task));
	}

	/**
	 * Waits for every task, then throws the first failure.
	 */
	public void waitForTaskCompletion() throws Exception {
		ExecutionException failure = null;
		for (Future<Boolean> task : tasks) {
			try {
				task.get();
			} catch (ExecutionException e) {
				failure = failure == null ? e : failure;
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	public void waitForWorkerPoolShutdown() throws InterruptedException {
		pool.shutdown();
		pool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
	}

	public void close() {
		pool.shutdownNow();
	}
}
