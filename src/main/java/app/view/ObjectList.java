/*
 * Vector-backed list with lenient indexing: get returns null outside the range, insert at or past
 * the end appends, and removeAt ignores bad indexes. clone copies references, not the objects. A
 * negative index passed to insert reaches insertElementAt and throws.
 */
package app.view;

import java.util.Vector;

public class ObjectList {
	Vector<Object> items;

	public ObjectList() {
		items = new Vector<>(10);
	}

	public ObjectList(int capacity) {
		items = new Vector<>(capacity);
	}

	public void add(Object o) {
		items.add(o);
	}

	public void clear() {
		items.clear();
	}

	@Override
	public ObjectList clone() {
		if (size() == 0) return new ObjectList(1);
		ObjectList o = new ObjectList(size());
		for (int i = 0; i < size(); ++i) {
			o.add(get(i));
		}
		return o;
	}

	public Object get(int i) {
		if (i >= items.size() || i < 0) return null;
		return items.elementAt(i);
	}

	public void insert(Object o, int i) {
		if (i < items.size()) items.insertElementAt(o, i);
		else items.add(o);
	}

	public void removeAt(int i) {
		if (i >= 0 && i < size()) items.remove(i);
	}

	public int size() {
		return items.size();
	}
}
