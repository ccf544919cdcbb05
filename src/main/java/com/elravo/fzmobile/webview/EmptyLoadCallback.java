/*
 * LoadCallback that ignores both load success and load failure.
 */
package com.elravo.fzmobile.webview;

public class EmptyLoadCallback implements LoadCallback {

	@Override
	public void onLoadSuccess() {
		
	}

	@Override
	public void onLoadFailure() {
		
	}

}
