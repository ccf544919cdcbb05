/*
 * Declares an empty public class with no fields or methods.
 */
package com.garsanex.android.island.social;

public class VkontakteUtil {
}
