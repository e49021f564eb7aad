/*
 * Wraps one call to the agent logger's PostEvents so a post can be handed to a thread or handler;
 * the two flags are fixed at construction and passed through unchanged.
 */
package com.tallavex.android;

/**
 * Posts the agent's events when run, on whatever thread runs it.
 */
public class TallavexPoster implements Runnable {
    private final TallavexAgentImpl _tallavexAgent;
    private final boolean _endSession;
    private final boolean _closeDatabase;

    /**
     * The end-of-session post: the session's profile is finished and the store is closed after.
     */
    public TallavexPoster(TallavexAgentImpl tallavexAgent) {
        this(tallavexAgent, true, true);
    }

    public TallavexPoster(TallavexAgentImpl tallavexAgent, boolean endSession, boolean closeDatabase) {
        _tallavexAgent = tallavexAgent;
        _endSession = endSession;
        _closeDatabase = closeDatabase;
    }

    public void run() {
        // PostEvents is synchronized, so two posters running at once send one after the other.
        _tallavexAgent.tallavexLogger.PostEvents(_endSession, _closeDatabase);
    }
}
