package com.meltelin.artifact.terms.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * The merged scan results (own term matching and ScanCode) of one file or segment.
 */
@Data
public class MergedSegmentResult {

    /**
     * Path of the file or segment, relative to the scanned folder.
     */
    private String path;

    /**
     * The lists and the map start empty, not null, so results can be added without a null check.
     */
    private List<String> resolvedLicenses = new ArrayList<>();

    private List<String> scancodeLicenses = new ArrayList<>();

    /**
     * ScanCode licence keys with their scores.
     */
    private Map<String, Float> scancodeLicenseKeys = new HashMap<>();

    private List<String> copyrights = new ArrayList<>();

    /**
     * Entries compare by licence and values, so an equal entry can be looked up with
     * Variables.getFromList.
     */
    private List<Variables> variables = new ArrayList<>();
}
