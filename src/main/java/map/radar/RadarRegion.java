/*
 * Enumerates radar regions, each storing a short code string, for example usa for UNITED_STATES
 * and jp for EASTERN_ASIA.
 */
package map.radar;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RadarRegion {
    CANADA("canada"),
    UNITED_STATES("usa"),
    EU("eu"),
    EASTERN_ASIA("jp"),
    AUSTRALIA("au"),
    OTHER("other"),
    UNDEFINED("undefined");
    
    private static final EnumEntries<RadarRegion> ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String code;

    private RadarRegion(String code) {
        this.code = code;
    }
}
