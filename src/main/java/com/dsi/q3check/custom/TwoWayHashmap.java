/*
 * Map that also answers reverse lookups. put writes each pair into the inherited map and into the
 * forward and backward side maps, which getNormal and getSwapped read. Only put updates the side
 * maps, so changes made through other inherited methods do not reach them.
 */
package com.dsi.q3check.custom;

import java.util.LinkedHashMap;
import java.util.Map;

public class TwoWayHashmap<K, V> extends LinkedHashMap<K, V>
{
	private static final long serialVersionUID = 6165492379344325579L;
	private LinkedHashMap<K,V> forward = new LinkedHashMap<K,V>();
	private LinkedHashMap<V,K> backward = new LinkedHashMap<V,K>();
	
	@Override
	public V put (K key, V value) 
	{
	    V old = forward.put(key, value);
	    // The key's old value no longer leads back to it, unless another key took that value since.
	    if (old != null && key.equals(backward.get(old)))
	        backward.remove(old);
	    // A value held by several keys maps back to the latest one. After put(a,1) and put(b,1),
	    // getSwapped(1) is b, and a later put(a,2) leaves that link because b now holds 1.
	    backward.put(value, key);
	    return super.put(key, value);
	}
	
	public synchronized V getNormal(K key) {
	    return forward.get(key);
	}
	public synchronized K getSwapped(V value) {
	    return backward.get(value);
	}
	
	/**
	 * Copies the outer map and each inner map into new instances through put, which rebuilds their
	 * side maps. The V objects themselves are shared, not copied.
	 */
	public static <K1, K2, V> TwoWayHashmap<K1, TwoWayHashmap<K2, V>> deepCopy(
			TwoWayHashmap<K1, TwoWayHashmap<K2, V>> original) {
		TwoWayHashmap<K1, TwoWayHashmap<K2, V>> copy = new TwoWayHashmap<K1, TwoWayHashmap<K2, V>>();
		for (Map.Entry<K1, TwoWayHashmap<K2, V>> entry : original.entrySet()) {
			TwoWayHashmap<K2, V> innerCopy = new TwoWayHashmap<K2, V>();
			for (Map.Entry<K2, V> innerEntry : entry.getValue().entrySet()) {
				innerCopy.put(innerEntry.getKey(), innerEntry.getValue());
			}
			copy.put(entry.getKey(), innerCopy);
		}
		return copy;
	}
	public static <K, V> TwoWayHashmap<K, V> deepCopyOriginal(TwoWayHashmap<K, V> original) {
	    TwoWayHashmap<K, V> hashMapCopy = new TwoWayHashmap<K, V>();
	    for (Map.Entry<K, V> entry : original.entrySet()) {
	        hashMapCopy.put(entry.getKey(), entry.getValue());
	    }
	    return hashMapCopy;
	}
}
