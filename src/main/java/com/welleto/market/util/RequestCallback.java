package com.welleto.market.util;

/**
 * Results of an HttpRequester request, on the main thread.
 */
public interface RequestCallback {
	public void onError(String result);

	public void onTimeout(String timeout);

	public void onPostExecute(String result);
}
