/*
 * Parses a VAST version attribute into major and minor numbers for comparison. Any part after the
 * second dot is ignored.
 */
package com.belbelix.sdk.vast.domain;

/**
 * A VAST version attribute such as "3.0", ordered by major then minor number.
 */
final class VastVersion implements Comparable<VastVersion> {

    private final int major;
    private final int minor;

    private VastVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    /**
     * Null for a missing or unreadable version.
     */
    static VastVersion parse(String version) {
        if (version == null) {
            return null;
        }
        final String[] parts = version.trim().split("\\.");
        try {
            // "2" gives 2.0 and "3.0.1" gives 3.0. An empty or non-numeric major, as in "" or
            // "x.1", throws and gives null.
            return new VastVersion(Integer.parseInt(parts[0]),
                    parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public int compareTo(VastVersion other) {
        // The major number decides first: 2.9 sorts before 3.0, and 3.0 before 3.1.
        return major != other.major ? Integer.compare(major, other.major) : Integer.compare(minor, other.minor);
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
