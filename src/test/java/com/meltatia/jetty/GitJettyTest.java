/*
 * Creates a Git repository in a temporary directory and boots a wrapper application whose
 * `AppConfig` serves that repository via `GitJettyChannel` on a free port. It then writes a readme
 * and space and app property files into the repository through `JGitRepository`. Last, it boots a
 * second application from a configuration built on the same port and repository. The repository is
 * closed by try-with-resources, and the wrapper is shut down in `finally`.
 */
package com.meltatia.jetty;

import com.meltatia.boot.AbstractBootstrapAware;
import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.MockCloud;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.cfg.JGitRepository;
import com.meltatia.common.PlatformUtil;

import java.io.File;
import java.nio.file.Path;
import java.util.Properties;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

public class GitJettyTest {

    @Test
    public void works(@TempDir Path tempDir) throws Throwable {
        int port = PlatformUtil.findAvailableTcpPort();

        try (Repository repository = FileRepositoryBuilder.create(new File(tempDir.toFile(), ".git"))) {
            // Sets `http.receivepack` to true, the Git setting that allows pushes over HTTP.
            repository.getConfig().setString("http", null, "receivepack", "true");
            repository.create();

            ApplicationConfig wrapperCfg = MockCloud.newMock().appPort(port).build();
            // The live `Repository` object itself is stored under `"file"`; `AppConfig` reads it
            // back with `getRawProperty` and casts it.
            wrapperCfg.setLocalProperty("file", repository);

            Bootstrap wrapper = new SimpleBootstrap(new ApplicationProperties(wrapperCfg), new Class<?>[] { GitJettyTest.AppConfig.class });
            wrapper.run(new String[0]);

            try {
                MockCloud builder = MockCloud.newMock();
                builder.witCfg(port, repository);

                ApplicationConfig cfg = builder.build();
                ApplicationProperties props = new ApplicationProperties(cfg);
                cfg.setLocalProperty(props.APP_JMX_DOMAIN.getKey(), "mock-server");

                JGitRepository repo = new JGitRepository(repository, cfg);

                Properties spaceProps = new Properties();
                Properties appProps = new Properties();
                Properties appPropsInner = new Properties();
                Properties appPropsOuter = new Properties();

                // Fills keys 1 through 5 in each set; for example, i=3 gives `space-3`, `app-3`,
                // `app-inner-3` and `app-outer-3`, each mapped to `"3"`.
                for (int i = 1; i <= 5; i++) {
                    spaceProps.put("space-" + i, Integer.toString(i));
                    appProps.put("app-" + i, Integer.toString(i));
                    appPropsInner.put("app-inner-" + i, Integer.toString(i));
                    appPropsOuter.put("app-outer-" + i, Integer.toString(i));
                }
                // Adds one key outside the numbered pattern to the space properties.
                spaceProps.put("tcp.socket.backlog", "1024");

                repo.readme();
                repo.spaceProps("application.properties", spaceProps);
                repo.appProps("application.properties", appProps);
                repo.appProps("application-inner.properties", appPropsInner);
                repo.appProps("application-outer.properties", appPropsOuter);

                Bootstrap bootstrap = new SimpleBootstrap(props, new Class<?>[] { GitJettyTest.class });
                bootstrap.run(new String[0]);
            }
            finally {
                // Runs even if the second boot throws, and before the enclosing try-with-resources
                // closes the repository.
                wrapper.shutdown();
            }
        }
    }

    @Configuration
    public static class AppConfig extends AbstractBootstrapAware {

        @Bean
        public AbstractWebAppJettyChannel adminChannel() throws Throwable {
            // Supplies the channel bean, mounted at the root path `"/"`, for the repository placed
            // under `"file"`.
            return new GitJettyChannel(
                    bootstrap.port(), "/",
                    (Repository) bootstrap.cfg().getRawProperty("file"));
        }

    }
}
