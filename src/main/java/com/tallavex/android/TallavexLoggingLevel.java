/*
 * Gives the event-filter levels as bit flags, so one filter value can hold several levels, e.g.
 * LOW | HIGH = 5, while ALL = 7 holds all three.
 */
package com.tallavex.android;

/**
 * Levels for the event filter of TallavexAgentImpl. Each level is one bit; ALL combines them.
 */
public enum TallavexLoggingLevel {
    LOW(1),
    MEDIUM(2),
    HIGH(4),
    ALL(7);

    private static final TallavexLoggingLevel[] _values = values();
    private final int _value;

    TallavexLoggingLevel(int value) {
        _value = value;
    }

    public int value() {
        return _value;
    }

    /**
     * values() copies its array on every call; this returns one shared copy.
     */
    public static TallavexLoggingLevel[] valuesCached() {
        // Every caller gets the same array, so it must not be changed.
        return _values;
    }
}
