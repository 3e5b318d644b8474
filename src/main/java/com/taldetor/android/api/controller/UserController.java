package com.taldetor.android.api.controller;

import android.content.Context;

import com.taldetor.android.api.service.UserService;
import com.taldetor.android.net.RequestObserver;

public class UserController {

	/**
	 * Registers or updates the user asynchronously; the service takes the profile name from the email.
	 */
	public void addOrUpdateUser(Context context, String name, String email, RequestObserver observer) {
		new UserService().addOrUpdateUser(context, email, observer);
	}
}
