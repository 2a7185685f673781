/*
 * Decides whether a Unicode code point is kept, passing defined characters other than the
 * replacement character and letting through only the listed whitespace among control characters.
 */
package com.meltelin.artifact.analysis.preprocess.filter.predicate;

import java.util.function.Predicate;

public class CharacterAcceptPredicate implements Predicate<Integer> {
    private static final int linefeedCodepoint = 0xA;
    private static final int tabCodepoint = 0x9;
    private static final int carriageReturnCodepoint = 0xD;
    private static final int spaceCodepoint = 0x20;

    /**
     * U+FFFD is the character decoders substitute for malformed input, so rejecting it drops text
     * that failed to decode.
     */
    @Override
    public boolean test(Integer codepoint) {
        // rejects undefined characters, the replacement character and control characters other than whitespace
        return Character.isDefined(codepoint)
                && codepoint != 0xFFFD
                && (!Character.isISOControl(codepoint)
                || codepoint == spaceCodepoint
                || codepoint == linefeedCodepoint
                || codepoint == tabCodepoint
                || codepoint == carriageReturnCodepoint);
    }
}
