package com.valmetec.kirtan;

/**
 * Component held in the sixth slot of ComponentRegistry.
 */
public final class SixthSlotComponent {
}
