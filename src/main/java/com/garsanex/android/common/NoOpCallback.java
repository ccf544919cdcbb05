/*
 * Three invoke overloads, for zero, one or two arguments, all doing nothing.
 */
package com.garsanex.android.common;

public class NoOpCallback extends org.cocos2d.h.f {
	public void invoke() {
	}
	
	@Override
	public void invoke(Object param1) {
	}
	
	@Override
	public void invoke(Object param1, Object param2) {
	}
}
