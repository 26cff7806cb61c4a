package com.valmetec.kirtan;

/*
 * Singleton token.
 */
public final class AnalyticsSingletonToken {
    /**
     * Token constructor.
     *
     */
    private AnalyticsSingletonToken() {
    }

    /**
     * Constructor used by the singleton holder.
     */
    AnalyticsSingletonToken(final byte unused) {
        // Package-private entry point, so the holder can build the single token while the
        // no-argument constructor stays private.
        this();
    }
}
