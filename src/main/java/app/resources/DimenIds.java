/*
 * Holds thirteen literal int values, dimenRes1 to dimenRes13, and three padding fields whose
 * values come from yo.app.R.dimen when the class is initialized. All the fields are public, static
 * and not final.
 */
package app.resources;

public abstract class DimenIds {
    /**
     * Values rise with the number from dimenRes1 to dimenRes13, so a new literal fits in by value
     * rather than at the end.
     */
    public static int dimenRes1 = 2131165265;
    public static int dimenRes2 = 2131165292;
    public static int dimenRes3 = 2131165296;
    public static int dimenRes4 = 2131165408;
    public static int dimenRes5 = 2131165424;
    public static int dimenRes6 = 2131165458;
    public static int dimenRes7 = 2131165724;
    public static int dimenRes8 = 2131166368;
    public static int dimenRes9 = 2131166390;
    public static int dimenRes10 = 2131166391;
    public static int dimenRes11 = 2131166407;
    public static int dimenRes12 = 2131166408;
    public static int dimenRes13 = 2131166482;

    /** Padding of a choice-list row (ChoiceListAdapter). */
    public static int itemPaddingLeft = yo.app.R.dimen.choice_item_padding_left;
    public static int itemPaddingRight = yo.app.R.dimen.choice_item_padding_right;
    public static int itemPaddingVertical = yo.app.R.dimen.choice_item_padding_vertical;
}
