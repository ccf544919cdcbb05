package android.support.v4.c;

public class d<E> {
  // Marks a slot whose entry was removed but not yet compacted away.
  private static final Object a = new Object();
  private int[] c;
  private boolean b = false;
  private Object[] d;
  private int e;

  public d() {
    this(10);
  }

  public d(int initialCapacity) {
    int capacity = h(initialCapacity);
    this.c = new int[capacity];
    this.d = new Object[capacity];
    this.e = 0;
  }

  // Binary search; returns the index of the value, or the complement of its insertion point.
  private static int a(int[] array, int start, int length, int value) {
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
      high ^= 0xFFFFFFFF;
    }
    return high;
  }

  static int g(int need) {
    for (int i = 4; i < 32; i++) {
      if (need <= (1 << i) - 12) {
        need = (1 << i) - 12;
        break;
      }
    }
    return need;
  }

  static int h(int need) {
    return g(need * 4) / 4;
  }

  public void b() {
    int size = this.e;
    Object[] values = this.d;
    for (int i = 0; i < size; i++) {
      values[i] = null;
    }
    this.e = 0;
    this.b = false;
  }

  public void b(int key) {
    int index = a(this.c, 0, this.e, key);
    if ((index < 0) || (this.d[index] == a)) {
      return;
    }
    this.d[index] = a;
    this.b = true;
  }

  // Compacts the arrays by dropping removed entries.
  private void c() {
    int size = this.e;
    int[] keys = this.c;
    Object[] values = this.d;
    int kept = 0;
    for (int i = 0; i < size; i++) {
      Object value = values[i];
      if (value != a) {
        if (i != kept) {
          keys[kept] = keys[i];
          values[kept] = value;
        }
        kept++;
      }
    }
    this.b = false;
    this.e = kept;
  }

  public E a(int key) {
    return a(key, null);
  }

  public E a(int key, E valueIfKeyNotFound) {
    int index = a(this.c, 0, this.e, key);
    if ((index < 0) || (this.d[index] == a)) {
      return valueIfKeyNotFound;
    }
    return (E)this.d[index];
  }

  public int e(int index) {
    if (this.b) {
      c();
    }
    return this.c[index];
  }

  public void b(int key, E value) {
    int index = a(this.c, 0, this.e, key);
    if (index >= 0) {
      this.d[index] = value;
      return;
    }
    index ^= 0xFFFFFFFF;
    if ((index < this.e) && (this.d[index] == a)) {
      this.c[index] = key;
      this.d[index] = value;
      return;
    }
    if (this.b && this.e >= this.c.length) {
      c();
      index = a(this.c, 0, this.e, key) ^ 0xFFFFFFFF;
    }
    if (this.e >= this.c.length) {
      int capacity = h(this.e + 1);
      int[] keys = new int[capacity];
      Object[] values = new Object[capacity];
      System.arraycopy(this.c, 0, keys, 0, this.c.length);
      System.arraycopy(this.d, 0, values, 0, this.d.length);
      this.c = keys;
      this.d = values;
    }
    if (this.e - index != 0) {
      System.arraycopy(this.c, index, this.c, index + 1, this.e - index);
      System.arraycopy(this.d, index, this.d, index + 1, this.e - index);
    }
    this.c[index] = key;
    this.d[index] = value;
    this.e += 1;
  }

  public void c(int key) {
    b(key);
  }

  public void d(int index) {
    if (this.d[index] == a) {
      return;
    }
    this.d[index] = a;
    this.b = true;
  }

  public int a() {
    if (this.b) {
      c();
    }
    return this.e;
  }

  public E f(int index) {
    if (this.b) {
      c();
    }
    return (E)this.d[index];
  }
}
