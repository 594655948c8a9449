/*
 * Robolectric tests for how requests build their query string and body. setUp writes a fixed
 * Android id into the settings before DeviceInfo.init, so the device parameters the first test
 * checks are known in advance. The helper request wraps any Bundle and common-parameter flag in a
 * RequestBase, and the tests compare its buildQueryString output piece by piece. UpListRequest is
 * checked separately for its URL, its absent params and its form-encoded body.
 */
package com.welleto.market.e;

import static org.junit.Assert.*;

import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.welleto.market.util.DeviceInfo;
import com.welleto.market.util.SignUtil;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest {
	/**
	 * The id is written before DeviceInfo.init runs, and the first test expects this same value
	 * back as uid.
	 */
	@Before
	public void setUp() {
		// Robolectric's device has no Android id of its own.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		DeviceInfo.init(RuntimeEnvironment.getApplication());
	}

	/**
	 * Only getParams and needsCommonParams are given real answers, since buildQueryString is the
	 * only thing these tests call on the result.
	 */
	static RequestBase request(final Bundle params, final boolean common) {
		return new RequestBase() {
			public String getUrl() { return null; }
			public Bundle getParams() { return params; }
			public HttpEntity getBody() { return null; }
			public boolean needsCommonParams() { return common; }
		};
	}

	@Test
	public void queryStringHasOwnAndDeviceParamsSigned() throws Exception {
		Bundle own = new Bundle();
		own.putString("q", "x");
		String query = request(own, true).buildQueryString();
		assertTrue(query, query.startsWith("?"));
		Map<String, String> p = new HashMap<String, String>();
		// The leading "?" is dropped and the rest is split into pairs; the -1 limit keeps an empty
		// value, so "k=" gives ["k", ""] instead of a one-element array that would break kv[1].
		for (String pair : query.substring(1).split("&")) {
			String[] kv = pair.split("=", -1);
			p.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
		}
		assertEquals("x", p.get("q"));
		assertEquals("com.welleto.market", p.get("app"));
		assertEquals("1.0", p.get("appv"));
		assertEquals(Build.VERSION.RELEASE, p.get("osv"));
		assertEquals("en", p.get("lang"));
		assertEquals("9774d56d682e549c", p.get("uid"));
		// The signature is checked against whatever ckid and rnd the request put in, so the test
		// does not depend on their values.
		assertEquals(SignUtil.sign(p.get("app"), p.get("ckid"), p.get("rnd")), p.get("at"));
		// The map holds one entry per distinct name: the own "q" plus 26 others that the common
		// parameters add.
		assertEquals(27, p.size());
	}

	@Test
	public void upListRequestSendsItsValuesInTheBody() throws Exception {
		UpListRequest request = new UpListRequest("3,5", 2, 20);
		assertEquals("http://api.appstore.example/v1/getUpListByVersion/", request.getUrl());
		assertNull(request.getParams());
		// The comma in "3,5" is form-encoded as %2C, and sdkVersion comes first, ahead of the
		// constructor's values.
		assertEquals("sdkVersion=" + Build.VERSION.SDK_INT + "&list=3%2C5&page=2&pageSize=20",
				EntityUtils.toString(request.getBody()));
	}

	@Test
	public void queryStringRules() {
		// With no own params and no common ones the result is "", with no "?" at all.
		assertEquals("", request(null, false).buildQueryString());
		Bundle own = new Bundle();
		own.putString("q", "a b&c");
		// A space becomes "+" and "&" becomes "%26", so a value cannot split into a second pair.
		assertEquals("?q=a+b%26c", request(own, false).buildQueryString());
	}
}
