/*
 * Identity conversion for Date values: toDate returns the very object it is given, null included,
 * without making a copy.
 */
package app.common;

import java.util.Date;

public class DateHelper {

    /**
     * Returns the same instant; ApiClient sends its getTime() as the LastTimeSecondFromAndroid
     * header. Long.MIN_VALUE (nothing synced yet) passes through unchanged.
     */
    public static Date toDate(Date date) {
        return date;
    }
}
