package ru.calririo.entity;

public enum ForumSortOrder {
	POPULAR(0),
	NEW(1);

	private int value;


	private ForumSortOrder(int period) {
		value = period;
	}

	/**
	 * Returns null for any value other than 0 or 1.
	 */
	public static ForumSortOrder valueOf(int period) {
		for (ForumSortOrder p : ForumSortOrder.values()) {
			if (p.value == period) {
				return p;
			}
		}
		return null;
	}

	public int getValue() {
		return value;
	}

}
