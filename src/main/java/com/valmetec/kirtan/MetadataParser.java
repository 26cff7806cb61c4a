package com.valmetec.kirtan;

/**
 * Owner of TrackMetadata entries.
 */
interface MetadataParser {
}
