/*
 * Outcomes reported to check callbacks and returned by getStatus.
 */
package com.valbevan.service.kbdrmsrv;

public enum KBStatus {
    None,

    //  初始化成功
    Success,
    /**  未知故障 */
    UnExpected,
    WebError,
    NotInstallError,
    NeedForceUpdate,
    NotifyUpdate;
}
