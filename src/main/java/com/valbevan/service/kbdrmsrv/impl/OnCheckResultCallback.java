/*
 * Receives a check's final status and the URL that goes with it.
 */
package com.valbevan.service.kbdrmsrv.impl;

import com.valbevan.service.kbdrmsrv.KBStatus;

public interface OnCheckResultCallback {
    void onStatusCallback(KBStatus status, String gameUrl);
}
