/*
 * Holds five literal int values, in rising order, and mainMenu, whose value comes from
 * yo.app.R.menu at class initialization.
 */
package app.resources;

public abstract class XmlIds {
    public static int xmlRes1 = 2131689477;
    public static int xmlRes2 = 2131689479;
    public static int xmlRes3 = 2131689481;
    public static int xmlRes4 = 2131689483;
    public static int xmlRes5 = 2131689484;
    /** The main screen's options menu. */
    public static int mainMenu = yo.app.R.menu.main_menu;
}
