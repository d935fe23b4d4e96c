/*
 * Serves one JGit repository over HTTP through Jetty. The constructor keeps the repository and
 * context path; `start` builds a `GitServlet` whose resolver returns that repository for every
 * request. It then mounts the servlet under the path, registers the handler, and only then calls
 * the parent `start`.
 */
package com.meltatia.jetty;

import com.codahale.metrics.health.HealthCheckRegistry;
import com.meltatia.cfg.ApplicationProperties;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.Objects;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jgit.http.server.GitServlet;
import org.eclipse.jgit.lib.Repository;

public class GitJettyChannel extends AbstractWebAppJettyChannel {
    private final Repository repository;
    private final String path;

    public GitJettyChannel(ApplicationProperties props, MeterRegistry meterRegistry, HealthCheckRegistry healthCheckRegistry, int port, String path, Repository repository) {
        super(props, meterRegistry, healthCheckRegistry, port);
        // Null path or repository fails here, at construction, rather than later inside `start` or
        // a request.
        this.path = Objects.requireNonNull(path);
        this.repository = Objects.requireNonNull(repository);
    }

    @Override
    public void start() {
        GitServlet servlet = new GitServlet();
        // Every repository name under path resolves to this repository; GitServlet closes what it
        // resolves, so each request takes its own open count.
        servlet.setRepositoryResolver((req, name) -> {
            repository.incrementOpen();
            return repository;
        });
        ServletContextHandler git = new ServletContextHandler();
        git.addServlet(new ServletHolder("git", servlet), "/*");
        git.setContextPath(path);
        addHandler(git);
        super.start();
    }

    /**
     * @return the repository
     */
    public Repository getRepository() {
        return repository;
    }
}
