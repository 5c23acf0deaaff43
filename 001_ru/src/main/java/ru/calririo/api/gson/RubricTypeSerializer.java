/*
 * Converts RubricType values to and from JSON as a bare integer, for use as a Gson type adapter.
 * serialize writes getValue and deserialize maps the number back through RubricType.valueOf, so
 * both sides depend on the same numbering.
 */
package ru.calririo.api.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.calririo.entity.RubricType;

public class RubricTypeSerializer implements JsonDeserializer<RubricType>, JsonSerializer<RubricType> {

    @Override
    public RubricType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A non-numeric element makes getAsInt throw before valueOf is reached.
        return RubricType.valueOf(json.getAsInt());
    }

    @Override
    public JsonElement serialize(RubricType src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.getValue());
    }

}
