/*
 * Holds one cached menu lookup, keyed by an id and the expanded flag, which
 * AppState.getCachedMenuItems matches against its query; the item list is stored as given.
 */
package app.common;

import com.beltetor.liverest.database.model.entities.Erp_MenuItem;

import java.util.List;

public class CachedMenu {
    private long id;
    private boolean expanded;
    private List<Erp_MenuItem> items;

    public CachedMenu(long id, boolean expanded, List<Erp_MenuItem> items) {
        this.id = id;
        this.expanded = expanded;
        this.items = items;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public List<Erp_MenuItem> getItems() {
        return items;
    }

    public long getId() {
        return id;
    }
}
