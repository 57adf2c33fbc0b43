package map.radar;

import entries.EntryList;
import entries.EntryLists;

/**
 * Each region carries a short code string.
 */
public enum RadarRegion {
    CANADA("canada"),
    UNITED_STATES("usa"),
    EU("eu"),
    EASTERN_ASIA("jp"),
    AUSTRALIA("au"),
    OTHER("other"),
    UNDEFINED("undefined");
    
    private static final EntryList ENTRIES = EntryLists.of(values());
    private final String code;

    private RadarRegion(String str) {
        this.code = str;
    }
}
