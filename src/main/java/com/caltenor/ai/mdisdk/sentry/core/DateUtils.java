package com.caltenor.ai.mdisdk.sentry.core;

import java.util.Date;

public class DateUtils {
    /**
     * Now, or null when the current time can't be had.
     */
    public static Date getCurrentDateTimeOrNull() {
        try {
            return getDateTime(new Date());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The same instant as a new Date; a null date throws IllegalArgumentException.
     */
    public static Date getDateTime(Date date) throws IllegalArgumentException {
        if (date == null) {
            throw new IllegalArgumentException("date is required");
        }
        return new Date(date.getTime());
    }
}
