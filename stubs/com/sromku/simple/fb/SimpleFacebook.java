/*
 * Stand-in for the Facebook sign-in and posting library: Facebook can't be reached here.
 * login opens a session on this machine (it needs a configuration that asks for
 * PUBLISH_ACTION), the profile carries no names, and publish keeps the feed and answers a new
 * post id.
 */
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;

import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.entities.Profile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SimpleFacebook {

	private static SimpleFacebookConfiguration configuration;
	private static final SimpleFacebook instance = new SimpleFacebook();

	private boolean isLoggedIn = false;
	private final List<Feed> posts = new ArrayList<Feed>();

	public interface OnActionListener {
		void onFail(String reason);

		void onException(Throwable throwable);

		void onThinking();
	}

	public interface OnLoginListener extends OnActionListener {
		void onLogin();

		void onNotAcceptingPermissions();
	}

	public interface OnProfileRequestListener extends OnActionListener {
		void onComplete(Profile profile);
	}

	public interface OnPublishListener extends OnActionListener {
		void onComplete(String postId);
	}

	public static void setConfiguration(SimpleFacebookConfiguration config) {
		configuration = config;
	}

	/**
	 * The activity is ignored, unlike the library, and the static instance keeps its login and
	 * posts for the whole run.
	 */
	public static SimpleFacebook getInstance(Activity activity) {
		return instance;
	}

	public void login(OnLoginListener listener) {
		if (configuration == null) {
			listener.onFail("not configured");
		}
		else if (!Arrays.asList(configuration.permissions).contains(Permissions.PUBLISH_ACTION)) {
			listener.onNotAcceptingPermissions();
		}
		else {
			isLoggedIn = true;
			listener.onLogin();
		}
	}

	public void getProfile(OnProfileRequestListener listener) {
		if (!isLoggedIn) {
			listener.onFail("not logged in");
		}
		else {
			listener.onComplete(new Profile());
		}
	}

	public void publish(Feed feed, OnPublishListener listener) {
		if (!isLoggedIn) {
			listener.onFail("not logged in");
		}
		else {
			posts.add(feed);
			listener.onComplete(configuration.appId + "_" + posts.size());
		}
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// sign-in opens no screen here, so there is no result to take
		return false;
	}
}
