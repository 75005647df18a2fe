package com.zalrenix.fitland.adapters;

/**
 * Defines a menu item with a title and an icon resource.
 * 
 */
public class MenuItem {
    String mTitle;
    int mIconRes;

    /**
     * Stores both values as given; iconRes is not checked against any resource.
     */
    public MenuItem(String title, int iconRes) {
        mTitle = title;
        mIconRes = iconRes;
    }
}
