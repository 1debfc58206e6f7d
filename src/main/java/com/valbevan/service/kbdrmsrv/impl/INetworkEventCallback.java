/*
 * Receives the map built by HttpHelper.getUrlRequest: OnSuccess when it holds "result", and OnFail
 * otherwise.
 */
package com.valbevan.service.kbdrmsrv.impl;

import java.util.Map;

public interface INetworkEventCallback {
    void OnSuccess(Map<String, String> resp);

    void OnFail(Map<String, String> resp);
}
