package com.valmetec.kirtan;

/**
 * Component held in the third slot of ComponentRegistry.
 */
public final class ThirdSlotComponent {
}
