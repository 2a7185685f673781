/*
 * Fetches URLs over HTTP with Apache HttpClient, either directly or through a proxy whose
 * credentials are fixed at construction. Each single-shot method builds a new client, targets the
 * host, port and scheme taken from the URL, sends a GET with only the path and query, and rejects
 * non-2xx responses through checkStatus. The method then writes the body to a file, returns the
 * body as lines, or returns the body size. The retrying overloads call the single-shot versions
 * again on any RuntimeException and rethrow the last one. Failures of the single-shot calls
 * surface as RuntimeException, except that a non-numeric Content-Length escapes getFileSizeFromUrl
 * as NumberFormatException.
 */
package com.meltelin.artifact.analysis.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class HTTPClientDownloader {
    private final Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * Null when built with the no-argument constructor; requests then go straight to the target.
     */
    private final HttpHost proxy;

    private final CredentialsProvider credentialsProvider;

    public static final int DEFAULT_PORT = 80;
    public static final int FTP_PORT = 21;
    public static final int HTTPS_PORT = 443;
    /**
     * HTTP_PORT aliases DEFAULT_PORT, so unknown protocols without a port in the URL end up on
     * port 80 as well.
     */
    public static final int HTTP_PORT = DEFAULT_PORT;

    /**
     * The scheme, host and port describe the proxy, not the download targets.
     */
    public HTTPClientDownloader(String scheme, String host, int port, String username, String password) {
        this.proxy = new HttpHost(host, port, scheme);
        this.credentialsProvider = new BasicCredentialsProvider();
        // The credentials are scoped to the proxy host and port only.
        credentialsProvider.setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(username, password));
    }

    public HTTPClientDownloader() {
        this.proxy = null;
        this.credentialsProvider = null;
    }

    /**
     * A new client is built for each call and closed by the caller's try-with-resources, so
     * connections are not reused between calls.
     */
    private CloseableHttpClient getHttpClient() {
        final HttpClientBuilder httpClient = HttpClients.custom();
        httpClient.setDefaultCredentialsProvider(credentialsProvider);
        return httpClient.build();
    }

    public void download(URL url, File dstFile, int attempts) {
        // Clamped so at least one attempt is made: attempts 0 or -5 gives one try. With attempts 3
        // and three failures, three warnings are logged, then one error, and the third exception
        // is rethrown.
        attempts = Math.max(1, attempts);
        RuntimeException caughtException = null;
        for (int i = 0; i < attempts; i++) {
            try {
                download(url, dstFile);
                return;
            } catch (RuntimeException e) {
                LOG.warn("Attempt {}/{}: Retrying fetching [{}]: {}", i + 1, attempts, url, e.getMessage());
                caughtException = e;
            }
        }
        // caughtException is non-null here, because the loop ran at least once and every pass that
        // did not return assigned it.
        LOG.error("Attempt {}/{}: Unable to fetch [{}]: {}", attempts, attempts, url, caughtException.getMessage());
        throw caughtException;
    }

    public void download(URL url, File dstFile) {
        try (final CloseableHttpClient httpclient = getHttpClient()) {
            final HttpHost target = new HttpHost(url.getHost(), portOf(url), url.getProtocol());

            final RequestConfig config;
            if (proxy != null) {
                config = RequestConfig.custom().setProxy(proxy).build();
            } else {
                config = RequestConfig.custom().build();
            }

            // Only the path and query go into the request line. Host, port and scheme travel in target.
            final HttpGet request = new HttpGet(url.getFile());
            request.setConfig(config);

            if (proxy == null) {
                LOG.info("Executing request [{}] to [{}]", request.getRequestLine(), target);
            } else {
                LOG.info("Executing request [{}] to [{}] via proxy [{}]", request.getRequestLine(), target, proxy);
            }

            final CloseableHttpResponse response = httpclient.execute(target, request);
            // Checked before the entity is touched, so an error status never writes or creates the
            // destination file.
            checkStatus(url, response);
            final HttpEntity entity = response.getEntity();
            if (entity == null) {
                LOG.error("Response from [{}] is [null]", url);
                throw new RuntimeException("Response from [" + url + "] is [null].");
            }

            // This check runs only after the request has been sent, so a null destination still
            // costs one request.
            if (dstFile == null) {
                LOG.error("Download destination file for request [{}] is [null]", url);
                throw new RuntimeException("Unable to download file from [" + url + "] since no local destination file was specified.");
            }

            // Check if the parent directory of the destination file exists
            if (!dstFile.getAbsoluteFile().getParentFile().exists()) {
                // Create the parent directory
                if (!dstFile.getAbsoluteFile().getParentFile().mkdirs()) {
                    LOG.error("Unable to create parent directory to file [{}]", dstFile.getAbsoluteFile());
                    throw new RuntimeException("Unable to download file from [" + url + "] to [" + dstFile.getAbsolutePath() + "] since the parent directory does not exist and could not be created.");
                }
            }

            // write response in destination file
            try (FileOutputStream outstream = new FileOutputStream(dstFile)) {
                // Streams the whole body into the file; opening FileOutputStream truncates any
                // existing file first.
                entity.writeTo(outstream);
            }

            // verify the file was downloaded successfully by checking it exists
            if (!dstFile.exists()) {
                LOG.warn("File was downloaded but destination file [{}] does not exist", dstFile.getAbsolutePath());
                LOG.error("Unable to download file from [{}] to [{}]", url, dstFile);
                throw new RuntimeException("Unable to download file from [" + url + "] to [" + dstFile.getAbsolutePath() + "]");
            }

        } catch (IOException e) {
            LOG.error("An error occurred while getting the response from [{}]: {}", url, e.getMessage());
            // IOExceptions are rewrapped as RuntimeException so the retrying overload catches and
            // retries them.
            throw new RuntimeException(e.getMessage(), e);
        }
    }


    /**
     * Same retry rule as the download overload: at least one attempt, then the last failure is
     * rethrown.
     */
    public List<String> getResponseStringFromUrl(URL url, int attempts) {
        attempts = Math.max(1, attempts);
        RuntimeException caughtException = null;
        for (int i = 0; i < attempts; i++) {
            try {
                return getResponseStringFromUrl(url);
            } catch (RuntimeException e) {
                LOG.warn("Attempt {}/{}: Retrying fetching [{}]: {}", i + 1, attempts, url, e.getMessage());
                caughtException = e;
            }
        }
        LOG.error("Attempt {}/{}: Unable to fetch [{}]: {}", attempts, attempts, url, caughtException.getMessage());
        throw caughtException;
    }

    public List<String> getResponseStringFromUrl(URL url) {
        try (final CloseableHttpClient httpclient = getHttpClient()) {
            final HttpHost target = new HttpHost(url.getHost(), portOf(url), url.getProtocol());

            final RequestConfig config;
            if (proxy != null) {
                config = RequestConfig.custom().setProxy(proxy).build();
            } else {
                config = RequestConfig.custom().build();
            }

            final HttpGet request = new HttpGet(url.getFile());
            request.setConfig(config);

            if (proxy == null) {
                LOG.info("Executing request [{}] to [{}]", request.getRequestLine(), target);
            } else {
                LOG.info("Executing request [{}] to [{}] via proxy [{}]", request.getRequestLine(), target, proxy);
            }


            final CloseableHttpResponse response = httpclient.execute(target, request);
            checkStatus(url, response);
            final HttpEntity entity = response.getEntity();
            final InputStream contentInputStream = entity.getContent();

            final List<String> result = new ArrayList<>();
            // InputStreamReader is built without a charset, so the body is decoded with the
            // platform default charset. Line terminators are stripped from each entry.
            BufferedReader reader = new BufferedReader(new InputStreamReader(contentInputStream));

            String line;
            while ((line = reader.readLine()) != null) {
                result.add(line);
            }

            // Only logs; the lines are returned unchanged even when the marker text is present.
            if (result.stream().anyMatch(res -> res.contains("Access Denied"))) {
                LOG.warn("Response from url [{}] contains string 'Access Denied'", url);
            }

            return result;
        } catch (Exception e) {
            LOG.error("An error occurred while getting the response from [{}]: {}", url, e.getMessage());
            // The catch covers every Exception, so a RuntimeException from checkStatus is wrapped
            // once more with the same message.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Uses GET rather than HEAD and has no retrying overload. When Content-Length is present, the
     * body is not read.
     */
    public long getFileSizeFromUrl(URL url) {
        try (final CloseableHttpClient httpclient = getHttpClient()) {
            final HttpHost target = new HttpHost(url.getHost(), portOf(url), url.getProtocol());

            final RequestConfig config;
            if (proxy != null) {
                config = RequestConfig.custom().setProxy(proxy).build();
            } else {
                config = RequestConfig.custom().build();
            }

            final HttpGet request = new HttpGet(url.getFile());
            request.setConfig(config);

            if (proxy == null) {
                LOG.info("Executing request [{}] to [{}]", request.getRequestLine(), target);
            } else {
                LOG.info("Executing request [{}] to [{}] via proxy [{}]", request.getRequestLine(), target, proxy);
            }


            final CloseableHttpResponse response = httpclient.execute(target, request);
            checkStatus(url, response);
            // Without Content-Length the body is read and its bytes are counted: "ab\r\ncd\n" counts 7.
            if (response.getLastHeader("Content-Length") == null) {
                LOG.warn("Response Header did not contain [Content-Length], getting result content and extracting byte length");
                // We get the result and gather the byte length accordingly

                final HttpEntity entity = response.getEntity();
                final InputStream contentInputStream = entity.getContent();

                // The whole body is held in memory to count its bytes.
                final byte[] content = contentInputStream.readAllBytes();

                // Decoded with the platform default charset, only to search for the marker text;
                // the count comes from the raw bytes.
                if (new String(content).contains("Access Denied")) {
                    LOG.warn("Response from url [{}] contains string 'Access Denied'. This might or might not be a bad sign.", url);
                }

                return content.length;
            }

            // The last Content-Length header wins. A non-numeric value makes parseLong throw
            // NumberFormatException, which the IOException catch below does not wrap.
            final String size = response.getLastHeader("Content-Length").getValue();
            return Long.parseLong(size);
        } catch (IOException e) {
            LOG.error("An error occurred while getting the response from [{}]: {}", url, e.getMessage());
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * A status other than 2xx fails the request like any other error, so the retry loops retry it.
     */
    private static void checkStatus(URL url, CloseableHttpResponse response) {
        // Integer division keeps only the class: 200 and 204 give 2 and pass, while 301 gives 3
        // and 404 gives 4 and throw.
        if (response.getStatusLine().getStatusCode() / 100 != 2) {
            throw new RuntimeException("Response from [" + url + "] is [" + response.getStatusLine() + "].");
        }
    }

    /**
     * The port of the URL, else the one derived from its protocol via protocolToPort.
     */
    private int portOf(URL url) {
        return url.getPort() != -1 ? url.getPort() : protocolToPort(url.getProtocol());
    }

    private int protocolToPort(String protocol) {
        // Lower-casing makes "HTTPS" map to 443. Any other protocol, such as "file", logs a
        // warning and gets port 80.
        switch (protocol.toLowerCase()) {
            case "http":
                return HTTP_PORT;
            case "https":
                return HTTPS_PORT;
            case "ftp":
                return FTP_PORT;
            default:
                LOG.warn("Unknown protocol [{}], returning default port [{}]", protocol, DEFAULT_PORT);
                return DEFAULT_PORT;
        }
    }
}
