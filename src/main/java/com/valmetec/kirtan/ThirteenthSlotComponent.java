package com.valmetec.kirtan;

/**
 * Component held in the thirteenth slot of ComponentRegistry.
 */
public final class ThirteenthSlotComponent {
}
