/*
 * Request for the update list. It puts no parameters of its own in the query, so only the common
 * fields go there. It posts the list IDs, the page, the page size and the device's SDK version as
 * a form-encoded body.
 */
package com.welleto.market.e;

import android.os.Bundle;

import com.welleto.market.util.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class UpListRequest extends RequestBase {
	private String listIds;
	private int page;
	private int pageSize;

	public UpListRequest(String listIds, int page, int pageSize) {
		this.listIds = listIds;
		this.page = page;
		this.pageSize = pageSize;
	}

	@Override
	public String getUrl() {
		return "http://api.appstore.example/v1/getUpListByVersion/";
	}

	@Override
	public Bundle getParams() {
		return null;
	}

	@Override
	public HttpEntity getBody() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("sdkVersion",
				DeviceInfo.getInstance().getSdkVersion() + ""));
		list.add(new BasicNameValuePair("list", listIds));
		list.add(new BasicNameValuePair("page", String.valueOf(page)));
		list.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));
		UrlEncodedFormEntity entity = null;
		try {
			// If the entity can't be built, the error is printed and getBody returns null.
			entity = new UrlEncodedFormEntity(list);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entity;
	}

}
