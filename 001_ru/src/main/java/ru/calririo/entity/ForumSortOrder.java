/*
 * Forum sort orders coded 0 and 1; valueOf(int) returns the matching order, or null for an unknown
 * code.
 */
package ru.calririo.entity;

public enum ForumSortOrder {
	POPULAR(0),
	NEW(1);

	private int value;


	private ForumSortOrder(int order) {
		value = order;
	}

	public static ForumSortOrder valueOf(int order) {
		for (ForumSortOrder o : ForumSortOrder.values()) {
			if (o.value == order) {
				return o;
			}
		}
		return null;
	}

	public int getValue() {
		return value;
	}

}
