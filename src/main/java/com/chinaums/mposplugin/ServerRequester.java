/*
 * Declares a single server call taking a request, a NetManager timeout, the response class, a
 * loading-dialog flag and a callback.
 */
package com.chinaums.mposplugin;

import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.BaseResponse;

public interface ServerRequester {

    void requestServer(BaseRequest request, NetManager.TIMEOUT until, Class<? extends BaseResponse> responseClass, boolean withLoadingDialog, NetworkCallback callback);

}
