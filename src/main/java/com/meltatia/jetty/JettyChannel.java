/*
 * Runs an embedded Jetty server as a Spring SmartLifecycle bean. The start method creates a
 * bounded thread pool from application properties, then a single HTTP/1.1 connector carrying
 * Micrometer metric beans. After that it wraps the servlet contexts collected through addHandler
 * in a handler chain and starts the server. The order matters: the connector needs the server and
 * its thread pool, and the chain needs the connector's TimedHandler. The stop method logs
 * connection and request counts, then stops the server and its thread pool.
 */
package com.meltatia.jetty;

import com.meltatia.cfg.ApplicationProperties;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.binder.jetty.JettyConnectionMetrics;
import io.micrometer.core.instrument.binder.jetty.JettyServerThreadPoolMetrics;
import io.micrometer.core.instrument.binder.jetty.JettySslHandshakeMetrics;
import io.micrometer.jetty11.TimedHandler;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jetty.io.ConnectionStatistics;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.BlockingArrayQueue;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.context.SmartLifecycle;

/**
 * jetty channel, represents integration with jetty and micrometer's metrics registry.
 * configures instance of jetty server with multiple servlet context handlers.
 */
public abstract class JettyChannel implements SmartLifecycle {
	public static final String WEB_XML = "WEB-INF/web.xml";
	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final ApplicationProperties props;
	private final MeterRegistry meterRegistry;
	private final int port;

	/**
	 * Shared with every connector in startServer; stop reads its connection count, and
	 * connectorStats exposes it.
	 */
	private final ConnectionStatistics stats = new ConnectionStatistics();
	private final StatisticsHandler statsHandler = new StatisticsHandler();
	/**
	 * A HashSet, so adding the same handler twice keeps one copy and the contexts are registered
	 * in no set order.
	 */
	private final Set<ServletContextHandler> handlers = new HashSet<>();

	private ServerConnector connector;
	private boolean running;
	private Server jetty;

	protected JettyChannel(ApplicationProperties props, MeterRegistry meterRegistry, int port) {
		this.props = Objects.requireNonNull(props);
		this.meterRegistry = Objects.requireNonNull(meterRegistry);
		this.port = Objects.requireNonNull(port);
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	// IoC callbacks
	// /////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void start() {
		try {
			final int maxWorkers = props.JETTY_POOL_MAX_SIZE.get();
			final int minWorkers = props.JETTY_POOL_MIN_SIZE.get();
			// The idle timeout is converted to milliseconds and narrowed to int, which is the type
			// the QueuedThreadPool constructor takes.
			final int maxIdle = (int) props.JETTY_POOL_MAX_IDLE.get().toMillis();
			final int queueCapacity = props.JETTY_POOL_QUEUE_MAX_SIZE.get();
			// The queue is bounded at queueCapacity, which caps how many jobs can wait for a free
			// worker thread.
			final BlockingQueue<Runnable> queue = new BlockingArrayQueue<Runnable>(queueCapacity);
			final QueuedThreadPool threadPool = new QueuedThreadPool(maxWorkers, minWorkers, maxIdle, queue);

			jetty = new Server(threadPool);
			// Must run after the Server exists, because the connector is bound to it and reads its
			// thread pool for metrics.
			createConnector();
			startServer();
			running = true;
		}
		catch (final Exception err) {
			// Any failure is rethrown as BeanInitializationException so the Spring context fails
			// to start; running stays false.
			throw new BeanInitializationException(err.getMessage(), err);
		}
	}
	@Override
	public void stop() {
		try {
			if (Objects.nonNull(jetty)) {
				// Both counts are read before stopping, while the statistics still describe the
				// live server.
				final long connections = stats.getConnections();
				final int requestsActive = statsHandler.getRequestsActive();
				logger.info("stopping jetty, active connections: {}, pending requests: {}...", connections, requestsActive);

				jetty.stop(); // should call stop on the main connector which will gracefully stop
				// we should do extra cleanup and stop the main thread-pool
				final QueuedThreadPool threadPool = (QueuedThreadPool) jetty.getServer().getThreadPool();
				threadPool.stop();
				running = false;
			}
		}
		catch (Exception err) {
			// wrapAndThrow rethrows unchecked exceptions as they are and wraps checked ones, so
			// stop declares no exception; running stays true when stopping fails.
			ExceptionUtils.wrapAndThrow(err);
		}
	}
	@Override
	public boolean isRunning() {
		// Set to true only after the server has started, and set back to false only after the
		// server and its pool have stopped.
		return running;
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	// public methods
	// /////////////////////////////////////////////////////////////////////////////////////

	public Server server() {
		return jetty;
	}
	public StatisticsHandler statsHandler() {
		return statsHandler;
	}
	public ConnectionStatistics connectorStats() {
		return stats;
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	// protected methods
	// /////////////////////////////////////////////////////////////////////////////////////

	protected void addHandler(final ServletContextHandler handler) {
		// Only startServer reads this set, so handlers added after start are never served.
		handlers.add(handler);
	}

	protected void startServer() throws Exception {
		final HandlerCollection hc = new HandlerCollection();
		final ContextHandlerCollection contexts = new ContextHandlerCollection();

		for (final Handler handler : handlers) {
			contexts.addHandler(handler);
		}

		// The contexts collection picks a handler by context path, for example "/ping" for a
		// context created with that path.
		hc.addHandler(contexts);

		// When gzip is enabled the chain is StatisticsHandler, then GzipHandler, then the handler
		// collection; otherwise gzip is left out and statistics wrap the collection directly.
		if (props.JETTY_GZIP_ENABLED.get()) {
			final HandlerWrapper gzipHandler = createGzipHandler();
			gzipHandler.setHandler(hc);
			statsHandler.setHandler(gzipHandler);
		}
		else {
			statsHandler.setHandler(hc);
		}

		// StatisticsHandler sits at the outer edge of this chain, so its active-request count
		// covers every request, including compressed ones.
		jetty.setHandler(statsHandler);
		// The connector's TimedHandler wraps the chain, so every request is timed in the registry.
		jetty.insertHandler(connector.getBean(TimedHandler.class));
		jetty.setStopAtShutdown(false); // no jetty shutdown hook, stop is driven by the lifecycle
		// This timeout bounds how long jetty.stop waits for in-flight work to finish before it
		// closes.
		jetty.setStopTimeout(props.APP_PLATFORM_GRACEFUL_SHUTDOWN_TIMEOUT.get().toMillis());
		jetty.setConnectors(new Connector[] { connector });

		// Attaching the shared ConnectionStatistics to each connector lets stop and connectorStats
		// report connection counts.
		for (final Connector next : jetty.getConnectors()) {
			next.addBean(stats);
		}
		jetty.start();
		final String dump = jetty.dump();
		logger.debug(dump);
		logger.info("jetty server is up and running on {} port", port);
	}
	protected void createConnector() {
		// configure common HTTP connection properties: header size, server version, date header etc.
		final HttpConfiguration httpConfiguration = new HttpConfiguration();
		// The Server header shows the Jetty version only when the application runs in dev mode.
		httpConfiguration.setSendServerVersion(props.isDevMode());
		httpConfiguration.setSendDateHeader(props.JETTY_HTTP_SEND_DATE_HEADER.get());
		httpConfiguration.setRequestHeaderSize(props.HTTP_HEADER_MAX_SIZE.get());
		// Applies Forwarded and X-Forwarded-* headers from a proxy to the request's scheme, host
		// and client address.
		httpConfiguration.addCustomizer(new ForwardedRequestCustomizer());

		// HTTP 1.1 connection factory with server version and date header control
		final HttpConnectionFactory factory = new HttpConnectionFactory(httpConfiguration);

		final ConnectionFactory[] connectionFactories = new ConnectionFactory[] { factory }; // HTTP 1.1 connection
		connector = new ServerConnector(jetty, connectionFactories);
		connector.addBean(new JettyConnectionMetrics(meterRegistry)); // The number of connections and the maximum number of connections
		connector.addBean(new JettySslHandshakeMetrics(meterRegistry));
		// Kept as a connector bean so startServer can fetch it with getBean and insert it at the
		// front of the handler chain.
		connector.addBean(new TimedHandler(meterRegistry, Tags.empty()));
		connector.addBean(buildThreadPoolMetrics(jetty.getThreadPool(), meterRegistry));
		// Address reuse lets the port be bound again right after a restart, while old sockets are
		// still closing.
		connector.setReuseAddress(true);
		connector.setPort(port);
	}

	protected JettyServerThreadPoolMetrics buildThreadPoolMetrics(ThreadPool threadPool, MeterRegistry registry) {
		final JettyServerThreadPoolMetrics threadPoolMetrics = new JettyServerThreadPoolMetrics(threadPool, Tags.empty());
		// Binding here registers the pool gauges with the registry at once; the returned object is
		// also added to the connector as a bean.
		threadPoolMetrics.bindTo(registry);
		return threadPoolMetrics;
	}

	protected GzipHandler createGzipHandler() {
		final GzipHandler handler = new GzipHandler();
		// The handler keeps Jetty's defaults, so the logged minimum size is the library's default
		// threshold.
		logger.info("configured gzip handler with min-size={} ...", handler.getMinGzipSize());
		return handler;
	}
}
