package com.valmetec.kirtan;

/**
 * Status Dialog.
 */
public final class StatusDialog extends AudioDialogBase {
}
