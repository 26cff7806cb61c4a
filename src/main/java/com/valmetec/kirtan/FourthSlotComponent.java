package com.valmetec.kirtan;

/**
 * Component held in the fourth slot of ComponentRegistry.
 */
public final class FourthSlotComponent {
}
