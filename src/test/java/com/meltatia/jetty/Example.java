/*
 * start stores the repository directory in a static field, builds the properties from a mock
 * config holding the port, and runs a SimpleBootstrap over AppConfig. The refresh in run makes
 * Spring create AppConfig's beans: repository opens the stored directory, and gitChannel is
 * injected with that repository plus the properties and registries SimpleBootstrap registered. The
 * channel registers a repository health check and adds its ping and healthcheck handlers before
 * its own start.
 */
package com.meltatia.jetty;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;

import io.micrometer.core.instrument.MeterRegistry;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The library's example: serves the repository in a directory (bare, or a work tree with .git) at
 * /git, with /ping and /healthcheck, until the JVM is stopped.
 * <p>
 * Arguments: port, repository directory.
 */
public class Example {
    /**
     * static because Spring, not this class, constructs AppConfig; it must be set before run,
     * since the refresh in run calls repository().
     */
    private static File repositoryDir;

    public static void main(String[] args) throws Exception {
        // args[0] must parse as an int and args[1] must be present, otherwise this throws before
        // anything starts.
        start(Integer.parseInt(args[0]), new File(args[1]));
        // Ctrl-C or kill runs the context's shutdown hook, which stops the channel gracefully.
        Thread.currentThread().join();
    }

    static Bootstrap start(int port, File dir) {
        repositoryDir = dir;
        Bootstrap b = new SimpleBootstrap(new ApplicationProperties(ApplicationConfig.mock(port).factory()), new Class<?>[] { AppConfig.class });
        b.run(new String[0]);
        return b;
    }

    @Configuration
    public static class AppConfig {
        @Bean
        public Repository repository() throws IOException {
            // fails with IOException if the directory holds no repository, which makes the context
            // refresh fail.
            return Git.open(repositoryDir).getRepository();
        }

        @Bean
        public GitJettyChannel gitChannel(
                ApplicationProperties props,
                MeterRegistry meterRegistry,
                HealthCheckRegistry healthCheckRegistry,
                Repository repository
        ) {
            healthCheckRegistry.register("repository", new HealthCheck() {
                @Override
                protected Result check() {
                    // reports unhealthy once the object database no longer exists on disk.
                    return repository.getObjectDatabase().exists() ? Result.healthy() : Result.unhealthy("object database is gone");
                }
            });
            return new GitJettyChannel(props, meterRegistry, healthCheckRegistry, props.CLOUD_APP_PORT.get(), "/git", repository) {
                @Override
                public void start() {
                    // added before super.start() so they are registered when the channel starts.
                    addHandler(createPingServlet("/ping"));
                    addHandler(createHealthCheckServlet("/healthcheck"));
                    super.start();
                }
            };
        }
    }
}
