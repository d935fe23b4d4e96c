package com.meltatia.boot;

/**
 * starts and stops an application.
 */
public interface Bootstrap {
	/**
	 * Starts the application with the given command-line arguments.
	 */
	void run(String[] args);

	/**
	 * Stops what run started.
	 */
	void shutdown();
}
