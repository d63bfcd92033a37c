/*
 * Pair of callbacks through which ImageDownloader reports a failed or completed download.
 */
package com.quavatra.base.listener;

import com.quavatra.base.util.ImageDownloader;

public interface DownloadCallback {
	
	public void onError(ImageDownloader d, Exception e);

    public void onSuccess(ImageDownloader d, Object res);
	
}
