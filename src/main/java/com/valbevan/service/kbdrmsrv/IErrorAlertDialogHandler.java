/*
 * Callback passed to handleErrorAlert; its onDismiss holds the action taken once the alert closes.
 */
package com.valbevan.service.kbdrmsrv;

public interface IErrorAlertDialogHandler {
    public void  onDismiss();
}
