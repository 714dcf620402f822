// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): device identity and authentication.
package com.newland.mtype.module.common.security;

import com.newland.mtype.Module;

public interface SecurityModule extends Module {

    GetDeviceInfo getDeviceInfo();

    AuthorizeDeviceResponse authorizeDevice(byte[] random);
}
