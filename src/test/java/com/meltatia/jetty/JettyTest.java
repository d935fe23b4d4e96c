/*
 * Integration tests that start a Spring context through SimpleBootstrap on a free local TCP port
 * and then exercise it over HTTP. Each context uses one of two nested configurations, and each
 * configuration defines an anonymous AbstractWebAppJettyChannel that adds a servlet before
 * starting: AppConfig serves /ping, and HealthCheckConfig serves /healthcheck. HealthCheckConfig
 * also registers a health check driven by the static healthy flag, and it stores its MeterRegistry
 * in the static meters field so tests can assert on it. Every test that starts a server shuts it
 * down in a finally block.
 */
package com.meltatia.jetty;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;

import io.micrometer.core.instrument.MeterRegistry;

import java.net.ServerSocket;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

public class JettyTest {
    /**
     * Read by the "switch" health check each time it runs. It is volatile because the test thread
     * writes it while Jetty request threads read it.
     */
    private static volatile boolean healthy;
    /**
     * Assigned when HealthCheckConfig's bean is created, so it holds the registry of the most
     * recently started context.
     */
    private static volatile MeterRegistry meters;

    @Test
    public void works() throws Throwable {
        // given
        int port = PlatformUtil.findAvailableTcpPort();
        ApplicationConfig cfg = ApplicationConfig.mock(port);

        // when
        Bootstrap b = new SimpleBootstrap(new ApplicationProperties(cfg.factory()), new Class<?>[] { AppConfig.class });
        // Starting the context creates the channel bean, which binds the port given by
        // props.CLOUD_APP_PORT.
        b.run(new String[0]);
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpGet req = new HttpGet();
            req.setURI(new URIBuilder().setScheme("http").setHost("localhost").setPort(port).setPath("/ping").build());
            try (CloseableHttpResponse resp = httpClient.execute(req)) {
                // then
                Assertions.assertEquals(200, resp.getStatusLine().getStatusCode());
            }
        } finally {
            // Runs even if the request or the assertion throws, so the server stops and the port
            // is freed.
            b.shutdown();
        }
    }

    @Test
    public void healthCheck() throws Throwable {
        int port = PlatformUtil.findAvailableTcpPort();
        Bootstrap b = run(ApplicationConfig.mock(port));
        try {
            // The check runs again on every request, so flipping the flag between two calls gives
            // 200 and then 500.
            healthy = true;
            Assertions.assertEquals(200, get(port, "/healthcheck").getStatusLine().getStatusCode());
            healthy = false;
            Assertions.assertEquals(500, get(port, "/healthcheck").getStatusLine().getStatusCode());
        } finally {
            b.shutdown();
        }
    }

    @Test
    public void gzipFollowsSetting() throws Throwable {
        // gzip leaves error responses alone
        healthy = true;
        // Each setting gets its own port and its own server, so both runs start from a fresh
        // context.
        for (String gzip : new String[] { "true", "false" }) {
            int port = PlatformUtil.findAvailableTcpPort();
            ApplicationConfig cfg = ApplicationConfig.mock(port);
            cfg.setProperty("jetty.gzip.enabled", gzip);
            Bootstrap b = run(cfg);
            try {
                // the health check report is well above the gzip handler's minimum size
                CloseableHttpResponse resp = get(port, "/healthcheck");
                // Boolean.parseBoolean maps "true" to expecting the header and "false" to
                // expecting it absent. The header stays visible because get() turns off
                // client-side decompression.
                Assertions.assertEquals(Boolean.parseBoolean(gzip), resp.containsHeader("Content-Encoding"));
            } finally {
                b.shutdown();
            }
        }
    }

    @Test
    public void metersAreBound() throws Throwable {
        int port = PlatformUtil.findAvailableTcpPort();
        ApplicationConfig cfg = ApplicationConfig.mock(port);
        // Sets the pool maximum to 17 so the gauge read below can be checked against a known
        // number.
        cfg.setProperty("jetty.pool.max.size", "17");
        Bootstrap b = run(cfg);
        try {
            // The gauge returns a double, and the int 17 widens to 17.0 for the comparison.
            Assertions.assertEquals(17, meters.get("jetty.threads.config.max").gauge().value());
            get(port, "/healthcheck");
            // the request is timed when the handler returns, which may be just after the client read it
            for (int i = 0; i < 100 && meters.find("jetty.server.requests").timer() == null; i++) {
                Thread.sleep(20);
            }
            // Expects exactly one timed request: the single /healthcheck call made above.
            Assertions.assertEquals(1, meters.get("jetty.server.requests").timer().count());
        } finally {
            b.shutdown();
        }
    }

    @Test
    public void startOnTakenPortFails() throws Throwable {
        // Port 0 lets the OS pick a free port. The socket stays bound for the whole try block, so
        // the server's bind on that port fails.
        try (ServerSocket taken = new ServerSocket(0)) {
            ApplicationConfig cfg = ApplicationConfig.mock(taken.getLocalPort());
            Bootstrap b = new SimpleBootstrap(new ApplicationProperties(cfg.factory()), new Class<?>[] { AppConfig.class });
            Exception err = Assertions.assertThrows(Exception.class, () -> b.run(new String[0]));
            // indexOfThrowable returns -1 when the type is absent, so this checks that a
            // BeanInitializationException appears somewhere in the cause chain.
            Assertions.assertNotEquals(-1, ExceptionUtils.indexOfThrowable(err, BeanInitializationException.class));
        }
    }

    private static Bootstrap run(ApplicationConfig cfg) {
        // Uses HealthCheckConfig, unlike works() and startOnTakenPortFails(), which use AppConfig.
        Bootstrap b = new SimpleBootstrap(new ApplicationProperties(cfg.factory()), new Class<?>[] { HealthCheckConfig.class });
        b.run(new String[0]);
        return b;
    }

    /**
     * GET with gzip accepted and left undecoded; the returned response is read and closed.
     */
    private static CloseableHttpResponse get(int port, String path) throws Exception {
        // With content compression disabled, the gzip body and its Content-Encoding header arrive
        // as the server sent them.
        try (CloseableHttpClient httpClient = HttpClients.custom().disableContentCompression().build()) {
            HttpGet req = new HttpGet(new URIBuilder().setScheme("http").setHost("localhost").setPort(port).setPath(path).build());
            req.setHeader("Accept-Encoding", "gzip");
            try (CloseableHttpResponse resp = httpClient.execute(req)) {
                // The entity is read fully before the response closes. Callers then use only the
                // status line and headers.
                EntityUtils.consume(resp.getEntity());
                return resp;
            }
        }
    }

    @Configuration
    public static class AppConfig {
        @Bean
        public AbstractWebAppJettyChannel adminChannel(
                ApplicationProperties props,
                MeterRegistry meterRegistry,
                HealthCheckRegistry healthCheckRegistry
        ) throws Throwable {
            return new AbstractWebAppJettyChannel(
                    props,
                    meterRegistry,
                    healthCheckRegistry,
                    props.CLOUD_APP_PORT.get()
            ) {
                @Override
                public void start() {
                    // The servlet is added ahead of super.start(), so it is in place when the
                    // server starts.
                    addHandler(createPingServlet("/ping"));
                    super.start();
                }
            };
        }
    }

    @Configuration
    public static class HealthCheckConfig {
        @Bean
        public AbstractWebAppJettyChannel healthCheckChannel(
                ApplicationProperties props,
                MeterRegistry meterRegistry,
                HealthCheckRegistry healthCheckRegistry
        ) {
            meters = meterRegistry;
            // The check result follows the static healthy flag, so each test controls it directly.
            healthCheckRegistry.register("switch", new HealthCheck() {
                @Override
                protected Result check() {
                    return healthy ? Result.healthy("switched on") : Result.unhealthy("switched off");
                }
            });
            return new AbstractWebAppJettyChannel(props, meterRegistry, healthCheckRegistry, props.CLOUD_APP_PORT.get()) {
                @Override
                public void start() {
                    addHandler(createHealthCheckServlet("/healthcheck"));
                    super.start();
                }
            };
        }
    }
}
