package com.valmetec.kirtan;

/**
 * Holder for singleton token.
 */
final class AnalyticsSingletonHolder {
    /**
     * Built once by JVM class initialization the first time the holder is used.
     */
    public static final AnalyticsSingletonToken token = new AnalyticsSingletonToken();
}
