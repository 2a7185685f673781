/*
 * Builds a small repository with the git command line in a temp dir and clones it bare to act as
 * the remote. It has tag v1 on the first commit, a second commit on main and a third on a feature
 * branch. The test checks that GitAccess clones a branch other than main and an older tag by name.
 * It also checks that listing branches and tags writes nothing containing ERROR to standard error,
 * which is captured while those calls run.
 */
package com.meltelin.artifact.analysis.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GitAccessTest {

    @TempDir
    File dir;

    private void git(String... args) throws Exception {
        // The -c options set a committer identity for this call only, so commits work without any
        // global git config; -C runs git inside the temp dir.
        final List<String> command = new ArrayList<>(List.of("git", "-c", "user.name=t", "-c", "user.email=t@t", "-C", dir.getPath()));
        command.addAll(List.of(args));
        // The exit code must be 0; the arguments become the failure message.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor(), String.join(" ", args));
    }

    private void commit(String text) throws Exception {
        Files.writeString(new File(dir, "work/f.txt").toPath(), text);
        // The second -C is relative to the first, so git runs in dir/work; -a stages the tracked
        // file and --allow-empty lets the commit pass even if the content is unchanged.
        git("-C", "work", "commit", "-q", "-a", "--allow-empty", "-m", text);
    }

    @Test
    void clonesOtherBranchAndOlderTagAndListsWithoutError() throws Exception {
        git("init", "-q", "-b", "main", "work");
        Files.writeString(new File(dir, "work/f.txt").toPath(), "one");
        git("-C", "work", "add", "f.txt");
        commit("one");
        git("-C", "work", "tag", "v1");
        commit("two");
        git("-C", "work", "checkout", "-q", "-b", "feature");
        commit("three");
        git("-C", "work", "checkout", "-q", "main");
        // main is checked out again first, and the bare clone keeps both branches and the tag.
        git("clone", "-q", "--bare", "work", "remote.git");
        // A file URL, so the clone goes through a transport instead of a plain local path.
        final String remote = "file://" + new File(dir, "remote.git").getAbsolutePath();

        final GitAccess gitAccess = new GitAccess();
        final File branch = new File(dir, "branch");
        final File tag = new File(dir, "tag");
        gitAccess.cloneRemote(branch, remote, "feature");
        gitAccess.cloneRemote(tag, remote, "v1");
        assertEquals("three", Files.readString(new File(branch, "f.txt").toPath()));
        assertEquals("one", Files.readString(new File(tag, "f.txt").toPath()));

        final PrintStream err = System.err;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush is on so every write reaches the buffer before it is read below.
        System.setErr(new PrintStream(log, true));
        try {
            assertEquals(List.of("origin/feature"), gitAccess.listBranches(branch));
            assertEquals(List.of("v1"), gitAccess.listTags(tag));
        } finally {
            System.setErr(err);
        }
        assertFalse(log.toString().contains("ERROR"), log.toString());
    }
}
