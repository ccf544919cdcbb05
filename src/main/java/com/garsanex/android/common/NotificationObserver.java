/*
 * Abstract observer that holds a name and receives an object with its data through onMessage.
 */
package com.garsanex.android.common;

public abstract class NotificationObserver {
	
	String name = "";
	
	public NotificationObserver(String name) {
		this.name = name;
	}
	public abstract void onMessage(Object obj, Object data);

}
