/*
 * Holds map objects in an ordered list, removing each from the scene on reset and finding the
 * first object whose name equals a given tag.
 */
package com.garsanex.android.island;

import java.util.ArrayList;

public class MapObjectCollection<T extends MapObject> {
	private ArrayList<T> _objects;
	public ArrayList<T> objects(){
		return _objects;
	}
	
	public MapObjectCollection(){
		_objects = new ArrayList<T>(100);
	}
	
	public void add(T mapObject){
		this._objects.add(mapObject);
	}
	
	public void remove(T mapObject){
		this._objects.remove(mapObject);
	}
	
	/**
	 * removeSelf runs on every object before the list is emptied.
	 */
	public void reset(){
		for(T obj : _objects)
			obj.removeSelf();
		
		_objects.clear();		
	}
	
	/**
	 * Returns null when no name matches.
	 */
	public T get(String tag){
		for(T obj : _objects)
			if(obj._name.equals(tag))
				return obj;
		
		return null;
	}

}
