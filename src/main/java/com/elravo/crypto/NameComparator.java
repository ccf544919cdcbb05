/*
 * Orders KeyValuePair objects by name with String.compareTo, which is case-sensitive, so ASCII
 * uppercase names sort before lowercase ones.
 */
package com.elravo.crypto;

import com.elravo.fzmobile.fzsecurity.KeyValuePair;

import java.util.Comparator;

class NameComparator implements Comparator {

    final ParamSortStep step;

    NameComparator(ParamSortStep step) {
        this.step = step;
    }

    public int compareByName(KeyValuePair first, KeyValuePair second) {
        return first.getName().compareTo(second.getName());
    }

    @Override
    public int compare(Object o, Object o2) {
        // Both arguments are cast, so an element that is not a KeyValuePair throws
        // ClassCastException.
        return compareByName((KeyValuePair) o, (KeyValuePair) o2);
    }
}
