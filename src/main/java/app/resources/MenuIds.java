package app.resources;

/**
 * Twenty-one non-final static ids. Values ascend with the number in the name and none repeat, and
 * reassigning one is seen by every reader.
 */
public abstract class MenuIds {
    public static int menuRes1 = 2131558440;
    public static int menuRes2 = 2131558451;
    public static int menuRes3 = 2131558509;
    public static int menuRes4 = 2131558520;
    public static int menuRes5 = 2131558530;
    public static int menuRes6 = 2131558560;
    public static int menuRes7 = 2131558655;
    public static int menuRes8 = 2131558791;
    public static int menuRes9 = 2131558792;
    public static int menuRes10 = 2131558793;
    public static int menuRes11 = 2131558815;
    public static int menuRes12 = 2131558816;
    public static int menuRes13 = 2131558836;
    public static int menuRes14 = 2131558850;
    public static int menuRes15 = 2131558851;
    public static int menuRes16 = 2131558854;
    public static int menuRes17 = 2131558856;
    public static int menuRes18 = 2131558857;
    public static int menuRes19 = 2131558858;
    public static int menuRes20 = 2131558859;
    public static int menuRes21 = 2131558877;

    /** The action bar's home (up) item. */
    public static int home = android.R.id.home;

    /** The choice row layout (SingleChoiceDialog). */
    public static int choiceItem = yo.app.R.layout.choice_list_item;

    /** The debug menu's dialog (a list) and its rows (DebugMenuController). */
    public static int debugDialog = yo.app.R.layout.debug_dialog;
    public static int menuItem = yo.app.R.layout.simple_menu_item;

    /** A two-line list row (text1 title, text2 subtitle; LocationWeatherSettingsActivity). */
    public static int listItem = android.R.layout.simple_list_item_2;
}
