/*
 * Wraps one Gson instance, shared by every instance of the class, with a custom adapter that
 * converts dates to and from ISO-8601 strings by hand, using a regular expression and a UTC
 * Calendar. Deserialization turns empty input into null before Gson sees it. Anything else that
 * fails, including the adapter's JsonSyntaxException for a malformed date, reaches the caller as a
 * thrown exception.
 */
package com.zendenex.app.apiinteraction.android;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.zendenex.app.model.serialization.IJsonSerializer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Field names are used as they are, transient fields are skipped, and dates are ISO-8601 text in
 * UTC. An empty or null string deserializes to null.
 */
public class GsonJsonSerializer implements IJsonSerializer {

    /**
     * nullSafe wraps the adapter so that a JSON null reads as a null Date and a null Date writes
     * as JSON null, without reaching read or write.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new IsoDateAdapter().nullSafe())
            .create();

    @Override
    @SuppressWarnings("unchecked")
    public <T> T DeserializeFromString(String value, Class type) {
        if (value == null || value.isEmpty()) {
            return null;
        }

        // The cast is unchecked, so a T that does not match type only fails where the caller uses
        // the result.
        return (T) gson.fromJson(value, type);
    }

    @Override
    public String SerializeToString(Object value) {
        return gson.toJson(value);
    }

    /**
     * Writes "2026-12-17T10:00:00.000Z". Reads that, the server's seven fractional digits, no
     * fraction at all, and a "Z", a numeric offset or no zone (taken as UTC).
     */
    private static class IsoDateAdapter extends TypeAdapter<Date> {

        /**
         * Groups 1 to 5 are year, month, day, hour and minute; 6 holds optional seconds, 7 the
         * fraction digits after a dot or comma, 8 the zone. A fraction is only accepted when
         * seconds are present.
         */
        private static final Pattern ISO_DATE = Pattern.compile(
                "(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?(Z|[+-]\\d{2}:?\\d{2})?",
                Pattern.CASE_INSENSITIVE);

        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            // A new formatter is made on every call because SimpleDateFormat is not thread-safe
            // and the Gson instance is shared.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            out.value(format.format(value));
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            String text = in.nextString();
            // matches requires the whole trimmed string to fit, so any trailing text, such as a
            // zone name, fails with JsonSyntaxException.
            Matcher m = ISO_DATE.matcher(text.trim());

            if (!m.matches()) {
                throw new JsonSyntaxException("Not an ISO-8601 date: " + text);
            }

            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
            // clear drops the current time that getInstance filled in, so unset fields such as
            // milliseconds start at zero.
            calendar.clear();
            // Calendar months count from 0, hence the minus one on group 2.
            calendar.set(
                    Integer.parseInt(m.group(1)),
                    Integer.parseInt(m.group(2)) - 1,
                    Integer.parseInt(m.group(3)),
                    Integer.parseInt(m.group(4)),
                    Integer.parseInt(m.group(5)),
                    m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));

            if (m.group(7) != null) {
                // Only milliseconds are kept: "0000000" and "5" read as 0 and 500 ms.
                String millis = (m.group(7) + "00").substring(0, 3);
                // Example: "1234567" becomes "123456700", cut to "123", giving 123 ms; digits
                // beyond the third are dropped, not rounded.
                calendar.set(Calendar.MILLISECOND, Integer.parseInt(millis));
            }

            // The fields were set as UTC, so this is already the right instant for Z or no zone; a
            // numeric offset is taken off below.
            long time = calendar.getTimeInMillis();
            String zone = m.group(8);

            if (zone != null && !zone.equalsIgnoreCase("Z")) {
                String digits = zone.substring(1).replace(":", "");
                int offsetMinutes = Integer.parseInt(digits.substring(0, 2)) * 60 + Integer.parseInt(digits.substring(2, 4));
                long offsetMillis = offsetMinutes * 60000L;
                // Example: "+02:00" gives the digits "0200", which is 120 minutes or 7,200,000 ms,
                // so 10:00+02:00 becomes 08:00 UTC; "-0530" adds 330 minutes instead.
                time = zone.charAt(0) == '+' ? time - offsetMillis : time + offsetMillis;
            }

            return new Date(time);
        }
    }
}
