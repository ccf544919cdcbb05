/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.garsanex.android.island;

public class Discounts {
}
