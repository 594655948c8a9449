/*
 * Base for API requests. Subclasses supply the URL, optional query parameters and an optional
 * body, and buildQueryString turns the parameters into a query string. Unless a subclass returns
 * false from needsCommonParams, a fixed set of device, app and signature fields is added to the
 * subclass's parameters before they are encoded.
 */
package com.welleto.market.e;

import android.os.Bundle;
import android.text.TextUtils;

import com.welleto.market.util.AppLogger;
import com.welleto.market.util.DeviceInfo;
import com.welleto.market.util.SignUtil;

import java.net.URLEncoder;
import java.util.Set;

import org.apache.http.HttpEntity;

public abstract class RequestBase {
	/**
	 * Set once when the request object is built. addCommonParams does not read it and takes its
	 * own clock reading instead.
	 */
	protected long timestamp = 0;

	public RequestBase() {
		super();
		timestamp = System.currentTimeMillis();
	}

	public abstract String getUrl();

	public abstract Bundle getParams();

	public abstract HttpEntity getBody();

	private static final void addCommonParams(Bundle bundle) {
		DeviceInfo mDeviceInfo = DeviceInfo.getInstance();

		bundle.putString("v", "1");
		bundle.putString("uid", mDeviceInfo.getUid());
		bundle.putString("ckid", mDeviceInfo.getCkid());
		bundle.putString("dt",
				mDeviceInfo.isPad() ? "Android_Pad" : "Android");
		bundle.putString("osv", mDeviceInfo.getOsVersion());
		bundle.putString("os", mDeviceInfo.getOs());
		bundle.putString("jb", "0"); // 手机是否越狱
		bundle.putString("sr", mDeviceInfo.getScreenResolution());
		bundle.putString("ori", String.valueOf(mDeviceInfo.getOrientation()));
		bundle.putString("gps", "0,0");
		bundle.putString("net", mDeviceInfo.getNetType());
		bundle.putString("app", mDeviceInfo.getAppPackage());
		bundle.putString("appv", mDeviceInfo.getAppVersion());
		bundle.putString("cc", mDeviceInfo.getCountryCode());
		bundle.putString("lang", mDeviceInfo.getLanguage());
		bundle.putString("sdk", mDeviceInfo.getSdkName());
		bundle.putString("dev", "");
		bundle.putString("puid", "");
		bundle.putString("wmac", mDeviceInfo.getMac());
		bundle.putString("isp", mDeviceInfo.getIsp());
		bundle.putString("fshv", "10");

		// rnd and at must come from this one reading, because at is a signature over the app
		// package, the ckid and this same value.
		long timestamp = System.currentTimeMillis();
		bundle.putString("rnd", String.valueOf(timestamp));

		bundle.putString(
				"at",
				SignUtil.sign(mDeviceInfo.getAppPackage(), mDeviceInfo.getCkid(), String.valueOf(timestamp)));

		bundle.putString("btn", "1");
		bundle.putString("dsty", String.valueOf(mDeviceInfo.getDensity()));
		bundle.putString("amv", mDeviceInfo.getAmv());
	}

	public boolean needsCommonParams() {
		return true;
	}

	/**
	 * Example: params a=1 and b="x y" give ?a=1&b=x+y, in whatever order the Bundle's key set
	 * returns them. An empty Bundle with common params turned off gives the empty string.
	 */
	public String buildQueryString() {
		Bundle bundle = getParams();
		if (bundle == null) {
			bundle = new Bundle();
		}

		if (needsCommonParams()) {
			// The fields are added into the Bundle that getParams returned, so a subclass that
			// hands back a stored Bundle finds these keys in it afterwards.
			addCommonParams(bundle);
		}

		Set<String> keys = bundle.keySet();
		StringBuilder requestStr = new StringBuilder();
		for (String key : keys) {
			requestStr.append("&").append(key).append("=")
					.append(URLEncoder.encode(bundle.getString(key)));
		}
		String result = requestStr.toString();
		if (!TextUtils.isEmpty(result)) {
			// Only the leading & is replaced, which makes the joined pairs start with ?.
			result = result.replaceFirst("&", "?");
		}
		AppLogger.info("RequestBase", "[[request]]:" + result);
		return result;
	}
}
