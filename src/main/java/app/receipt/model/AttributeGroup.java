/*
 * Holds one selectable group: the attribute set item id serves as its key, and callers flip the
 * selected flag directly.
 */
package app.receipt.model;

/**
 * One group offered by GroupMarsFragment. The key is the group's attribute set item id, and
 * selected records whether the user picked it. The record and inventory ids are taken by the
 * constructor but read by no caller, so they are not kept.
 */
public class AttributeGroup {
    public Long key;
    public boolean selected;

    public AttributeGroup(Long recId, Long attributeSetItemId, Long inventoryId, boolean selected) {
        this.key = attributeSetItemId;
        this.selected = selected;
    }
}
