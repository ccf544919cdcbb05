/*
 * Maps int keys to objects through two parallel arrays kept sorted by key and searched by binary
 * search. Removal only marks a slot with the DELETED sentinel and sets mGarbage; gc compacts
 * later, and keyAt, valueAt and size run it first so their indexes count live entries only. put
 * reuses a marked slot when the key's insertion point lands on it, and otherwise shifts entries
 * up, growing the arrays when full.
 */
package android.support.v4.util;

public class SparseArrayCompat<E> {
  // Marks a slot whose entry was removed but not yet compacted away.
  private static final Object DELETED = new Object();
  /**
   * Ascending over [0, mSize), with mValues parallel to it; slots past mSize are unused capacity.
   */
  private int[] mKeys;
  /**
   * Set by delete and removeAt, and cleared by gc and clear.
   */
  private boolean mGarbage = false;
  private Object[] mValues;
  private int mSize;

  public SparseArrayCompat() {
    this(10);
  }

  public SparseArrayCompat(int initialCapacity) {
    int capacity = idealIntArraySize(initialCapacity);
    this.mKeys = new int[capacity];
    this.mValues = new Object[capacity];
    this.mSize = 0;
  }

  // Binary search; returns the index of the value, or the complement of its insertion point.
  private static int binarySearch(int[] array, int start, int length, int value) {
    // low and high start one outside the range; each step keeps every index up to low below value
    // and high at the first candidate. For {2,5,9} and value 6: mid 1 sets low 1, mid 2 sets high
    // 2, and since 9 is not 6 the result is ~2, that is -3.
    int low = start - 1;
    int high = start + length;
    while (high - low > 1) {
      int mid = (high + low) / 2;
      if (array[mid] < value) {
        low = mid;
        continue;
      }
      high = mid;
    }
    if (high == start + length) {
      high = ~(start + length);
    } else if (array[high] != value) {
      // XOR with all ones equals ~high, so both miss branches return the complement of the
      // insertion point, which is always negative.
      high ^= 0xFFFFFFFF;
    }
    return high;
  }

  /**
   * Rounds need up to the first 2^i - 12 for i from 4 upward that is at least need; for example,
   * 40 skips 20 and becomes 52.
   */
  static int idealByteArraySize(int need) {
    for (int i = 4; i < 32; i++) {
      if (need <= (1 << i) - 12) {
        need = (1 << i) - 12;
        break;
      }
    }
    return need;
  }

  static int idealIntArraySize(int need) {
    // Rounds in bytes, four per int, and converts back; the default 10 becomes 40 bytes, then 52,
    // giving 13 slots.
    return idealByteArraySize(need * 4) / 4;
  }

  public void clear() {
    int size = this.mSize;
    Object[] values = this.mValues;
    // Only the first mSize references are dropped; the arrays keep their capacity.
    for (int i = 0; i < size; i++) {
      values[i] = null;
    }
    this.mSize = 0;
    this.mGarbage = false;
  }

  public void delete(int key) {
    int index = binarySearch(this.mKeys, 0, this.mSize, key);
    // An absent or already marked key changes nothing.
    if ((index < 0) || (this.mValues[index] == DELETED)) {
      return;
    }
    this.mValues[index] = DELETED;
    this.mGarbage = true;
  }

  // Compacts the arrays by dropping removed entries.
  private void gc() {
    int size = this.mSize;
    int[] keys = this.mKeys;
    Object[] values = this.mValues;
    int kept = 0;
    // Slides live entries down over marked ones while keeping key order; slots between the new and
    // old mSize are left as they were.
    for (int i = 0; i < size; i++) {
      Object value = values[i];
      if (value != DELETED) {
        if (i != kept) {
          keys[kept] = keys[i];
          values[kept] = value;
        }
        kept++;
      }
    }
    this.mGarbage = false;
    this.mSize = kept;
  }

  public E get(int key) {
    return get(key, null);
  }

  public E get(int key, E valueIfKeyNotFound) {
    int index = binarySearch(this.mKeys, 0, this.mSize, key);
    // A marked slot still holds its key, so the search can hit it; the sentinel check reports it
    // as absent.
    if ((index < 0) || (this.mValues[index] == DELETED)) {
      return valueIfKeyNotFound;
    }
    return (E)this.mValues[index];
  }

  public int keyAt(int index) {
    // Compacting first makes index i the i-th live entry in key order.
    if (this.mGarbage) {
      gc();
    }
    return this.mKeys[index];
  }

  public void put(int key, E value) {
    int index = binarySearch(this.mKeys, 0, this.mSize, key);
    // A found key is overwritten in place; this also revives a slot marked DELETED.
    if (index >= 0) {
      this.mValues[index] = value;
      return;
    }
    index ^= 0xFFFFFFFF;
    // The new key sorts between the marked slot's neighbours, so it can take the slot without any
    // shifting.
    if ((index < this.mSize) && (this.mValues[index] == DELETED)) {
      this.mKeys[index] = key;
      this.mValues[index] = value;
      return;
    }
    // Compacts only when the arrays are full, then searches again because indexes have moved.
    if (this.mGarbage && this.mSize >= this.mKeys.length) {
      gc();
      index = binarySearch(this.mKeys, 0, this.mSize, key) ^ 0xFFFFFFFF;
    }
    if (this.mSize >= this.mKeys.length) {
      // Grows to the ideal size for one more entry and copies both arrays whole.
      int capacity = idealIntArraySize(this.mSize + 1);
      int[] keys = new int[capacity];
      Object[] values = new Object[capacity];
      System.arraycopy(this.mKeys, 0, keys, 0, this.mKeys.length);
      System.arraycopy(this.mValues, 0, values, 0, this.mValues.length);
      this.mKeys = keys;
      this.mValues = values;
    }
    // Opens the slot by shifting entries from index up by one; nothing moves when appending at the
    // end.
    if (this.mSize - index != 0) {
      System.arraycopy(this.mKeys, index, this.mKeys, index + 1, this.mSize - index);
      System.arraycopy(this.mValues, index, this.mValues, index + 1, this.mSize - index);
    }
    this.mKeys[index] = key;
    this.mValues[index] = value;
    this.mSize += 1;
  }

  public void remove(int key) {
    delete(key);
  }

  public void removeAt(int index) {
    // Uses a raw array index without compacting first, so after earlier removals it can point at a
    // different entry than keyAt or valueAt give for the same number.
    if (this.mValues[index] == DELETED) {
      return;
    }
    this.mValues[index] = DELETED;
    this.mGarbage = true;
  }

  public int size() {
    if (this.mGarbage) {
      gc();
    }
    return this.mSize;
  }

  public E valueAt(int index) {
    if (this.mGarbage) {
      gc();
    }
    return (E)this.mValues[index];
  }
}
