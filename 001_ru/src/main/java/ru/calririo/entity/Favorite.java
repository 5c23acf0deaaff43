/*
 * Plain holder for one favorite, with a setter for every field. itemId can be set but has no
 * getter here. item is kept as a raw string and is not parsed by this class.
 */
package ru.calririo.entity;

/**
 * One row of the favorites table; item holds the stored entity as JSON.
 */
public class Favorite {

    /**
     * Row id of the favorite itself; itemId below is the id of the stored entity.
     */
    private int id;
    private int itemId;
    private FavoriteType type;
    private String itemTitle;
    private String item;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public FavoriteType getType() {
        return type;
    }

    public void setType(FavoriteType type) {
        this.type = type;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }
}
