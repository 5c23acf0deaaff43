/*
 * Forum time windows stored as millisecond durations, with ALL as 0; valueOf(long) needs an exact
 * match and otherwise returns null.
 */
package ru.calririo.entity;

public enum ForumSortPeriod {
	ALL(0L),
	HOURS_3(1000L*60L*60L*3L),
	HOURS_12(1000L*60L*60L*12L),
	DAY_1(1000L*60L*60L*24L),
	DAYS_3(1000L*60L*60L*24L*3L),
	DAYS_7(1000L*60L*60L*24L*7L),
	/**
	 * A month counts as 30 days: 2,592,000,000 ms, which exceeds the int range.
	 */
	MONTH_1(1000L*60L*60L*24L*30L);

	private long value;

	private ForumSortPeriod(long time) {
		value = time;
	}

	public static ForumSortPeriod valueOf(long time) {
		for (ForumSortPeriod t : ForumSortPeriod.values()) {
			if (t.value == time) {
				return t;
			}
		}
		return null;
	}

	public long getValue() {
		return value;
	}
}
