package com.valmetec.kirtan;

/**
 * Component held in the first slot of ComponentRegistry.
 */
public final class FirstSlotComponent {
}
