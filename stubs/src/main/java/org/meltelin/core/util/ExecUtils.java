package org.meltelin.core.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's core utilities (outside code that cannot be had): running an external
 * command.
 */
public class ExecUtils {

    public static class ExecParam {
        private final List<String> command;
        private File workingDir;

        public ExecParam(List<String> command) {
            this.command = new ArrayList<>(command);
        }

        public List<String> getCommand() {
            return command;
        }

        public File getWorkingDir() {
            return workingDir;
        }

        public void setWorkingDir(File workingDir) {
            this.workingDir = workingDir;
        }
    }

    /**
     * Runs the command through a shell, its parts joined by spaces as the caller wrote them (so
     * quotes and words within a part are the shell's), in the working directory (output goes to
     * this process's output) and waits for it; a non-zero exit code or a failure to start is an
     * {@link IOException}.
     */
    public static void executeAndThrowIOExceptionOnFailure(ExecParam param) throws IOException {
        final ProcessBuilder builder = new ProcessBuilder("bash", "-c", String.join(" ", param.getCommand())).inheritIO();
        if (param.getWorkingDir() != null) {
            builder.directory(param.getWorkingDir());
        }
        final int exitCode;
        try {
            exitCode = builder.start().waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while executing " + param.getCommand(), e);
        }
        if (exitCode != 0) {
            throw new IOException("Command " + param.getCommand() + " failed with exit code " + exitCode + ".");
        }
    }
}
