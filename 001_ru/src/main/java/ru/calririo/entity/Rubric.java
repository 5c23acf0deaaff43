/*
 * Node in a rubric tree. Gson fills the @Expose fields, including nested child rubrics, while
 * parent, rubricId and the load and sort state are set in code. getNameWithParents follows parent
 * links to build a path. Equality and hashing use only id and type, so two objects with the same
 * id and type count as the same rubric.
 */
package ru.calririo.entity;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class Rubric implements Serializable {
    private static final long serialVersionUID = 1L;


    /**
     * This is the id that equals and hashCode use; rubricId is a separate value and plays no part
     * in them.
     */
    @Expose private int id;

    private int rubricId;

    /**
     * Not filled by Gson and not set from the children list in this class, so setParent must be
     * called to link a child; until then isParent is true and name paths stop here.
     */
    private Rubric parent;
    
    @Expose private String name = "";

    @Expose private boolean isMainRubric;
    
    @Expose private RubricType type;

    /**
     * Child rubrics are deserialized recursively, and the list stays null when the key is absent.
     */
    @Expose
    private ArrayList<Rubric> rubrics;
    
    /**
     * Holds -1 until setLastUpdate is called; CACHE_TIME below is five minutes in milliseconds.
     */
    private long lastUpdate = -1;
    
    private long loadStartTime = -1L;
    
    private int loadedItemsCount = 0;
    
    private boolean hasMoreContent;

    /**
     * A new rubric starts with a three-day window and popular-first order.
     */
    private ForumSortPeriod sortPeriod = ForumSortPeriod.DAYS_3;
    
    private ForumSortOrder sortOrder = ForumSortOrder.POPULAR;

    @Expose
    private String textColor = "";

    @Expose
    private String bgColor = "";

    @Expose
    private String selectedTextColor = "";

    @Expose
    private String selectedBgColor = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRubricId() {
        return rubricId;
    }

    public void setRubricId(int rubricId) {
        this.rubricId = rubricId;
    }

    public Rubric getParent() {
        return parent;
    }

    public void setParent(Rubric parent) {
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameWithParents() {
    	return getNameWithParents(this);
    }
    
    private static String getNameWithParents(Rubric rub) {
    	// Recurses up to the root: for a root "News" with a child "Sport", the child yields "News
    	// / Sport", and a null rubric yields an empty string.
    	return rub == null ? "" : rub.getParent() == null ? rub.getName() : (getNameWithParents(rub.getParent()) + " / " + rub.getName());
    }

    
    public RubricType getType() {
        return type;
    }

    public void setType(RubricType type) {
        this.type = type;
    }

    public ArrayList<Rubric> getRubrics() {
        return rubrics;
    }

    public void setRubrics(ArrayList<Rubric> rubrics) {
        this.rubrics = rubrics;
    }
    
    public long getLastUpdate() {
        return lastUpdate;
    }
    
    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public long getLoadStartTime() {
        return loadStartTime;
    }
    
    public void setLoadStartTime(long loadStartTime) {
        this.loadStartTime = loadStartTime;
    }
    
    
    public int getLoadedItemsCount() {
        return loadedItemsCount;
    }
    
    public void setLoadedItemsCount(int loadedItemsCount) {
        this.loadedItemsCount = loadedItemsCount;
    }
    
    public ForumSortPeriod getSortPeriod() {
        return sortPeriod;
    }
    
    public void setSortPeriod(ForumSortPeriod sortPeriod) {
        this.sortPeriod = sortPeriod;
    }

    public ForumSortOrder getSortOrder() {
        return sortOrder;
    }
    
    public void setSortOrder(ForumSortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean hasMoreContent() {
        return hasMoreContent;
    }

    public void setHasMoreContent(boolean hasMoreContent) {
        this.hasMoreContent = hasMoreContent;
    }
    
    
    public boolean isMainRubric() {
        return isMainRubric;
    }

    public void setMainRubric(boolean isMainRubric) {
        this.isMainRubric = isMainRubric;
    }

    public static final int PAGE_SIZE = 20;
    
    /**
     * Instance access to the static PAGE_SIZE of 20.
     */
    public int getPageSize() {
        return PAGE_SIZE;
    }

    public boolean hasSubRubrics() {
        // False both when rubrics is null and when the list is empty.
        return rubrics != null && rubrics.size() > 0;
    }
    
    /**
     * True for a node without a parent link, meaning a top-level rubric, even when it has no
     * children.
     */
    public boolean isParent() {
    	return parent == null;
    }
    
    public String getBgColor() {
    	return bgColor;
    }
    public String getTextColor() {
    	return textColor;
    }
    public String getSelectedTextColor() {
    	return selectedTextColor;
    }
    public String getSelectedBgColor() {
    	return selectedBgColor;
    }
    
    /**
     * 1000*60*5 = 300,000 ms.
     */
    public static final int CACHE_TIME = 1000*60*5;
    
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		// Requires a non-null type, because type.getValue() throws NullPointerException otherwise;
		// equals only compares type references and does not need this.
		result = prime * result + type.getValue();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// The instanceof check also accepts subclasses of Rubric.
		if (!(obj instanceof Rubric)) {
			return false;
		}
		Rubric other = (Rubric) obj;
		if (id != other.id) {
			return false;
		}
		// Compares enum constants by reference, which matches enum equality.
		if (type != other.type) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Returns only the bare name, without the parent path.
		return name;
	}    
}
