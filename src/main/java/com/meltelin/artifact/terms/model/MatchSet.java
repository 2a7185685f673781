package com.meltelin.artifact.terms.model;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * A set of phrases looked for in a normalized text. The set applies when all phrases in
 * {@code matches} occur and none of the phrases in {@code excludes} occurs. Phrases are compared
 * in their normalized form (case, punctuation and line breaks do not matter).
 */
@Data
public class MatchSet implements Serializable {

    /**
     * Absent in YAML means null; a null excludes list excludes nothing.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A term whose evidence list is null or empty is never reported by matching.
     */
    private List<String> matches;

    private List<String> excludes;
}
