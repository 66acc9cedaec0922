package unnamed;

/**
 * A growable list of objects with the cursor and paging fields the menus and turn loops share.
 */
public class ObjectList {
	private Object[] elements = new Object[8];
	private int count;
	/** Main cursor: the acting unit, the chosen target, the menu row. */
	public int selectedIndex;
	/** Second cursor: the ally target, or the random target of a confused unit. */
	public int focusIndex;
	/** First and last row of the visible page, and the rows a page holds. */
	public int firstVisible;
	public int lastVisible;
	public int pageSize;

	public int size() {
		return count;
	}

	public Object get(int index) {
		return elements[index];
	}

	public void add(Object element) {
		if (count == elements.length) {
			Object[] grown = new Object[count * 2];
			System.arraycopy(elements, 0, grown, 0, count);
			elements = grown;
		}
		elements[count++] = element;
	}

	public void set(int index, Object element) {
		elements[index] = element;
	}

	public void remove(int index) {
		System.arraycopy(elements, index + 1, elements, index, count - index - 1);
		elements[--count] = null;
	}

	public void remove(Object element) {
		int index = indexOf(element);
		if (index >= 0) {
			remove(index);
		}
	}

	public void clear() {
		for (int i = 0; i < count; i++) {
			elements[i] = null;
		}
		count = 0;
	}

	public int indexOf(Object element) {
		for (int i = 0; i < count; i++) {
			if (elements[i] == element) {
				return i;
			}
		}
		return -1;
	}
}
