package com.meltelin.artifact.analysis.bom.spdx.mapper;

/**
 * License derivation for {@link SpdxPackageMapper}. Since the port to the SPDX 2.x library both
 * package mappers write the same SPDX 2 model, so the derivation is the one of the
 * {@code v2.mapper} package.
 */
public class SpdxLicenseMapper extends com.meltelin.artifact.analysis.bom.spdx.v2.mapper.SpdxLicenseMapper {

    protected SpdxLicenseMapper() {
    }
}
