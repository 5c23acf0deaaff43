/*
 * Stands for an ad slot within an article's media list and carries no data of its own.
 */
package ru.calririo.entity;

public class ArticleAdBanner implements IArticleMedia {
    private static final long serialVersionUID = 1L;

	@Override
	public boolean isPhoto() {
		return false;
	}

	@Override
	public boolean isAdBanner() {
		return true;
	}
	
}
