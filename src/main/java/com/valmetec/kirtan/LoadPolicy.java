/*
 * Single-constant enum whose only value is AUTOMATIC.
 */
package com.valmetec.kirtan;

/**
 * How a built playlist is loaded.
 */
public enum LoadPolicy {
    AUTOMATIC
}
