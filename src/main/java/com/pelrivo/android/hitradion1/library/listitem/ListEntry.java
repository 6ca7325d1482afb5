/*
 * Plain data holder for one row in a message list. It keeps a title, text, optional subtitle and
 * time, an entry type and an order number. Its only logic is adding the hour suffix in
 * getFormattedTime.
 */
package com.pelrivo.android.hitradion1.library.listitem;

public class ListEntry {
    public enum EntryType {
        HEADER, NO_MESSAGE, MESSAGE
    }

    public ListEntry() {
        super();
    }

    /**
     * This constructor leaves subtitle and time null.
     */
    public ListEntry(String title, String text, EntryType type, int order) {
        this.text = text;
        this.type = type;
        this.title = title;
        this.order = order;
    }

    private String text;
    private String subtitle;
    private String time;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getFormattedTime() {
        // Appends " Uhr" to the stored time, so "14:30" gives "14:30 Uhr". If time was never set,
        // string concatenation gives "null Uhr".
        return this.time + " Uhr";
    }

    private EntryType type;

    /**
     * @return the type
     */
    public EntryType getType() {
        return type;
    }

    public void setType(EntryType type) {
        this.type = type;
    }

    private String title;

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Only stored here; nothing in this class sorts by it.
     */
    private int order;

    /**
     * @return the order
     */
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
