package com.valmetec.kirtan;

/**
 * Component held in the twelfth slot of ComponentRegistry.
 */
public final class TwelfthSlotComponent {
}
