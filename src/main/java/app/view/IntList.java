/*
 * Growable int array that adds 16 slots whenever it is full. get and pop return 0 for a bad index
 * or an empty list, so that 0 cannot be told apart from a stored 0; clear keeps the array.
 */
package app.view;

public class IntList {
    int[] values;
    int count = 0;

    public IntList(int initialCapacity) {
        values = new int[initialCapacity];
    }

    public void add(int i) {
        ensureCapacity();
        values[count++] = i;
    }

    void ensureCapacity() {
        if (count >= values.length) {
            int[] temp = new int[values.length + 16];
            System.arraycopy(values, 0, temp, 0, count);
            values = temp;
        }
    }

    public int get(int i) {
        if (i >= 0 && i < count) return values[i];
        return 0;
    }

    public int pop() {
        if (count > 0) return values[--count];
        return 0;
    }

    public void clear() {
        count = 0;
    }

    public int size() {
        return count;
    }
}
