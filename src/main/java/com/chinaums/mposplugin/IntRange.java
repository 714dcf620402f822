/*
 * Presents the inclusive integers start..end as a list; index 0 gives start, and an out-of-range
 * index gives 0.
 */
package com.chinaums.mposplugin;

public class IntRange implements ListSource<Integer> {

	private int start;

	private int end;

	public IntRange(int start, int end) {
		this.start = start;
		this.end = end;
	}

	@Override
	public Integer get(int index) {
		if (index < 0 || index >= size()) {
			return 0;
		}
		return start + index;
	}

	@Override
	public int size() {
		// Inclusive at both ends: IntRange(1, 12) has size 12.
		return end - start + 1;
	}
}
