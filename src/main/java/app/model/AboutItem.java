/*
 * Immutable row data for the about page: an int icon, a title and a subtitle.
 */
package app.model;

/**
 * A row of the about page.
 */
public class AboutItem {
    public final int icon;
    public final String title;
    public final String subtitle;

    public AboutItem(int icon, String title, String subtitle) {
        this.icon = icon;
        this.title = title;
        this.subtitle = subtitle;
    }
}
