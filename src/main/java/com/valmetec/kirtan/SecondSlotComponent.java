package com.valmetec.kirtan;

/**
 * Component held in the second slot of ComponentRegistry.
 */
public final class SecondSlotComponent {
}
