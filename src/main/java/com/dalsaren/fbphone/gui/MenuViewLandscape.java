package com.dalsaren.fbphone.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.dalsaren.fbphone.R;

/**
 * MenuViewLandscape is a class rendering an image menu in landscape orientation.
 */

public class MenuViewLandscape extends LinearLayout {

	/** A convenience variable for logging */
	private static final String TAG = "MenuViewLand";

	/**
	 * MenuViewLandscape ctor.
	 * 
	 * @param context
	 * @param att
	 */
	public MenuViewLandscape(Context context, AttributeSet att) {
		// The layout inflater calls this two-argument constructor when the view is declared in
		// XML.
		super(context, att);
		initLayout(context);
	}

	/**
	 * This method initializes layout of the MenuViewLandscape
	 * 
	 * @param context
	 */
	public void initLayout(Context context) {
		System.gc();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Same as MenuView, but inflates the landscape layout; its views become children of this
		// LinearLayout.
		inflater.inflate(R.layout.menu_landscape, this);
	}
}
