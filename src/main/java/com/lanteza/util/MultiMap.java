package com.lanteza.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * map holding a list of values for each key
 */
public class MultiMap<K, V>
{
    HashMap<K,ArrayList<V>> valuesByKey = new HashMap<K,ArrayList<V>>();

	public ArrayList<V> get(K k)
	{
		return valuesByKey.get(k);
	}
	
	/**
	 * isEmpty returns true if the map is empty
	 * 
	 */
	public boolean isEmpty()
	{
		return valuesByKey.isEmpty();
	}
	
	/**
	 * put into the multimap. returns number of values
	 * 
	 */
	public int put(K k, V v)
	{
		if (valuesByKey.containsKey(k))
		{
			ArrayList<V> al = valuesByKey.get(k);
			al.add(v);
			return al.size();
		}
		else
		{
			ArrayList<V> al = new ArrayList<V>();
			al.add(v);
			valuesByKey.put(k, al);
			return al.size();
		}
	}

	/**
	 * put all into the multimap
	 * 
	 */
	public void putAll(Map<K, ArrayList<V>> newValues)
	{
		for(K key: newValues.keySet())
		{
			for(V value: newValues.get(key))
			{
				put(key, value);
			}
		}
	}

	/**
	 * remove an entire key
	 * 
	 */
	public ArrayList<V> remove(K k)
	{
		return valuesByKey.remove(k);
	}

	/**
	 * number of keys
	 * 
	 */
	public int size()
	{
		return valuesByKey.size();
	}

	/**
	 * number of values for a given key
	 * 
	 */
	public int keySize(K k)
	{
		if (valuesByKey.containsKey(k))
		{
			ArrayList<V> al = valuesByKey.get(k);
			return al != null ? al.size() : 0;
		}
		return 0;
	}
	
	/**
	 * check for a key in the map
	 * 
	 */
	public boolean containsKey(K k)
	{
		return valuesByKey.containsKey(k);
	}
	
	/**
	 * removes all of the elements from this map. The map will be empty after this call returns.
	 */
	public void clear()
	{
		valuesByKey.clear();
	}

	/**
	 * Returns a Set view of the keys contained in this map.
	 */
	public Set<K> keySet()
	{
		return valuesByKey.keySet();
	}

}
