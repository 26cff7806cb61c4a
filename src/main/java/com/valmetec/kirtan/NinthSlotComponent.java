package com.valmetec.kirtan;

/**
 * Component held in the ninth slot of ComponentRegistry.
 */
public final class NinthSlotComponent {
}
