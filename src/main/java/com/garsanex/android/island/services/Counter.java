/*
 * Declares an int count with a step, a minimum and a maximum, alongside a long value that can be
 * read per index and tested with hasValue.
 */
package com.garsanex.android.island.services;

public interface Counter {
    boolean isAtLimit(int limit);
    void reset();
    int getCount();

    void setCount(int count);
    void setStep(int step);

    long getValue();
    void setValue(long newValue);
    int getOffset();
    int getIndex();
    int getStep();
    boolean hasValue(long value);

    long getValueAt(int index);
    int getMaxCount();
    void setMaxCount(int value);
    int getMin();
    void setMin(int min);
}
