package com.torberel.utils;

/**
* Simple utility to keep track of time for sequence of tasks. Each lap
* prints the time since the previous lap along with the total time.
*/
public class LapTimer {
	
	/**
	 * Times are taken at construction. Each lap prints milliseconds since the previous lap and
	 * since start, numbered from 1.
	 */
	private long startTime = System.currentTimeMillis();
	private long lastTime = startTime;
	private int lapCount = 1;
	
	public LapTimer() {
		
	}
	
	public void lap() {
		lap( "" );
	}
	
	public void lap( String msg ) {
		long newTime = System.currentTimeMillis();
		long lapTime = newTime - lastTime;
		long alltime = newTime - startTime;
		System.out.println( lapCount + " lapsed: " + lapTime + " total: " + alltime + " " + msg );
		lastTime = newTime;
		lapCount++;
	}
}
