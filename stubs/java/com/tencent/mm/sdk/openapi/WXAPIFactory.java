// Stand-in for the WeChat SDK's WXAPIFactory. No WeChat is installed here: the handle it makes
// takes any app id, and each request is only logged (transaction, scene, text or image size) and
// answered as not delivered.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

public final class WXAPIFactory {
	private static final String TAG = "WXAPI";

	private WXAPIFactory() {}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	/**
	 * Ignores checkSignature; the SDK verifies WeChat's signature with it.
	 */
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String appId) {
				Log.i(TAG, "registerApp " + appId);
				return true;
			}

			public boolean sendReq(BaseReq req) {
				SendMessageToWX.Req send = (SendMessageToWX.Req) req;
				Log.i(TAG, "no WeChat to take transaction " + send.transaction + ", scene " + send.scene + ", " + send.message.mediaObject);
				return false;
			}
		};
	}
}
