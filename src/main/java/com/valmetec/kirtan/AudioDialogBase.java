package com.valmetec.kirtan;

/**
 * Base type of the audio status dialogs held by ComponentRegistry.
 */
public abstract class AudioDialogBase {
}
