/*
 * Stand-in for sign-in, which is not rebuilt: the current user is always the same local user.
 */
package com.welleto.market.util;

public class UserManager {
	private static UserManager instance = new UserManager();

	public static UserManager getInstance() {
		return instance;
	}

	public String getUser() {
		return "guest";
	}
}
