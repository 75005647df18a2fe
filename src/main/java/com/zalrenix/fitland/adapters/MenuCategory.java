package com.zalrenix.fitland.adapters;

/**
 * Defines a menu category with a title.
 *
 */
public class MenuCategory {
    /**
     * Package-private and never assigned here, so it starts null.
     */
    String mTitle;
}
