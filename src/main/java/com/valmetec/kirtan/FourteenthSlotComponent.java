package com.valmetec.kirtan;

/**
 * Component held in the fourteenth slot of ComponentRegistry.
 */
public final class FourteenthSlotComponent {
}
