/*
 * Callback contract for code that reacts to a newly selected rubric.
 */
package ru.calririo.activity.rubrics;

import ru.calririo.entity.Rubric;

public interface OnSelectedRubricChangeListener {
	public void selectRubric(Rubric rubric);
}
