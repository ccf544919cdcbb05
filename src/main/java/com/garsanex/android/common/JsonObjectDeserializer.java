package com.garsanex.android.common;

import com.google.c.ac;
import com.google.c.af;
import com.google.c.s;
import com.google.c.u;
import com.google.c.x;
import com.google.c.z;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns JSON into plain Java values: null, Boolean, String, Integer/Long/Double, ArrayList and
 * HashMap.
 */
public class JsonObjectDeserializer implements x<Object> {

  @Override
  public Object b(final z json, final Type typeOfT, final u context)  {
    if(json.r()) return null;
    else if(json.q()) return parsePrimitive(json.u());
    else if(json.o()) return parseArray(json.t(), context);
    else return parseObject(json.s(), context);
  }

  private Object parsePrimitive(final af primitive) {
    if(primitive.a()) return primitive.m();
    else if(primitive.x()) return primitive.c();
    else{
      BigDecimal decimal = primitive.e();
      // Whole numbers without a decimal point become Integer, or Long if too large for int; all
      // others become Double.
      if(!primitive.c().contains(".")) {
        try {
          decimal.toBigIntegerExact();
          try {
            return decimal.intValueExact();
          } catch (ArithmeticException ex) {
            // longValue silently wraps values beyond the long range.
            return decimal.longValue();
          }
        } catch (ArithmeticException ignored) {}


      }
      return decimal.doubleValue();
    }
  }

  private Object parseArray(final s jsonArray, final u context) {
    ArrayList<Object> list = new ArrayList<Object>();
    for (int i = 0; i < jsonArray.a(); i++) {
      z element = jsonArray.a(i);
      // Recursion goes through the context, so nested elements reach this deserializer again.
      Object listItem = context.a(element, Object.class);
      list.add(listItem);
    }
    return list;
  }

  private Object parseObject(final ac jsonObject, final u context) {
    // HashMap does not keep the key order of the JSON object.
    HashMap<String, Object> map = new HashMap<String, Object>();
    for (Map.Entry<String, z> entry : jsonObject.a()) {
      map.put(entry.getKey(), context.a(entry.getValue(), Object.class));
    }
    return map;
  }
}
