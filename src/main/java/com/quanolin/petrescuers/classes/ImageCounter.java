package com.quanolin.petrescuers.classes;

/**
 * Counts the images that have been loaded or skipped. Image threads update it at the same time,
 * so every access is synchronized.
 */
public class ImageCounter {
	private int count = 0;

	public synchronized void UpdateCount() {
		count++;
	}

	public synchronized int GetCount() {
		return count;
	}
}
