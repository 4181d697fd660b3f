/*
 * Wraps a Mapsforge PoiCategory so it can be shown by its title, or "<empty>" when null, and asked
 * for its parent.
 */
package org.normelia.objects;

import org.mapsforge.poi.storage.PoiCategory;

/**
 * Classe per adaptar les categories de Mapsforge, amb accés a la seva
 * categoria pare.
 * 
 */
public class MFCategory {

    private PoiCategory category;
    
    private PoiCategory parentCategory;

    public MFCategory(PoiCategory pCategory) {
        category = pCategory;
    }

    @Override
    public String toString() {
        if (category != null) {
            return category.getTitle();
        } else {
            return "<empty>";
        }
    }

    /**
     * When a category is wrapped its own parent wins and setParentCategory has no effect; the
     * stored parent is returned only when the wrapped category is null.
     */
    public PoiCategory getParentCategory() {
        if (category != null) {
            return category.getParent();
        } else {
            return parentCategory;
        }
    }

    public void setParentCategory(PoiCategory pCategory) {
        parentCategory = pCategory;
    }

    public PoiCategory getCategory() {
        return category;
    }
}
