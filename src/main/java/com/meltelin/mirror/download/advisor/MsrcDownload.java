package com.meltelin.mirror.download.advisor;

import com.meltelin.mirror.download.Download;
import com.meltelin.mirror.download.ResourceLocation;
import com.meltelin.mirror.download.documentation.MirrorMetadata;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the monthly CVRF documents of the Microsoft Security Response Center, one file
 * {@code <ID>.xml} per month (for example {@code 2023-Jan.xml}). A document is fetched again when
 * its current release date changed.
 */
@MirrorMetadata(directoryName = "msrc", mavenPropertyName = "msrcDownload")
public class MsrcDownload extends Download {

    public MsrcDownload(File baseMirrorDirectory) {
        super(baseMirrorDirectory, MsrcDownload.class);
    }

    @Override
    protected void performDownload() {
        // The list must be a JSON object with a "value" array; getJSONArray throws if it is
        // missing, which ends the run before any document is fetched.
        final JSONArray updates = new JSONObject(downloader.fetchResponseBodyFromUrlAsString(
                getRemoteResourceLocationUrl(ResourceLocationMsrc.UPDATES_URL))).getJSONArray("value");
        for (int i = 0; i < updates.length(); i++) {
            final JSONObject update = updates.getJSONObject(i);
            final String id = update.getString("ID");
            final String releaseDate = update.optString("CurrentReleaseDate");
            final File target = new File(storageDirectory, id + ".xml");
            // A document is skipped only when its file exists and the stored date equals the
            // current one; a missing stored entry gives null, which never matches, so the document
            // is fetched.
            if (target.isFile() && releaseDate.equals(propertyFiles.getString(storageDirectory, "info", "release-" + id).orElse(null))) {
                continue;
            }
            try {
                downloader.fetchResponseBodyFromUrlToFile(new URL(update.getString("CvrfUrl")), target);
            } catch (MalformedURLException e) {
                throw new IllegalStateException("Invalid CVRF URL for " + id, e);
            }
            // The date is stored only after the file was written, so a failed fetch keeps the old
            // entry and the document is tried again next run.
            propertyFiles.set(storageDirectory, "info", "release-" + id, releaseDate);
        }
    }

    /**
     * The update list is checked on every run; unchanged documents are not fetched again.
     */
    @Override
    protected boolean additionalIsDownloadRequired() {
        return true;
    }

    @Override
    public void setRemoteResourceLocation(String location, String url) {
        super.setRemoteResourceLocation(ResourceLocationMsrc.valueOf(location), url);
    }

    public enum ResourceLocationMsrc implements ResourceLocation {
        UPDATES_URL("https://api.msrc.microsoft.com/cvrf/v3.0/updates");

        private final String defaultValue;

        ResourceLocationMsrc(String defaultValue) {
            this.defaultValue = defaultValue;
        }

        @Override
        public String getDefault() {
            return defaultValue;
        }
    }
}
