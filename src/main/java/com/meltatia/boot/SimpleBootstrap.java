package com.meltatia.boot;

import com.codahale.metrics.health.HealthCheckRegistry;
import com.meltatia.cfg.ApplicationProperties;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.Objects;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * runs a spring context over the given configuration classes; the application properties, a meter
 * registry and a health check registry are beans that the configurations can inject. Lifecycle
 * beans such as channels start on run and stop on shutdown, or when the JVM is stopped.
 */
public class SimpleBootstrap implements Bootstrap {
	private final ApplicationProperties props;
	private final Class<?>[] configs;

	private AnnotationConfigApplicationContext context;

	public SimpleBootstrap(ApplicationProperties props, Class<?>[] configs) {
		this.props = Objects.requireNonNull(props);
		this.configs = Objects.requireNonNull(configs);
	}

	@Override
	public void run(String[] args) {
		context = new AnnotationConfigApplicationContext();
		// The supplier returns the given instance, so every injection point sees these very
		// properties.
		context.registerBean(ApplicationProperties.class, () -> props);
		context.registerBean(MeterRegistry.class, SimpleMeterRegistry::new);
		// Built by Spring through its no-argument constructor.
		context.registerBean(HealthCheckRegistry.class);
		context.register(configs);
		// Closes the context when the JVM stops, so lifecycle beans stop even if shutdown is never
		// called.
		context.registerShutdownHook();
		// Creates the beans and starts lifecycle beans, so a channel that cannot start makes run
		// throw. All registrations above must come before this call.
		context.refresh();
	}
	@Override
	public void shutdown() {
		// Requires run to have been called first; until then context is null.
		context.close();
	}
}
