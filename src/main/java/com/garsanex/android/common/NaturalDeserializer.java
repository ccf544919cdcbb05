/*
 * Turns a JSON tree into plain Java values: null, Boolean, String, Integer, Long, Double,
 * ArrayList, and HashMap with String keys. parse wraps the root in a context whose deserialize
 * calls back into the same instance, so handleArray and handleObject recurse through that context
 * for every nested element.
 */
package com.garsanex.android.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NaturalDeserializer implements JsonDeserializer<Object> {

    // Gson keeps its own adapter for Object, whatever is registered for it, so parsers that want
    // plain values apply this deserializer directly.
    public static Object parse(String text) {
        final NaturalDeserializer deserializer = new NaturalDeserializer();
        return deserializer.deserialize(JsonParser.parseString(text), Object.class, new JsonDeserializationContext() {
            public <T> T deserialize(JsonElement json, Type typeOfT) {
                return (T) deserializer.deserialize(json, typeOfT, this);
            }
        });
    }

    /**
     * JSON null becomes Java null, and any element that is neither a primitive nor an array is
     * treated as an object.
     */
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if(json.isJsonNull()) return null;
        else if(json.isJsonPrimitive()) return handlePrimitive(json.getAsJsonPrimitive());
        else if(json.isJsonArray()) return handleArray(json.getAsJsonArray(),context);
        else return handleObject(json.getAsJsonObject(),context);
    }

    private Object handlePrimitive(JsonPrimitive json) {
        if(json.isBoolean()) return json.getAsBoolean();
        else if(json.isString()) return json.getAsString();
        else {

            BigDecimal bigDec = json.getAsBigDecimal();
            String strJson = json.getAsString();

            //need to check if string contains "." or not, because json.getasBigDecimal().toBigIntegerExact()
            //returns integer from double 5.00000
            boolean noDotInString = !strJson.contains(".");
            // Found a whole number
            try
            {
                // If possible use integer
                if (noDotInString) {
                    // Throws for fractions written without a dot, such as 2e-1, which then become
                    // the Double at the end; 1e3 passes and becomes 1000.
                    bigDec.toBigIntegerExact();
                    try
                    {
                        // Example: 7 gives Integer 7, while 3000000000 does not fit an int, so the
                        // catch falls through to a Long.
                        return bigDec.intValueExact();
                    }
                    catch (ArithmeticException e){}
                    return bigDec.longValue();
                } else {
                    // Any number written with a dot stays a Double, so 5.0 is not turned into 5.
                    return bigDec.doubleValue();
                }
            }
            catch (ArithmeticException e)
            {}
            // Found a real number
            return bigDec.doubleValue();
        }
    }

    /**
     * Element order is kept.
     */
    private Object handleArray(JsonArray json,JsonDeserializationContext context) {
        ArrayList<Object> array = new ArrayList<Object>();
        for(int i = 0; i < json.size(); i++)
            array.add(context.deserialize(json.get(i),Object.class));
        return array;
    }

    /**
     * A HashMap does not keep the JSON key order.
     */
    private Object handleObject(JsonObject json,JsonDeserializationContext context) {
        HashMap<String,Object> map = new HashMap<String,Object>();
        for(Map.Entry<String,JsonElement> entry : json.entrySet())
            map.put(entry.getKey(), context.deserialize(entry.getValue(),Object.class));

        return map;
    }
}
