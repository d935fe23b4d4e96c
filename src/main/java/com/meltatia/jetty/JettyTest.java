package com.meltatia.jetty;

import com.codahale.metrics.health.HealthCheckRegistry;
import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;

import io.micrometer.core.instrument.MeterRegistry;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

public class JettyTest {

    @Test
    public void works() throws Throwable {
        // given
        int port = PlatformUtil.findAvailableTcpPort();
        // The mock config carries the free port, so CLOUD_APP_PORT read by the channel and the
        // port the client calls are the same value.
        ApplicationConfig cfg = ApplicationConfig.mock(port);

        // when
        Bootstrap b = new SimpleBootstrap(new ApplicationProperties(cfg.factory()), new Class<?>[] { AppConfig.class });
        // run starts the Spring context, which builds the adminChannel bean; the try/finally below
        // must follow it so shutdown always releases the port, even when the request or assertion
        // fails.
        b.run(new String[0]);
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpGet req = new HttpGet();
            // Host, port and path must match the channel's port and the "/ping" path registered in
            // start().
            req.setURI(new URIBuilder().setScheme("http").setHost("localhost").setPort(port).setPath("/ping").build());
            try (CloseableHttpResponse resp = httpClient.execute(req)) {
                // then
                Assertions.assertEquals(200, resp.getStatusLine().getStatusCode());
            }
        } finally {
            b.shutdown();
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
                    addHandler(createPingServlet("/ping"));
                    // The handler is added before super.start() so the /ping servlet is registered
                    // when the channel starts serving; adding it afterwards could leave the port
                    // answering without that path.
                    super.start();
                }
            };
        }
    }
}
