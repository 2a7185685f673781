package com.meltelin.mirror.contents.kev;

import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * What the catalog of known exploited vulnerabilities (KEV) says about one vulnerability.
 */
@Data
@Accessors(chain = true)
public class KevData {

    /**
     * Whether the vulnerability is known to be used in ransomware campaigns.
     */
    public enum RansomwareState {
        KNOWN, UNKNOWN
    }

    private String vendor;
    private String product;
    private String summary;
    private String recommendation;
    private String notes;
    private Date publishDate;
    private Date dueDate;
    private Date exploitDate;
    /**
     * Defaults to UNKNOWN, so an entry whose source gives no ransomware information reads as
     * unknown rather than null.
     */
    private RansomwareState ransomwareState = RansomwareState.UNKNOWN;
}
