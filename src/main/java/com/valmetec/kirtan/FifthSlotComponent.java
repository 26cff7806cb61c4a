package com.valmetec.kirtan;

/**
 * Component held in the fifth slot of ComponentRegistry.
 */
public final class FifthSlotComponent {
}
