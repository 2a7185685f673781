/*
 * Breaks a version string into typed tokens in three passes. A character scan groups digits and
 * dotted numbers, runs of letters, and single other characters. A second pass over that list
 * expands single-letter prefixes, attaches following numbers or strings to recognized version
 * modifiers, marks numbers that start with a valid yyyyMMdd date as DATE, and drops separators. A
 * final backward pass nests consecutive modifiers. Every method is static and shares only the
 * constant pattern and separator table.
 */
package com.meltelin.artifact.analysis.version.token;

import com.meltelin.artifact.analysis.version.VersionModifier;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The VersionTokenizer class provides utility methods to tokenize and process version strings.
 * It breaks down version strings into individual VersionToken instances, each representing
 * a specific part of the version string (number, string, separator, version modifier, or date).
 */
public abstract class VersionTokenizer {

    // tokenizer states
    private static final int TOKENIZER_STATE_NONE = 0;
    /**
     * The scan is in this state while the buffer holds a number, so further digits, inner dots and
     * 'x' wildcards extend it rather than flushing it.
     */
    private static final int TOKENIZER_STATE_NUMBER = 1;
    /**
     * While in this state, consecutive letters stay in one STRING token. The first non-letter
     * character flushes them.
     */
    private static final int TOKENIZER_STATE_LETTER = 2;

    /**
     * Matches a '-', '_' or space followed by 7 to 40 hex characters that run to the end of the
     * string. The two lookaheads require that run to contain at least one a-f letter and at least
     * one digit, so a plain numeric suffix such as "-1234567" is not matched.
     */
    private static final Pattern GIT_HASH_PATTERN = Pattern.compile("[-_ ](?=.*[a-fA-F])(?=.*[0-9])[a-fA-F0-9]{7,40}$");

    public static String buildEffectiveVersionString(String version, String update) {
        // Filter out incomplete versions (e.g., "*" or "-") before processing
        final String effectiveVersion = ("*".equals(version) || "-".equals(version)) ? null : version;
        // "*" and "-" count as absent for both parts. Examples: ("1.2", "3") gives "1.2_3", ("*",
        // "3") gives "3", and ("-", "*") gives null, which tokenize turns into an empty list.
        final String effectiveUpdate = ("*".equals(update) || "-".equals(update)) ? null : update;

        // Construct the version string properly based on whether update is present
        return (effectiveVersion != null && effectiveUpdate != null)
                ? effectiveVersion + "_" + effectiveUpdate
                : (effectiveVersion != null ? effectiveVersion : effectiveUpdate);
    }

    public static List<VersionToken> tokenize(String version, String update) {
        return tokenize(buildEffectiveVersionString(version, update));
    }

    public static List<VersionToken> tokenize(String versionString) {
        final List<VersionToken> tokens = new ArrayList<>();

        if (versionString == null) {
            // if versionString is null, return an empty list of tokens
            return tokens;
        }

        // pre-filter version
        final String gitHashRemovedVersionString;
        if (containsGitHash(versionString)) {
            // Removes the hash together with its leading separator, so "1.0-abc1234" becomes "1.0"
            // before scanning.
            gitHashRemovedVersionString = GIT_HASH_PATTERN.matcher(versionString).replaceAll("");
        } else {
            gitHashRemovedVersionString = versionString;
        }

        // adapt technical representations of name to readable representation
        // "release-candidate" is rewritten before tokenizing because the hyphen would split it.
        // The match is case-sensitive.
        final String effectiveVersionString = gitHashRemovedVersionString.replace("release-candidate", "rc");

        final StringBuilder buffer = new StringBuilder();

        int state = TOKENIZER_STATE_NONE;
        VersionTokenType currentTokenType = VersionTokenType.OTHER;

        // Tokenize version string
        for (int i = 0; i < effectiveVersionString.length(); i++) {
            final char currentChar = effectiveVersionString.charAt(i);
            // Character.MAX_VALUE is a sentinel that is neither a digit nor 'x', so a dot at the
            // very start or end of the string never joins a number.
            final char previousChar = i > 0 ? effectiveVersionString.charAt(i - 1) : Character.MAX_VALUE;
            final char nextChar = (i + 1 < effectiveVersionString.length()) ? effectiveVersionString.charAt(i + 1) : Character.MAX_VALUE;

            final int bufferLength = buffer.length();

            // A digit always counts as number material. An 'x' counts only inside a number right
            // after a dot, and a dot counts only between two number characters. Traced: "1.x.2"
            // becomes one NUMBER_OR_SEMVER token, "1x" splits into "1" and the STRING "x", and in
            // "1..2" both dots become separators.
            if (
                    tokenizerIsValidNumberCharacterForSemVer(bufferLength, state, bufferLength > 0 && buffer.charAt(bufferLength - 1) == '.', currentChar) ||
                            (currentChar == '.' &&
                                    tokenizerIsValidNumberCharacterForSemVer(bufferLength, state, true, previousChar) &&
                                    tokenizerIsValidNumberCharacterForSemVer(bufferLength, state, true, nextChar)
                            )
            ) {
                if (state == TOKENIZER_STATE_NUMBER) {
                    buffer.append(currentChar);
                } else {
                    // Flushes the previous letter or separator run under its own type before
                    // starting the number, since currentTokenType still holds that run's type.
                    appendBufferToTokens(buffer, currentTokenType, tokens);
                    buffer.append(currentChar);
                    state = TOKENIZER_STATE_NUMBER;
                }
                currentTokenType = VersionTokenType.NUMBER_OR_SEMVER;
            } else if (Character.isLetter(currentChar)) {
                if (state == TOKENIZER_STATE_LETTER) {
                    buffer.append(currentChar);
                } else {
                    appendBufferToTokens(buffer, currentTokenType, tokens);
                    buffer.append(currentChar);
                    state = TOKENIZER_STATE_LETTER;
                }
                currentTokenType = VersionTokenType.STRING;
            } else {
                // whatever the character is, append it to the buffer and set the token type accordingly
                appendBufferToTokens(buffer, currentTokenType, tokens);
                buffer.append(currentChar);
                // Resetting the state means each non-letter, non-number character is flushed on
                // its own, so "--" yields two separate SEPARATOR tokens.
                state = TOKENIZER_STATE_NONE;

                if (tokenizerIsSeparator(currentChar)) {
                    currentTokenType = VersionTokenType.SEPARATOR;
                } else {
                    currentTokenType = VersionTokenType.OTHER;
                }
            }
        }
        // Flushes whatever run is still buffered after the last character.
        appendBufferToTokens(buffer, currentTokenType, tokens);

        // Combine version modifiers with their version numbers and extract dates from version tokens
        final List<VersionToken> effectiveTokens = new ArrayList<>();
        for (int i = 0; i < tokens.size(); i++) {
            final VersionToken token = tokens.get(i);
            if (token.getType() == VersionTokenType.STRING) {
                final String tokenValue = token.getValue();
                final String lowercaseTokenValue = tokenValue.toLowerCase();
                VersionToken nextToken = (i + 1 < tokens.size()) ? tokens.get(i + 1) : null;
                // Looks past separators so that "beta-2" and "beta2" both treat 2 as the
                // modifier's number. The "v" check below uses nextToken instead, so only an
                // immediately adjacent number drops the prefix.
                VersionToken nextNonSeparatorToken = findNextNonSeparatorToken(tokens, i);
                VersionToken latestEffectiveToken = effectiveTokens.isEmpty() ? null : effectiveTokens.get(effectiveTokens.size() - 1);

                // single-letter identifiers followed by a number or date are expanded to their full names
                if (lowercaseTokenValue.equals("r") || lowercaseTokenValue.equals("u") || lowercaseTokenValue.equals("t")
                        || lowercaseTokenValue.equals("p") || lowercaseTokenValue.equals("m")) {
                    // Only number tokens can satisfy this here, because the scan above never
                    // produces DATE tokens.
                    final boolean isNextNumberOrDate = nextNonSeparatorToken != null &&
                            (nextNonSeparatorToken.getType() == VersionTokenType.NUMBER_OR_SEMVER || nextNonSeparatorToken.getType() == VersionTokenType.DATE);
                    if (isNextNumberOrDate) {
                        // replace with a translated token
                        tokens.remove(i);
                        if (lowercaseTokenValue.equals("r")) {
                            tokens.add(i, new VersionToken("rev", VersionTokenType.STRING));
                        } else if (lowercaseTokenValue.equals("t")) {
                            tokens.add(i, new VersionToken("trial", VersionTokenType.STRING));
                        } else if (lowercaseTokenValue.equals("p")) {
                            tokens.add(i, new VersionToken("patch", VersionTokenType.STRING));
                        } else if (lowercaseTokenValue.equals("m")) {
                            tokens.add(i, new VersionToken("milestone", VersionTokenType.STRING));
                        } else {
                            tokens.add(i, new VersionToken("update", VersionTokenType.STRING));
                        }

                        // reconsider the token in the current loop
                        i--;
                        continue;
                    }
                }

                final VersionModifier versionModifier = VersionModifier.fromStringName(lowercaseTokenValue);
                if (versionModifier != null) {
                    if (nextNonSeparatorToken != null && nextNonSeparatorToken.getType() == VersionTokenType.NUMBER_OR_SEMVER) {
                        // Uses the modifier's first name as the canonical spelling and carries the
                        // number as its sub-token. For "1.0-beta-2" the result is [1.0, beta{2}].
                        final VersionToken versionModifierToken = new VersionToken(versionModifier.getNames()[0], VersionTokenType.VERSION_MODIFIER, nextNonSeparatorToken);
                        effectiveTokens.add(versionModifierToken);
                        // the number is consumed as sub-token of the modifier
                        tokens.remove(nextNonSeparatorToken);
                        continue;
                    } else {
                        // A modifier with no following number keeps the lowercased text as written
                        // rather than the canonical name.
                        effectiveTokens.add(new VersionToken(lowercaseTokenValue, VersionTokenType.VERSION_MODIFIER));
                        continue;
                    }
                } else if (lowercaseTokenValue.equals("v") && nextToken != null && nextToken.getType() == VersionTokenType.NUMBER_OR_SEMVER) {
                    // skip the "v" prefix of a version number
                    continue;
                } else if (latestEffectiveToken != null && latestEffectiveToken.getType() == VersionTokenType.VERSION_MODIFIER) {
                    // merge into existing token
                    latestEffectiveToken.addSubToken(token);
                    // A non-modifier string that directly follows a modifier in the output becomes
                    // another sub-token of that modifier. For example, "beta-abc" gives beta{abc},
                    // assuming "abc" is not itself a modifier.
                    continue;
                }
            }

            // check if there is a date with a format yyyyMMdd
            if (token.getType() == VersionTokenType.NUMBER_OR_SEMVER) {
                final String tokenValue = token.getValue();
                // Only the first eight characters must form a valid yyyyMMdd date; the DATE token
                // keeps the full value including any suffix. A value such as "1.2.3.4567" fails to
                // parse and stays NUMBER_OR_SEMVER.
                if (tokenValue.length() >= 8) {
                    final String datePart = tokenValue.substring(0, 8);
                    try {
                        LocalDate.parse(datePart, DateTimeFormatter.BASIC_ISO_DATE);
                        effectiveTokens.add(new VersionToken(tokenValue, VersionTokenType.DATE));
                        continue;
                    } catch (DateTimeParseException ignored) {
                        // not a valid date
                    }
                }
            }

            // filter out separators by default
            if (token.getType() != VersionTokenType.SEPARATOR) {
                // OTHER tokens such as '#' or '@' survive this filter; only the characters in
                // VERSION_SEPARATORS are dropped.
                effectiveTokens.add(token);
            }
        }

        // Merge consecutive version modifiers into the preceding modifier as subTokens
        for (int i = effectiveTokens.size() - 1; i >= 0; i--) {
            // Walking backwards lets removals leave the indices still to be visited unchanged. For
            // three adjacent modifiers a, b, c: c becomes a sub-token of b, then b, now holding c,
            // becomes a sub-token of a, so only a remains.
            final VersionToken token = effectiveTokens.get(i);
            final VersionToken previousToken = (i > 0) ? effectiveTokens.get(i - 1) : null;
            if (token.getType() == VersionTokenType.VERSION_MODIFIER && previousToken != null && previousToken.getType() == VersionTokenType.VERSION_MODIFIER) {
                previousToken.addSubToken(token);  // Add current token as subToken of the previous token
                effectiveTokens.remove(i);  // Remove the current token from the list
            }
        }

        return effectiveTokens;
    }

    private static boolean containsGitHash(String versionString) {
        return GIT_HASH_PATTERN.matcher(versionString).find();
    }

    private static VersionToken findNextNonSeparatorToken(List<VersionToken> tokens, int startIndex) {
        // Returns the first token after startIndex that is not a separator, or null when only
        // separators or nothing follow.
        for (int i = startIndex + 1; i < tokens.size(); i++) {
            final VersionToken token = tokens.get(i);
            if (token.getType() != VersionTokenType.SEPARATOR) {
                return token;
            }
        }
        return null;
    }

    /**
     * Characters in this table become SEPARATOR tokens and are later discarded. Any other
     * character that is neither a letter nor number material becomes an OTHER token and is kept.
     */
    private static final char[] VERSION_SEPARATORS = new char[]{'.', '-', '_', ' ', '/', '\\', ':', '+', '~', '(', ')', '[', ']', '{', '}'};

    private static boolean tokenizerIsSeparator(char currentChar) {
        for (char separator : VERSION_SEPARATORS) {
            if (currentChar == separator) {
                return true;
            }
        }
        return false;
    }

    private static boolean tokenizerIsValidNumberCharacterForSemVer(int bufferLength, int state, boolean allowXtoMatch, char nc) {
        // The bufferLength and state checks mean an 'x' can never start a number; it can only
        // continue one that is already in the buffer.
        return Character.isDigit(nc) || (bufferLength > 0 && state == TOKENIZER_STATE_NUMBER && allowXtoMatch && nc == 'x');
    }

    private static void appendBufferToTokens(StringBuilder buffer, VersionTokenType tokenType, List<VersionToken> tokens) {
        // A whitespace-only buffer is neither emitted nor cleared. The space stays in the buffer
        // and is trimmed off the next token, which is why spaces never appear as tokens.
        final String trimmedBuffer = buffer.toString().trim();
        if (!trimmedBuffer.isEmpty()) {
            tokens.add(new VersionToken(trimmedBuffer, tokenType));
            buffer.setLength(0);
        }
    }
}
