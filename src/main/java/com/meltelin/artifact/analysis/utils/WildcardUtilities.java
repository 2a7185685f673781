package com.meltelin.artifact.analysis.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wildcard strings: {@code *} stands for any sequence of characters, {@code ?} for one character,
 * and {@code (?<name>...)} captures the enclosed part as the named group {@code name} (the enclosed
 * part is a wildcard string itself). Every other character stands for itself. Example:
 * {@code lib-(?<version>*).jar} matches {@code lib-1.2.jar} and captures {@code version} = 1.2.
 */
public final class WildcardUtilities {

    /**
     * Group 1 is the name. As in Java named groups, it must start with a letter and hold only
     * ASCII letters and digits.
     */
    private static final Pattern NAMED_GROUP_START = Pattern.compile("\\(\\?<([a-zA-Z][a-zA-Z0-9]*)>");

    private WildcardUtilities() {
    }

    /**
     * True if the string contains a wildcard or a named group.
     */
    public static boolean isWildcardPattern(String string) {
        return string != null && (string.indexOf('*') >= 0 || string.indexOf('?') >= 0);
    }

    /**
     * The pattern for the wildcard string; it matches a whole value with {@code matches()}. A
     * closing parenthesis without an open group stands for itself.
     */
    public static Pattern convertWildcardStringToPattern(String string) {
        final StringBuilder regex = new StringBuilder();
        int openGroups = 0;
        int i = 0;
        while (i < string.length()) {
            // Group starts are matched before single characters, so "(?<" is not read as "(" plus
            // a "?" wildcard.
            final Matcher groupStart = NAMED_GROUP_START.matcher(string).region(i, string.length());
            if (groupStart.lookingAt()) {
                regex.append(groupStart.group());
                openGroups++;
                i = groupStart.end();
                continue;
            }
            final char c = string.charAt(i);
            // The counter pairs each close with an open, so ")" closes a group only while one is
            // open.
            if (c == ')' && openGroups > 0) {
                regex.append(')');
                openGroups--;
            } else if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                // Quoting each character makes regex metacharacters such as "." or "+" match
                // literally.
                regex.append(Pattern.quote(String.valueOf(c)));
            }
            i++;
        }
        // a group left open is closed at the end of the string
        for (; openGroups > 0; openGroups--) {
            regex.append(')');
        }
        // DOTALL lets "*" and "?" match line terminators too.
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    /**
     * The names of the named groups written in the wildcard string, in order of appearance.
     */
    public static List<String> getNamedGroupCandidates(String string) {
        final List<String> names = new ArrayList<>();
        final Matcher matcher = NAMED_GROUP_START.matcher(string);
        // A name written twice is listed twice, and compiling such a string throws
        // PatternSyntaxException.
        while (matcher.find()) {
            names.add(matcher.group(1));
        }
        return names;
    }

}
