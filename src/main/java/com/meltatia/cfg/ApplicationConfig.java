package com.meltatia.cfg;

import com.netflix.archaius.DefaultPropertyFactory;
import com.netflix.archaius.api.PropertyFactory;
import com.netflix.archaius.config.DefaultSettableConfig;

/**
 * application configuration, a settable archaius config from which typed application properties
 * are read.
 */
public class ApplicationConfig extends DefaultSettableConfig {

	/**
	 * @return a config whose application port is the given port
	 */
	public static ApplicationConfig mock(int port) {
		final ApplicationConfig cfg = new ApplicationConfig();
		// Only the port is set; every other property falls back to its default in
		// ApplicationProperties.
		cfg.setProperty(ApplicationProperties.CLOUD_APP_PORT_KEY, port);
		return cfg;
	}

	/**
	 * @return the property factory over this config; properties follow later changes of it
	 */
	public PropertyFactory factory() {
		// Reads go through this config, so later setProperty calls show up in live properties.
		return DefaultPropertyFactory.from(this);
	}
}
