// Stand-in for the WeChat SDK's WXImageObject: an image to share, held as PNG bytes.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.platformtools.Util;

import android.graphics.Bitmap;

public class WXImageObject implements WXMediaMessage.IMediaObject {
	public byte[] imageData;

	public WXImageObject(Bitmap bitmap) {
		imageData = Util.bmpToByteArray(bitmap, false);
	}

	@Override
	public String toString() {
		return "image: " + imageData.length + " bytes";
	}
}
