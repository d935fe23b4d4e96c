/*
 * builds one archaius Property per setting in the constructor, each with the default used when its
 * key is unset, so callers read the current value through get() on each use rather than a value
 * fixed at construction. The port key alone is a package-visible constant, which lets
 * ApplicationConfig.mock write the port under the same name this class reads it from.
 */
package com.meltatia.cfg;

import com.netflix.archaius.api.Property;
import com.netflix.archaius.api.PropertyFactory;

import java.time.Duration;
import java.util.Objects;

/**
 * typed application properties, each read from the property factory under a plain key, with a
 * default when the key is not set.
 */
public class ApplicationProperties {
	/**
	 * shared with ApplicationConfig.mock; changing it here changes both writer and reader.
	 */
	static final String CLOUD_APP_PORT_KEY = "cloud.app.port";

	public final Property<Integer> CLOUD_APP_PORT;
	public final Property<Integer> JETTY_POOL_MAX_SIZE;
	public final Property<Integer> JETTY_POOL_MIN_SIZE;
	public final Property<Integer> JETTY_POOL_QUEUE_MAX_SIZE;
	public final Property<Duration> JETTY_POOL_MAX_IDLE;
	public final Property<Integer> HTTP_HEADER_MAX_SIZE;
	public final Property<Duration> APP_PLATFORM_GRACEFUL_SHUTDOWN_TIMEOUT;
	public final Property<Boolean> JETTY_GZIP_ENABLED;
	public final Property<Boolean> JETTY_HTTP_SEND_DATE_HEADER;

	private final Property<Boolean> devMode;

	/**
	 * a null factory fails here, before any property is looked up.
	 */
	public ApplicationProperties(PropertyFactory pf) {
		Objects.requireNonNull(pf);
		CLOUD_APP_PORT = pf.get(CLOUD_APP_PORT_KEY, Integer.class).orElse(8080);
		JETTY_POOL_MAX_SIZE = pf.get("jetty.pool.max.size", Integer.class).orElse(200);
		JETTY_POOL_MIN_SIZE = pf.get("jetty.pool.min.size", Integer.class).orElse(8);
		JETTY_POOL_QUEUE_MAX_SIZE = pf.get("jetty.pool.queue.max.size", Integer.class).orElse(1024);
		JETTY_POOL_MAX_IDLE = pf.get("jetty.pool.max.idle", Duration.class).orElse(Duration.ofMinutes(1));
		HTTP_HEADER_MAX_SIZE = pf.get("http.header.max.size", Integer.class).orElse(8192);
		APP_PLATFORM_GRACEFUL_SHUTDOWN_TIMEOUT = pf.get("app.platform.graceful.shutdown.timeout", Duration.class).orElse(Duration.ofSeconds(30));
		JETTY_GZIP_ENABLED = pf.get("jetty.gzip.enabled", Boolean.class).orElse(true);
		JETTY_HTTP_SEND_DATE_HEADER = pf.get("jetty.http.send.date.header", Boolean.class).orElse(true);
		devMode = pf.get("app.dev.mode", Boolean.class).orElse(false);
	}

	/**
	 * calls get() each time, so a later change to app.dev.mode in the settable config shows on the
	 * next call.
	 */
	public boolean isDevMode() {
		return devMode.get();
	}
}
