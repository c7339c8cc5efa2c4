package com.dalsaren.fbphone.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.dalsaren.fbphone.R;

/**
 * MenuView is a class rendering an image menu.
 */

public class MenuView extends LinearLayout {

	/** A convenience variable for logging */
	private static final String TAG = "MenuView";

	/**
	 * MenuView ctor.
	 * 
	 * @param context
	 * @param att
	 */
	public MenuView(Context context, AttributeSet att) {
		// This two-argument constructor is the one the layout inflater calls when MenuView is
		// declared in XML.
		super(context, att);
		initLayout(context);
	}

	/**
	 * This method initializes layout of the MenuView
	 * 
	 * @param context
	 */
	public void initLayout(Context context) {
		System.gc();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as root adds the menu layout's views as children of this LinearLayout.
		inflater.inflate(R.layout.menu, this);
	}
}
