package com.dalsaren.fbphone;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.oblezo.mvutil.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the handlers registered for an activity by name, each in a new instance.
 */
public class Dispatcher {

	private static final String TAG = "Dispatcher";

	private final Activity activity;
	private final Map<String, Class<? extends Handler>> handlers = new HashMap<String, Class<? extends Handler>>();

	public Dispatcher(Activity activity) {
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}

	public void addHandler(String name, Class<? extends Handler> handler) {
		handlers.put(name, handler);
	}

	/**
	 * Runs the named handler on the calling thread (handlers move UI work to the UI thread themselves).
	 * @param arg passed to Handler.go
	 */
	public void runHandler(String name, Object arg) {
		Class<? extends Handler> handlerClass = handlers.get(name);
		if (handlerClass == null) {
			Log.e(TAG, "no handler named " + name);
			return;
		}
		try {
			Handler handler = handlerClass.newInstance();
			handler.setDispatcher(this);
			handler.go(arg);
		} catch (InstantiationException e) {
			Log.e(TAG, "cannot create handler " + name, e);
		} catch (IllegalAccessException e) {
			Log.e(TAG, "cannot create handler " + name, e);
		}
	}

	/**
	 * Hides a WebView the activity shows as its content, so a dialog (e.g. Facebook's sign-in) is not covered.
	 * Must be called on the UI thread.
	 */
	public void hideWebView() {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		if (content == null) {
			return;
		}
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof WebView) {
				content.getChildAt(i).setVisibility(View.GONE);
			}
		}
	}
}
