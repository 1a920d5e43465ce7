/*
 * Plain key and display-name pair for one row of the scene stack.
 */
package com.drabevan.luxsmartwidget;

public class WidgetItem {
    public String key;
    public String name;

    public WidgetItem(String key, String name) {
        this.key = key;
        this.name = name;
    }
}
