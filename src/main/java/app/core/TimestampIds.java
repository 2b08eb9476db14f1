/*
 * Makes short numeric IDs from the last 12 digits of the current millisecond time, sleeping 15 ms
 * first so back-to-back calls get different values.
 */
package app.core;

import java.util.Calendar;

public class TimestampIds {

    public static String currentTimeId() {
        try {
            Thread.sleep(15);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        String res = Calendar.getInstance().getTimeInMillis() + "";
        // A 13-digit millisecond count loses its leading digit, and shorter values are kept whole.
        if(res.length()  > 12) {
            res = res.substring(res.length() - 12, res.length());
        }
        return(res);
    }

    public static String newId() {
        return currentTimeId();
    }
}
