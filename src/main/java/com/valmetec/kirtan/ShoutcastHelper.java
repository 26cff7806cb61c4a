package com.valmetec.kirtan;

/**
 * Live stream info helper; the activity only keeps a field of this type.
 */
final class ShoutcastHelper {
}
