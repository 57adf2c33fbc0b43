/*
 * Holds thirty-three literal int values, viewRes1 to viewRes33, plus row fields whose values come
 * from yo.app.R.id at class initialization. Every field is public, static and not final, so an
 * assignment anywhere changes the value for all readers.
 */
package app.resources;

public abstract class ViewIds {
    public static int viewRes1 = 2131362783;
    public static int viewRes2 = 2131362820;
    public static int viewRes3 = 2131362825;
    public static int viewRes4 = 2131362853;
    public static int viewRes5 = 2131362888;
    public static int viewRes6 = 2131362903;
    public static int viewRes7 = 2131362947;
    /**
     * viewRes8 drops below every earlier value. From here to viewRes33 the values rise again, and
     * all of them stay below viewRes1.
     */
    public static int viewRes8 = 2131361815;
    public static int viewRes9 = 2131361894;
    public static int viewRes10 = 2131361907;
    public static int viewRes11 = 2131361936;
    public static int viewRes12 = 2131361937;
    public static int viewRes13 = 2131361974;
    public static int viewRes14 = 2131361984;
    public static int viewRes15 = 2131362222;
    public static int viewRes16 = 2131362292;
    public static int viewRes17 = 2131362303;
    public static int viewRes18 = 2131362319;
    public static int viewRes19 = 2131362320;
    public static int viewRes20 = 2131362399;
    public static int viewRes21 = 2131362403;
    public static int viewRes22 = 2131362436;
    public static int viewRes23 = 2131362451;
    public static int viewRes24 = 2131362455;
    public static int viewRes25 = 2131362500;
    public static int viewRes26 = 2131362581;
    public static int viewRes27 = 2131362647;
    public static int viewRes28 = 2131362650;
    public static int viewRes29 = 2131362657;
    public static int viewRes30 = 2131362660;
    public static int viewRes31 = 2131362663;
    public static int viewRes32 = 2131362689;
    public static int viewRes33 = 2131362692;

    /** Named by their callers (ChoiceListAdapter). */
    public static int title = yo.app.R.id.title;
    /**
     * description and radio are read from yo.app.R.id, like title, so they track the generated ids
     * of the row layout.
     */
    public static int description = yo.app.R.id.description;
    public static int radio = yo.app.R.id.radio;

    /** The text of a simple menu row (SimpleMenuAdapter). */
    public static int viewRes = yo.app.R.id.text;
}
