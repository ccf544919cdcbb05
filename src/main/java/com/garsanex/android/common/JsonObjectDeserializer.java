/*
 * Converts any Gson JSON tree into plain Java values: null, Boolean, String, Integer, Long or
 * Double, ArrayList and HashMap. Arrays and objects hand each child back to the context as
 * Object.class, so nested values go through whatever deserializer the context uses for Object.
 */
package com.garsanex.android.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class JsonObjectDeserializer implements JsonDeserializer<Object> {

  @Override
  public Object deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)  {
    if(json.isJsonNull()) return null;
    else if(json.isJsonPrimitive()) return parsePrimitive(json.getAsJsonPrimitive());
    else if(json.isJsonArray()) return parseArray(json.getAsJsonArray(), context);
    else return parseObject(json.getAsJsonObject(), context);
  }

  private Object parsePrimitive(final JsonPrimitive primitive) {
    if(primitive.isBoolean()) return primitive.getAsBoolean();
    else if(primitive.isString()) return primitive.getAsString();
    else{
      // A number without "." becomes Integer if it fits, otherwise Long; fractional values and
      // those with a dot become Double. For example, "42" gives Integer 42, "3000000000" gives
      // Long, "1.0" gives Double, "1e3" gives Integer 1000 and "1e-1" gives Double 0.1. Integers
      // beyond long range fall to longValue, which keeps only the low-order 64 bits.
      BigDecimal decimal = primitive.getAsBigDecimal();
      if(!primitive.getAsString().contains(".")) {
        try {
          decimal.toBigIntegerExact();
          try {
            return decimal.intValueExact();
          } catch (ArithmeticException ex) {
            return decimal.longValue();
          }
        } catch (ArithmeticException ignored) {}


      }
      return decimal.doubleValue();
    }
  }

  private Object parseArray(final JsonArray jsonArray, final JsonDeserializationContext context) {
    ArrayList<Object> list = new ArrayList<Object>();
    for (int i = 0; i < jsonArray.size(); i++) {
      JsonElement element = jsonArray.get(i);
      Object listItem = context.deserialize(element, Object.class);
      list.add(listItem);
    }
    return list;
  }

  private Object parseObject(final JsonObject jsonObject, final JsonDeserializationContext context) {
    // A HashMap does not keep the JSON key order, and a repeated key keeps the last value that was
    // put.
    HashMap<String, Object> map = new HashMap<String, Object>();
    for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
      map.put(entry.getKey(), context.deserialize(entry.getValue(), Object.class));
    }
    return map;
  }
}
