/*
 * Maps each inventory artifact to a Maven repository path, then downloads that file over HTTP and
 * records it on the artifact. process reads the resolver config into an ordered list of base URLs
 * and the proxy config into one HTTP client, then hands each artifact to resolve along with the
 * download dir. resolve gets its path from repositoryPathOf and tries each base URL in turn,
 * stopping at the first HTTP 200. A failure on one artifact is written to its Errors column, and
 * the loop goes on to the next artifact.
 */
package com.meltelin.artifact.analysis.flow;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURL;
import com.meltelin.artifact.analysis.model.PropertyProvider;
import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.artifact.analysis.utils.PropertyUtils;
import com.meltelin.artifact.analysis.utils.StringUtils;
import com.meltelin.flow.common.AbstractFlow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves the artifacts of an inventory against Maven-layout repositories. For each artifact
 * with Maven coordinates (a {@code pkg:maven} package URL, else {@code Group Id}, the artifact id
 * derived from {@code Id} and {@code Version}) the repositories named in the resolver config are
 * asked in order for {@code <group path>/<artifactId>/<version>/<artifactId>-<version>[-classifier].<type>};
 * the first hit is downloaded into the download dir (same layout) and recorded on the artifact
 * ({@code Archive Path}, {@code Checksum} (MD5, if not set yet), {@code Deployable URL}).
 * Artifacts that cannot be resolved keep their row and get a message in {@code Errors}.
 * <p>
 * Resolver config (Java properties): {@code repositories=<id>[,<id>...]} and
 * {@code repository.<id>.url=<base url>}. Proxy config (Java properties): {@code proxy.host},
 * {@code proxy.port}, {@code proxy.username}, {@code proxy.password}; no host means no proxy.
 */
public class ResolverFlow extends AbstractFlow {

    private static final Logger LOG = LoggerFactory.getLogger(ResolverFlow.class);

    public static final String KEY_DOWNLOAD_DIR = "artifact.resolver.download.dir";
    public static final String KEY_PROXY_CONFIG = "artifact.resolver.proxy.config";
    public static final String KEY_RESOLVER_CONFIG = "artifact.resolver.config";

    public static final String KEY_ERRORS = "Errors";
    public static final String KEY_DEPLOYABLE_URL = "Deployable URL";

    /** What follows {@code <artifactId>-<version>} in a Maven file name: optional classifier, extension. */
    private static final Pattern FILE_SUFFIX = Pattern.compile("^(?:-([^.]+))?(?:\\.(.+))?$");

    /**
     * Artifacts are changed in place, so the result wraps the same inventory resource that came
     * in.
     */
    public InventoryResult process(ResolverFlowParam param) throws IOException {
        final PropertyProvider propertyProvider = param.getPropertyProvider();

        // Both config files are read before any artifact is touched, so a bad repository or proxy
        // entry stops the run before anything is downloaded.
        final List<String> repositoryUrls = repositoryUrls(PropertyUtils.loadProperties(
                fileOf(propertyProvider.getProperty(KEY_RESOLVER_CONFIG))));
        final Properties proxyConfig = PropertyUtils.loadProperties(
                fileOf(propertyProvider.getProperty(KEY_PROXY_CONFIG)));

        // without a configured download dir the files go to a fresh temporary directory
        final String downloadDirPath = propertyProvider.getProperty(KEY_DOWNLOAD_DIR);
        // The temporary directory is made fresh on each call, and nothing here deletes it
        // afterwards.
        final File downloadDir = StringUtils.hasText(downloadDirPath) ? new File(downloadDirPath)
                : Files.createTempDirectory("artifact-resolver").toFile();

        // One client serves all artifacts and every repository, and it is closed only after the
        // last artifact.
        try (CloseableHttpClient httpClient = createHttpClient(proxyConfig)) {
            for (Artifact artifact : param.getInventoryResource().getInventory().getArtifacts()) {
                resolve(artifact, repositoryUrls, downloadDir, httpClient);
            }
        }

        return new InventoryResult(param.getInventoryResource());
    }

    /**
     * Reports failure through the Errors column instead of throwing. Only an IOException that
     * escapes a repository attempt (for example from creating the target's parent dir) leaves this
     * method.
     */
    private void resolve(Artifact artifact, List<String> repositoryUrls, File downloadDir, CloseableHttpClient httpClient) throws IOException {
        final String path;
        try {
            // The only IllegalArgumentException caught here comes from deriving the path. In that
            // case no repository is asked.
            path = repositoryPathOf(artifact);
        } catch (IllegalArgumentException e) {
            LOG.warn("Cannot resolve artifact [{}]: {}", artifact.deriveQualifier(), e.getMessage());
            artifact.append(KEY_ERRORS, "Not resolved: " + e.getMessage(), "\n");
            return;
        }

        // Collects one entry per repository tried, so the final error lists every URL together
        // with its HTTP status or I/O message.
        final List<String> failures = new ArrayList<>();
        for (String repositoryUrl : repositoryUrls) {
            final String url = repositoryUrl + path;
            // Try-with-resources closes the response on every path, including the continue for a
            // non-200 status.
            try (CloseableHttpResponse response = httpClient.execute(new HttpGet(url))) {
                final int status = response.getStatusLine().getStatusCode();
                if (status != 200) {
                    failures.add(url + " (HTTP " + status + ")");
                    continue;
                }
                // The download dir mirrors the repository layout, because path starts with '/' and
                // new File(downloadDir, path) nests it below.
                final File targetFile = new File(downloadDir, path);
                FileUtils.forceMkdirParent(targetFile);
                try (OutputStream out = new FileOutputStream(targetFile)) {
                    response.getEntity().writeTo(out);
                }
                artifact.set(Artifact.Attribute.ARCHIVE_PATH, targetFile.getAbsolutePath());
                // A checksum that is already set is kept, so an existing value is never replaced
                // by the downloaded file's checksum.
                if (StringUtils.isEmpty(artifact.getChecksum())) {
                    artifact.setChecksum(FileUtils.computeChecksum(targetFile));
                }
                artifact.set(KEY_DEPLOYABLE_URL, url);
                LOG.info("Resolved artifact [{}] from [{}].", artifact.deriveQualifier(), url);
                return;
            } catch (IOException e) {
                failures.add(url + " (" + e.getMessage() + ")");
            }
        }

        LOG.warn("Cannot resolve artifact [{}]: {}", artifact.deriveQualifier(), failures);
        // substring(1) drops the leading '/' from the path. With an empty repository list,
        // failures is [], and every artifact gets this error.
        artifact.append(KEY_ERRORS, "Not resolved: [" + path.substring(1) + "] not found in repositories " + failures + ".", "\n");
    }

    /**
     * @return the path of the artifact in a Maven-layout repository, starting with '/'
     * @throws IllegalArgumentException if the artifact carries no (usable) Maven coordinates
     */
    static String repositoryPathOf(Artifact artifact) {
        String groupId;
        String artifactId;
        String version;
        String classifier = null;
        // The defaults apply when neither the PURL qualifiers nor the Id suffix give a classifier
        // or type: no classifier, and type jar.
        String type = "jar";

        final String purl = artifact.get(Artifact.Attribute.PURL);
        // Only pkg:maven PURLs are used. A PURL of any other type falls through to the Group Id,
        // Id and Version columns.
        if (StringUtils.hasText(purl) && purl.trim().startsWith("pkg:maven/")) {
            final PackageURL packageURL;
            try {
                packageURL = new PackageURL(purl.trim());
            } catch (MalformedPackageURLException e) {
                throw new IllegalArgumentException("malformed package URL [" + purl + "]: " + e.getMessage());
            }
            // A PURL without qualifiers can yield null here. The empty map then makes the
            // classifier null and keeps type jar.
            final Map<String, String> qualifiers = packageURL.getQualifiers() == null
                    ? Collections.emptyMap() : packageURL.getQualifiers();
            groupId = packageURL.getNamespace();
            artifactId = packageURL.getName();
            version = packageURL.getVersion();
            classifier = qualifiers.get("classifier");
            type = qualifiers.getOrDefault("type", type);
        } else {
            groupId = artifact.getGroupId();
            version = artifact.getVersion();
            artifact.deriveArtifactId();
            artifactId = artifact.getArtifactId();
            // the id is the file name: <artifactId>-<version>[-classifier][.type]
            final String prefix = artifactId + "-" + version;
            final String id = artifact.getId();
            if (id != null && id.startsWith(prefix)) {
                final Matcher matcher = FILE_SUFFIX.matcher(id.substring(prefix.length()));
                if (matcher.matches()) {
                    classifier = matcher.group(1);
                    if (matcher.group(2) != null) {
                        type = matcher.group(2);
                    }
                }
            }
        }

        // This check covers both branches. For example, a pkg:maven PURL without a namespace fails
        // here, and resolve turns the exception into an Errors entry.
        if (!StringUtils.hasText(groupId) || !StringUtils.hasText(artifactId) || !StringUtils.hasText(version)) {
            throw new IllegalArgumentException("no Maven coordinates (Group Id, Id and Version, or a pkg:maven PURL).");
        }

        // Group org.example, artifact lib, version 1.2 and classifier sources with type zip give
        // /org/example/lib/1.2/lib-1.2-sources.zip.
        return "/" + groupId.replace('.', '/') + "/" + artifactId + "/" + version + "/"
                + artifactId + "-" + version + (StringUtils.hasText(classifier) ? "-" + classifier : "") + "." + type;
    }

    /**
     * @return the base urls (without trailing '/') of the repositories named by {@code repositories}
     */
    private static List<String> repositoryUrls(Properties resolverConfig) {
        final List<String> urls = new ArrayList<>();
        // Empty or blank ids are skipped, so a missing repositories key yields an empty list.
        // Order is kept, and it decides which repository wins.
        for (String id : resolverConfig.getProperty("repositories", "").split(",")) {
            if (id.trim().isEmpty()) {
                continue;
            }
            final String url = resolverConfig.getProperty("repository." + id.trim() + ".url");
            if (!StringUtils.hasText(url)) {
                // A repository that is named but has no url fails the whole run, not just one
                // artifact.
                throw new IllegalStateException("Resolver config names repository [" + id.trim() + "] without [repository." + id.trim() + ".url].");
            }
            // Stripping the trailing slashes keeps the join with the leading '/' of the path to a
            // single slash.
            urls.add(url.trim().replaceAll("/+$", ""));
        }
        return urls;
    }

    private static CloseableHttpClient createHttpClient(Properties proxyConfig) {
        final HttpClientBuilder builder = HttpClients.custom();
        final String host = proxyConfig.getProperty("proxy.host");
        // Without a proxy host, the port and credentials are not read at all.
        if (StringUtils.hasText(host)) {
            final String port = proxyConfig.getProperty("proxy.port");
            if (!StringUtils.hasText(port)) {
                throw new IllegalStateException("Proxy config names proxy.host [" + host + "] without proxy.port.");
            }
            // A non-numeric port makes parseInt throw, which ends process before any artifact is
            // resolved.
            final HttpHost proxy = new HttpHost(host.trim(), Integer.parseInt(port.trim()));
            builder.setProxy(proxy);
            final String username = proxyConfig.getProperty("proxy.username");
            if (StringUtils.hasText(username)) {
                final BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                // AuthScope(proxy) limits the credentials to the proxy's host and port. The
                // username is trimmed but the password is not, and a missing password becomes an
                // empty string.
                credentialsProvider.setCredentials(new AuthScope(proxy),
                        new UsernamePasswordCredentials(username.trim(), proxyConfig.getProperty("proxy.password", "")));
                builder.setDefaultCredentialsProvider(credentialsProvider);
            }
            LOG.info("Resolving through proxy [{}].", proxy);
        }
        return builder.build();
    }

    /**
     * Turns a blank or absent property into null rather than a File for the empty path.
     */
    private static File fileOf(String path) {
        return StringUtils.hasText(path) ? new File(path) : null;
    }

}
