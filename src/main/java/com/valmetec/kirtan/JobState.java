/*
 * Constants only; no transitions between them are defined here.
 */
package com.valmetec.kirtan;

/**
 * State of a background playlist job.
 */
public enum JobState {
    PENDING,
    RUNNING,
    DONE,
    ERROR,
    CANCELLED
}
