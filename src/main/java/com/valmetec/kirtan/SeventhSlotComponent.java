package com.valmetec.kirtan;

/**
 * Component held in the seventh slot of ComponentRegistry.
 */
public final class SeventhSlotComponent {
}
