/*
 * Common type for article media items, told apart by the isPhoto and isAdBanner flags.
 */
package ru.calririo.entity;

import java.io.Serializable;

public interface IArticleMedia extends Serializable {

    public boolean isPhoto();
    
    public boolean isAdBanner();
}
