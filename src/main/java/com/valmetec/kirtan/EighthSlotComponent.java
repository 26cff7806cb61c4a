package com.valmetec.kirtan;

/**
 * Component held in the eighth slot of ComponentRegistry.
 */
public final class EighthSlotComponent {
}
