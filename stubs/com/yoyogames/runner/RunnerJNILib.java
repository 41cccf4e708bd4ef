package com.yoyogames.runner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the GameMaker runner's native bridge (the host program, not rebuilt here): a ds_map
 * is a map of strings, and an async event prints its number and map on one line and is kept in
 * {@link #events} for whoever plays the game's part.
 */
public class RunnerJNILib {
	private static final List<Map<String, String>> maps = new ArrayList<>();
	public static final List<Map<String, String>> events = new ArrayList<>();
	
	/**
	 * Ignores the arrays; the runner fills the new map from them.
	 */
	public static int jCreateDsMap(String[] keys, String[] values, double[] numbers){
		maps.add(new LinkedHashMap<>());
		return maps.size() - 1;
	}
	
	public static void DsMapAddString(int index, String key, String value){
		maps.get(index).put(key, value);
	}
	
	public static void CreateAsynEventWithDSMap(int index, int event){
		System.out.println(event + " " + maps.get(index));
		events.add(maps.get(index));
	}
}
