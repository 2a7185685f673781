package com.meltelin.artifact.analysis.maven;

import com.meltelin.artifact.terms.model.LicenseTextEntry;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.apache.maven.plugin.MojoExecutionException;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class AbstractTermsMetaDataBasedMojoTest {

    private static class LicenseTextMojo extends AbstractTermsMetaDataBasedMojo {
        Map<String, LicenseTextEntry> resolved;

        @Override
        protected void doRun() {
            resolved = getLicenseTextProvider().resolve(List.of("MIT License", "Unknown License"));
        }
    }

    private static LicenseTextMojo mojoFor(File termsMetaDataDir) throws Exception {
        final LicenseTextMojo mojo = new LicenseTextMojo();
        final Field field = AbstractTermsMetaDataBasedMojo.class.getDeclaredField("termsMetaDataDir");
        field.setAccessible(true);
        field.set(mojo, termsMetaDataDir);
        return mojo;
    }

    @Test
    void executeLoadsTheTermsMetaDataForDoRun() throws Exception {
        final LicenseTextMojo mojo = mojoFor(new File("example/tmd"));
        mojo.execute();

        Assertions.assertEquals(List.of("MIT License"), List.copyOf(mojo.resolved.keySet()));
        Assertions.assertTrue(mojo.resolved.get("MIT License").getLicenseText().startsWith("MIT License"));

        final LicenseTextMojo missing = mojoFor(new File("target/no-such-tmd"));
        Assertions.assertThrows(MojoExecutionException.class, missing::execute);
        Assertions.assertNull(missing.resolved);
    }
}
