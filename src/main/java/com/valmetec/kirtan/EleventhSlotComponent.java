package com.valmetec.kirtan;

/**
 * Component held in the eleventh slot of ComponentRegistry.
 */
public final class EleventhSlotComponent {
}
