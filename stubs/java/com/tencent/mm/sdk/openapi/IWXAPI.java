// Stand-in for the WeChat SDK's IWXAPI: the handle the app registers with and sends through.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);
}
