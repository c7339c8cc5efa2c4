/*
 * Row and arrow click callbacks for contact rows, each given the row position.
 */
package com.dalsaren.fbphone.gui.customadapters;

public interface IContactListClickListener {
	public void onContactListItemClick(int position);
	public void onContactListArrowClick(int position);
}
