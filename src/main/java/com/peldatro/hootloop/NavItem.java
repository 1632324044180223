/*
 * Holds a navigation entry's label and icon; the constructor sets both, and the setters can
 * replace either later.
 */
package com.peldatro.hootloop;

import android.graphics.drawable.Drawable;

public class NavItem {
	private String navItem;
	private Drawable navIcon;
	
	public NavItem(String name, Drawable icon) {
		this.navItem = name;
		this.navIcon = icon;
	}

	public Drawable getNavIcon() {
		return navIcon;
	}

	public void setNavIcon(Drawable navIcon) {
		this.navIcon = navIcon;
	}

	public String getNavItem() {
		return navItem;
	}

	public void setNavItem(String navItem) {
		this.navItem = navItem;
	}
	
	
}
