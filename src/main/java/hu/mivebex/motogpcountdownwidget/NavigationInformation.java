package hu.mivebex.motogpcountdownwidget;

/**
 * Navigation drawer menu item title and icon id
 */
public class NavigationInformation {
    /**
     * Both fields are set by getData; titles repeat when fewer titles than items are given.
     */
    public String title;
    public int iconId;
}
