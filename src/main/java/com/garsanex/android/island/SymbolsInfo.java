/*
 * Plain data holder for a base name, an x/y origin and child dictionaries.
 */
package com.garsanex.android.island;

import java.util.ArrayList;
import java.util.HashMap;

public class SymbolsInfo {

       public String base;
       public int originy;
       public int originx;
       public ArrayList<HashMap<String, Object>>children;

}
