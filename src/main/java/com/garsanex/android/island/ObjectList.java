/*
 * Keeps island objects in insertion order; removeAll detaches each object before clearing, while
 * remove only drops the reference.
 */
package com.garsanex.android.island;

import java.util.ArrayList;

public class ObjectList<T extends IslandObject>{
	private ArrayList<T> objects = new ArrayList<T>(100);
	
	public ArrayList<T> getObjects() {
		return this.objects;
	}

	public void add(T obj) {
		objects.add(obj);
	}

	public void remove(T obj) {
		objects.remove(obj);
	}
	
	public void removeAll() {
		for(T obj: objects) {
			obj.detach();
		}
		objects.clear();
	}
	
	/**
	 * Linear search returning the first object with a matching id, or null.
	 */
	public T findById(String id) {
		for(T object : objects) {
			if (object.objectId.equals(id)) {
				return object;
			}
		}
		return null;
	}
}
