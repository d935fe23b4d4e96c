/*
 * initializes a bare repository with http.receivepack set to true so it accepts pushes over HTTP,
 * then serves it through Example.start on a free port. The test clones it over HTTP, commits,
 * pushes to master, and checks that the served repository's master ref holds the pushed commit.
 * The bootstrap is shut down in finally so the server stops even when a step fails.
 */
package com.meltatia.jetty;

import com.meltatia.boot.Bootstrap;
import com.meltatia.common.PlatformUtil;

import java.io.File;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.RefSpec;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class GitJettyChannelTest {

    @Test
    public void cloneAndPush(@TempDir Path tempDir) throws Throwable {
        File served = tempDir.resolve("served.git").toFile();
        try (Git git = Git.init().setBare(true).setDirectory(served).call()) {
            StoredConfig config = git.getRepository().getConfig();
            config.setBoolean("http", null, "receivepack", true);
            config.save();
        }
        // free when checked; Example.start then binds it.
        int port = PlatformUtil.findAvailableTcpPort();
        Bootstrap b = Example.start(port, served);
        try (Git clone = Git.cloneRepository().setURI("http://localhost:" + port + "/git/repo.git").setDirectory(tempDir.resolve("clone").toFile()).call()) {
            // signing is turned off so the commit does not depend on any signing setup.
            RevCommit commit = clone.commit().setMessage("first").setSign(false).call();
            // the explicit refspec names the branch the assertion reads back.
            clone.push().setRefSpecs(new RefSpec("HEAD:refs/heads/master")).call();
            // reopens the served repository from disk to see the ref the push wrote.
            try (Repository repository = Git.open(served).getRepository()) {
                Assertions.assertEquals(commit.getId(), repository.exactRef("refs/heads/master").getObjectId());
            }
        } finally {
            b.shutdown();
        }
    }
}
