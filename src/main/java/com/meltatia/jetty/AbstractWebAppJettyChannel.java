package com.meltatia.jetty;

import com.codahale.metrics.health.HealthCheckRegistry;
import com.meltatia.cfg.ApplicationProperties;

import io.dropwizard.metrics.servlets.HealthCheckServlet;
import io.dropwizard.metrics.servlets.PingServlet;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.Objects;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletMapping;

/**
 * base class for web app channels.
 * <p>
 * base class provides factory methods for the following servlet contexts:
 * <ul>
 * <li>ping - PingServlet
 * <li>healthcheck - HealthCheckServlet
 * </ul>
 */
public abstract class AbstractWebAppJettyChannel extends JettyChannel {
	private final HealthCheckRegistry healthCheckRegistry;

	protected AbstractWebAppJettyChannel(ApplicationProperties props, MeterRegistry meterRegistry, HealthCheckRegistry healthCheckRegistry, int port) {
		super(props, meterRegistry, port);
		this.healthCheckRegistry = Objects.requireNonNull(healthCheckRegistry);
	}

	/**
	 * PingServlet is registered by class, so Jetty creates the instance itself when the context
	 * starts; the servlet name links the holder to the mapping and must match it.
	 */
	protected ServletContextHandler createPingServlet(String contextPath) {
		ServletMapping servletMapping = new ServletMapping();
		servletMapping.setServletName("ping");
		servletMapping.setPathSpec("/*");

		ServletContextHandler ping = new ServletContextHandler();
		ServletHandler sh = new ServletHandler();
		sh.setServlets(new ServletHolder[] { new ServletHolder(servletMapping.getServletName(), PingServlet.class) });
		sh.setServletMappings(new ServletMapping[] { servletMapping });

		ping.setServletHandler(sh);
		ping.setContextPath(contextPath);
		return ping;
	}
	protected ServletContextHandler createHealthCheckServlet(String contextPath) {
		ServletMapping servletMapping = new ServletMapping();
		servletMapping.setServletName("healthcheck");
		servletMapping.setPathSpec("/*");

		// Unlike ping, the servlet is built here as an instance so it can carry the registry
		// injected through the constructor; every context created by this method shares that
		// registry.
		HealthCheckServlet servlet = new HealthCheckServlet(healthCheckRegistry);

		ServletContextHandler healthCheck = new ServletContextHandler();
		ServletHandler sh = new ServletHandler();
		sh.setServlets(new ServletHolder[] { new ServletHolder(servletMapping.getServletName(), servlet) });
		sh.setServletMappings(new ServletMapping[] { servletMapping });

		healthCheck.setServletHandler(sh);
		healthCheck.setContextPath(contextPath);
		return healthCheck;
	}
}
