/*
 * Parses JSON date strings into Date values using the DateUtils.SERVER_FORMAT pattern read in UTC;
 * the comment requests register it for Date fields.
 */
package ru.calririo.api.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import ru.calririo.utils.DateUtils;

public class UTCDateDeserializer implements JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            // A string that does not fit the pattern is rethrown as a JsonParseException wrapping
            // the ParseException, so Gson's caller sees one exception type.
            return DateUtils.getDateFormat(DateUtils.SERVER_FORMAT, TimeZone.getTimeZone("UTC")).parse(json.getAsString());
        } catch (ParseException e) {
            throw new JsonParseException(e);
        }
    }
}
