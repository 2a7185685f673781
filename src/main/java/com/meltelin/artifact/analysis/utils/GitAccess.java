/*
 * Runs git as a child process for clone, pull, fetch, checkout, push and listing remote branches
 * and tags, optionally through an HTTP proxy. Each public operation builds a command array and
 * hands it to executeCommand, which only checks the exit code, or to
 * executeCommandAndCollectOutput, which returns the stdout lines. Both go through buildProcess to
 * set the working directory and proxy, then through waitForProcess. The proxy fields and
 * gitCommandProxySetType are mutable state read on every call, so setter calls affect only the
 * commands started after them. A non-zero exit code raises IllegalStateException, whose detail
 * depends on whether debug logging is on.
 */
package com.meltelin.artifact.analysis.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CloseShieldInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitAccess {

    private static final Logger LOG = LoggerFactory.getLogger(GitAccess.class);

    /**
     * A proxy is applied only when scheme, host and port are all non-null; the username and
     * password are optional.
     */
    private String proxyScheme;
    private String proxyHost;
    private String proxyUsername;
    private String proxyPassword;
    private Integer proxyPort;

    /**
     * ENVIRONMENT unless changed through setGitCommandProxySetType.
     */
    private GIT_COMMAND_PROXY_SET_TYPE gitCommandProxySetType = GIT_COMMAND_PROXY_SET_TYPE.ENVIRONMENT;

    /**
     * ENVIRONMENT passes the proxy through environment variables of the child process; PARAMETERS
     * passes it as a git -c http.proxy option on the command line.
     */
    public enum GIT_COMMAND_PROXY_SET_TYPE {
        ENVIRONMENT, PARAMETERS
    }

    public GitAccess(String proxyScheme, String proxyHost, Integer proxyPort, String proxyUsername, String proxyPassword) {
        setProxyConfig(proxyScheme, proxyHost, proxyPort, proxyUsername, proxyPassword);
    }

    public GitAccess(String proxyScheme, String proxyHost, Integer proxyPort) {
        setProxyConfig(proxyScheme, proxyHost, proxyPort, null, null);
    }

    /**
     * All proxy values stay null, so buildProcess adds no proxy and logs no warning.
     */
    public GitAccess() {
        setProxyConfig(null, null, null, null, null);
    }

    /**
     * Replaces all five values at once without validation; an incomplete set is only warned about
     * in buildProcess.
     */
    public void setProxyConfig(String proxyScheme, String proxyHost, Integer proxyPort, String proxyUsername, String proxyPassword) {
        this.proxyScheme = proxyScheme;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
    }

    public void setGitCommandProxySetType(GIT_COMMAND_PROXY_SET_TYPE gitCommandProxySetType) {
        this.gitCommandProxySetType = gitCommandProxySetType;
    }

    /**
     * The clone runs with no working directory set, so targetDir is passed as an absolute path;
     * the directory itself is created by git, not here.
     */
    public void cloneRemote(File targetDir, String remote, String branch) throws IOException {
        // Git command: clone into target directory; a shallow clone holds only the branch or tag it names
        String[] gitClone = branch == null ? new String[] {"git", "clone", "--depth", "1", remote, targetDir.getAbsolutePath()}
                : new String[] {"git", "clone", "--depth", "1", "--branch", branch, remote, targetDir.getAbsolutePath()};

        // Execute git clone
        executeCommand(gitClone, null);

        if (branch != null) {
            // Runs inside the freshly cloned directory, which must now exist or buildProcess
            // throws.
            checkout(targetDir, branch);
        }
    }

    public void pull(File targetDir) throws IOException {
        String[] gitPull = {"git", "pull"};
        executeCommand(gitPull, targetDir);
    }

    public void fetch(File targetDir) throws IOException {
        String[] gitFetch = {"git", "fetch"};
        executeCommand(gitFetch, targetDir);
    }

    public void checkout(File targetDir, String branchOrTag) throws IOException {
        String[] gitCheckout = {"git", "checkout", branchOrTag};
        executeCommand(gitCheckout, targetDir);
    }

    public void push(File targetDir) throws IOException {
        String[] gitPush = {"git", "push"};
        executeCommand(gitPush, targetDir);
    }

    /**
     * Lists remote-tracking branches with their remote prefix: "  origin/main" becomes
     * "origin/main", while a symbolic line such as "  origin/HEAD -> origin/main" is dropped
     * because it contains " -> ". Blank lines and repeated names are removed.
     */
    public List<String> listBranches(File targetDir) throws IOException {
        String[] gitBranch = {"git", "branch", "-r"};
        return executeCommandAndCollectOutput(gitBranch, targetDir)
                .stream()
                .filter(b -> !b.contains(" -> "))
                .map(String::trim)
                .filter(StringUtils::hasText)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Returns tag names in git's output order, trimmed, without blank lines or repeats.
     */
    public List<String> listTags(File targetDir) throws IOException {
        String[] gitTag = {"git", "tag"};
        return executeCommandAndCollectOutput(gitTag, targetDir).stream()
                .map(String::trim)
                .filter(StringUtils::hasText)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Prepares but does not start the process. The command is copied into an ArrayList because the
     * list from Arrays.asList cannot grow, and the PARAMETERS mode inserts into it.
     */
    protected ProcessBuilder buildProcess(String[] command, File targetDir) {
        // Modify the command to include proxy settings if provided
        List<String> modifiedCommand = new ArrayList<>(Arrays.asList(command));
        boolean hasProxy = proxyScheme != null && proxyHost != null && proxyPort != null;
        // Also true when only a username and password are set. For example, credentials with no
        // host give hasAnyProxy true and hasProxy false: a warning is logged and no proxy is used.
        boolean hasAnyProxy = hasProxy || (proxyUsername != null && proxyPassword != null);

        // Warns only when credentials are present but scheme, host or port is missing. A host
        // without a port and without credentials is dropped silently.
        if (hasAnyProxy != hasProxy) {
            // Means that one proxy setting is configured, but not all
            LOG.warn("Incomplete proxy configuration in git command, will still try to execute command");
        }

        // Build the process
        ProcessBuilder processBuilder = new ProcessBuilder(modifiedCommand);

        // Set the working directory if provided
        if (targetDir != null) {
            // Only commands that run inside an existing checkout pass a directory; cloneRemote
            // passes null, so this check is skipped for it.
            if (!targetDir.exists()) {
                throw new IllegalStateException("Target directory does not exist: " + targetDir.getAbsolutePath());
            }
            processBuilder.directory(targetDir.getAbsoluteFile());
        }

        if (hasProxy) {
            String proxyCredentials;
            try {
                // URL-encodes both parts so a ':' or '@' inside them cannot split the proxy URL;
                // for example, the user "a@b" becomes "a%40b". Without both a username and a
                // password, no user part is added.
                proxyCredentials = (proxyUsername != null && proxyPassword != null) ? URLEncoder.encode(proxyUsername, StandardCharsets.UTF_8.toString())
                        + ":" + URLEncoder.encode(proxyPassword, StandardCharsets.UTF_8.toString()) + "@" : "";
            } catch (UnsupportedEncodingException e) {
                // This should never happen
                throw new IllegalStateException("Failed to encode proxy credentials: UTF-8 encoding should always be available, but appears not to be", e);
            }
            String proxySetting = proxyScheme + "://" + proxyCredentials + proxyHost + ":" + proxyPort;

            LOG.info("Using [GIT_COMMAND_PROXY_SET_TYPE.{}] to configure git proxy", gitCommandProxySetType);

            // Sets both the upper-case and lower-case names, since programs differ in which
            // spelling they read.
            if (gitCommandProxySetType == GIT_COMMAND_PROXY_SET_TYPE.ENVIRONMENT) {
                // Setting proxy environment variables for the given ProcessBuilder
                processBuilder.environment().put("HTTP_PROXY", proxySetting);
                processBuilder.environment().put("http_proxy", proxySetting);
                processBuilder.environment().put("HTTPS_PROXY", proxySetting);
                processBuilder.environment().put("https_proxy", proxySetting);
            } else if (gitCommandProxySetType == GIT_COMMAND_PROXY_SET_TYPE.PARAMETERS) {
                // Git options must come before the subcommand, so ["git","pull"] becomes
                // ["git","-c","http.proxy=…","pull"]. ProcessBuilder keeps the list it was given
                // rather than a copy, so inserting after it was built still reaches the started
                // process.
                int gitIndex = modifiedCommand.indexOf("git");
                if (gitIndex != -1) {
                    modifiedCommand.add(gitIndex + 1, "-c");
                    modifiedCommand.add(gitIndex + 2, "http.proxy=" + proxySetting);
                }
            } else {
                // Reached only when the type was set to null, because the enum has just two
                // values.
                throw new IllegalStateException("Unsupported proxy set type: " + gitCommandProxySetType);
            }
        }

        // log the git command that is going to be executed, without revealing proxy credentials
        String commandLine = String.join(" ", modifiedCommand);
        if (hasProxy && proxyUsername != null && proxyPassword != null) {
            commandLine = commandLine.replaceAll("://[^@\\s]*@", "://***@");
        }
        if (targetDir != null) {
            // Logs only the last path element of the directory.
            LOG.info("git command [{}]: {}", targetDir.getName(), commandLine);
        } else {
            LOG.info("git command: {}", commandLine);
        }

        return processBuilder;
    }

    /**
     * stderr is read on a separate thread while stdout is read. With debug on, lines are logged instead of
     * collected, so the failure message then carries only the exit code.
     */
    private void executeCommand(String[] command, File targetDir) throws IOException {
        ProcessBuilder processBuilder = buildProcess(command, targetDir);

        // Start the process
        Process process = processBuilder.start();

        // Read and log the output
        StringBuilder outputBuilder = new StringBuilder();
        StringBuilder errorBuilder = new StringBuilder();

        // stderr is drained on its own thread while stdout is read here, so a full stderr pipe
        // cannot stall the child while this thread waits on stdout.
        BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
        Thread errorThread = new Thread(() -> {
            try {
                String errorLine;
                while ((errorLine = errorReader.readLine()) != null) {
                    // Debug mode is checked for each line, so what is collected depends on the log
                    // level at that moment.
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("[stderr] {}", errorLine);
                    } else {
                        errorBuilder.append(errorLine).append("\n");
                    }
                }
            } catch (IOException e) {
                LOG.error("Unable to read error stream.", e);
            }
        });
        errorThread.start();

        BufferedReader outputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;

        while ((line = outputReader.readLine()) != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[stdout] {}", line);
            } else {
                outputBuilder.append(line).append("\n");
            }
        }

        try {
            // Joining makes every stderr line appended by the thread visible before errorBuilder
            // is read. If interrupted, the interrupt flag is restored and execution continues.
            errorThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // stdout has already reached end of stream here, so waitForProcess only waits.
        waitForProcess(process);

        // Check exit value
        if (process.exitValue() != 0) {
            if (LOG.isDebugEnabled()) {
                throw new IllegalStateException("Command failed. Exit code: " + process.exitValue());
            } else {
                String output = outputBuilder.toString();
                String error = errorBuilder.toString();

                // Builds "- hint" lines: one hint gives "- 407 Proxy Authentication Required", and
                // none gives an empty string because of setEmptyValue.
                StringJoiner addonOutput = new StringJoiner("\n- ", "- ", "");
                addonOutput.setEmptyValue("");
                // Matches "407" anywhere in stderr, not only as a status code.
                if (error.contains("407")) {
                    addonOutput.add("407 Proxy Authentication Required");
                }
                throw new IllegalStateException("Command failed. Exit code: " + process.exitValue() + "\nOutput:\n" + output + "\nError:\n" + errorBuilder + "\nAdditional information:\n" + addonOutput);
            }
        }
    }

    /**
     * Unlike executeCommand, this always collects stdout, even with debug on, because the lines
     * are the result. stdout is read to end of stream first and stderr is read only after that, on
     * the same thread.
     */
    private List<String> executeCommandAndCollectOutput(String[] command, File targetDir) throws IOException {
        ProcessBuilder processBuilder = buildProcess(command, targetDir);

        // Start the process
        Process process = processBuilder.start();

        // Read and log the output
        StringBuilder outputBuilder = new StringBuilder();
        StringBuilder errorBuilder = new StringBuilder();

        // stdout is left open: waitForProcess reads it again.
        try (BufferedReader outputReader = new BufferedReader(new InputStreamReader(CloseShieldInputStream.wrap(process.getInputStream())))) {
            String line;
            while ((line = outputReader.readLine()) != null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("[stdout] {}", line);
                }
                outputBuilder.append(line).append("\n");
            }
        }

        try (BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
            String line;
            while ((line = errorReader.readLine()) != null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("[stderr] {}", line);
                } else {
                    errorBuilder.append(line).append("\n");
                }
            }
        }

        waitForProcess(process);

        // Check exit value
        if (process.exitValue() != 0) {
            throw new IllegalStateException(LOG.isDebugEnabled() ? "Command failed. Exit code: " + process.exitValue()
                    : "Command failed. Exit code: " + process.exitValue()  + "\nOutput:\n" + outputBuilder + "\n\nError:\n" + errorBuilder);
        }

        List<String> output = new ArrayList<>();
        // String.split drops trailing empty strings: "a\nb\n" gives ["a","b"], while empty output
        // gives [""], a single empty entry that the callers remove with their hasText filter.
        for(String s: outputBuilder.toString().split("\n")) {
            output.add(s.trim());
        }

        return output;
    }

    /**
     * Polls once a second until the process exits. Each pass copies whatever is left on stdout
     * into a discarded buffer, reading until the stream ends. An interrupt ends the wait and
     * restores the interrupt flag.
     */
    private void waitForProcess(Process process) {
        try {
            while (process.isAlive()) {
                process.waitFor(1000, TimeUnit.MILLISECONDS);

                // process inputs
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    IOUtils.copy(process.getInputStream(), baos);
                } catch (IOException e) {
                    LOG.error("Unable to copy input stream into output stream.", e);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
