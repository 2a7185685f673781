package com.meltelin.artifact.terms.model;

/**
 * Model object to configure mask entries.
 */
public class Masks extends MatchSet {

}
