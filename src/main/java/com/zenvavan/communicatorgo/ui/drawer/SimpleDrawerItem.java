/*
 * Holds the data for one drawer entry: display name, icon as a resource id or a Drawable, a
 * warning flag, a notification count and optionally a SIP call session. Identity rests on the id
 * alone, so equals and hashCode let DrawerMenuAdapter find, skip and remove entries by id whatever
 * their other fields hold.
 */
package com.zenvavan.communicatorgo.ui.drawer;

import android.graphics.drawable.Drawable;

import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.sip.api.SipCallSession;

public class SimpleDrawerItem {
	
	/**
	 * -1 tells DrawerMenuAdapter to hide the icon; a non-null icon Drawable is shown in preference
	 * to this resource.
	 */
	int iconResourceId;
	Drawable icon;
	String name = "";
	String id;
	boolean showWarning;
	int notifCount;
	SipCallSession callSession;
	
	/**
	 * Constructors that omit them leave showWarning false and notifCount 0.
	 */
	public SimpleDrawerItem(String id, String name, int iconResourceId) {
		this.name = name;
		this.iconResourceId = iconResourceId;
		this.id = id;
	}
	
	public SimpleDrawerItem(String id, String name, int iconResourceId, boolean showWarning) {
		this.name = name;
		this.iconResourceId = iconResourceId;
		this.id = id;
		this.showWarning = showWarning;
	}
	
	public SimpleDrawerItem(String id, String name, int iconResourceId, int notifCount) {
		this.name = name;
		this.iconResourceId = iconResourceId;
		this.id = id;
		this.notifCount = notifCount;
	}

	public SimpleDrawerItem(String id, String name, int iconResourceId, boolean showWarning, int notifCount) {
		this.name = name;
		this.iconResourceId = iconResourceId;
		this.id = id;
		this.showWarning = showWarning;
		this.notifCount = notifCount;
	}
	
	/**
	 * Builds an entry for a call, named after the session's normalized remote contact and given
	 * the on-call phone icon.
	 */
	public SimpleDrawerItem(String id, SipCallSession callSession) {
		this.name = callSession.getNormalizedRemoteContact();
		this.iconResourceId = R.drawable.ic_drawer_phone_on_call;
		this.id = id;
		this.callSession = callSession;
	}
	
	/**
	 * Leaves id null, and all items with a null id are equal to one another.
	 */
	public SimpleDrawerItem(String name, int iconResourceId) {
		this.name = name;
		this.iconResourceId = iconResourceId;
	}

	public boolean showWarning() {
		return showWarning;
	}
	
	public void setShowWarning(boolean showWarning) {
		this.showWarning = showWarning;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getIconResourceId() {
		return iconResourceId;
	}

	public void setIconResourceId(int iconResourceId) {
		this.iconResourceId = iconResourceId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return "SimpleDrawerItem [id=" + id + ", iconResourceId=" + iconResourceId + ", name=" + name + "]";
	}

	public int getNotifCount() {
		return notifCount;
	}

	public void setNotifCount(int notifCount) {
		this.notifCount = notifCount;
	}
	
	public SipCallSession getCallSession() {
		return callSession;
	}

	public void setCallSession(SipCallSession callSession) {
		this.callSession = callSession;
	}

	/**
	 * Hashes only the id, consistent with equals: a null id gives 31 * 1 + 0 = 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing runtime classes means an instance of a subclass never equals a plain
		// SimpleDrawerItem, even with the same id.
		if (getClass() != obj.getClass())
			return false;
		SimpleDrawerItem other = (SimpleDrawerItem) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
}
