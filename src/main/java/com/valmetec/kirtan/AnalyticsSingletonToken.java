package com.valmetec.kirtan;

/*
 * Singleton token.
 */
public final class AnalyticsSingletonToken {
    /**
     * Token constructor, used by the singleton holder.
     *
     */
    AnalyticsSingletonToken() {
    }
}
