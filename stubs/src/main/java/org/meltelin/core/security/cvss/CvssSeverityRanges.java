// Stand-in for the maker's CVSS library (outside code that cannot be had): severity ranges over
// CVSS scores.
package org.meltelin.core.security.cvss;

import java.util.Arrays;
import java.util.List;

import org.meltelin.core.util.ColorScheme;

/**
 * Named score ranges, for example "High" for 7.0 to 8.9.
 */
public class CvssSeverityRanges {

    /**
     * The qualitative severity rating scale of CVSS 3.x (also used for 4.0).
     */
    public static final CvssSeverityRanges CVSS_3_SEVERITY_RANGES = new CvssSeverityRanges(
            new SeverityRange("None", ColorScheme.STRONG_BLUE, 0.0),
            new SeverityRange("Low", ColorScheme.STRONG_YELLOW, 0.1),
            new SeverityRange("Medium", ColorScheme.STRONG_LIGHT_ORANGE, 4.0),
            new SeverityRange("High", ColorScheme.STRONG_RED, 7.0),
            new SeverityRange("Critical", ColorScheme.STRONG_RED, 9.0));

    public static class SeverityRange {
        private final String name;
        private final ColorScheme color;
        private final double floor;

        public SeverityRange(String name, ColorScheme color, double floor) {
            this.name = name;
            this.color = color;
            this.floor = floor;
        }

        public String getName() {
            return name;
        }

        public ColorScheme getColor() {
            return color;
        }
    }

    private final List<SeverityRange> ranges;

    /**
     * @param ranges ranges by ascending lower bound; each range reaches up to the next one
     */
    public CvssSeverityRanges(SeverityRange... ranges) {
        this.ranges = Arrays.asList(ranges);
    }

    /**
     * @return the range whose lower bound is the highest not above the score; the lowest range for
     * scores below all bounds
     */
    public SeverityRange getRange(double score) {
        SeverityRange result = ranges.get(0);
        for (SeverityRange range : ranges) {
            if (score >= range.floor) {
                result = range;
            }
        }
        return result;
    }
}
