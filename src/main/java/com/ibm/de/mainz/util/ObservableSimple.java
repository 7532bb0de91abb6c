package com.ibm.de.mainz.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * hands objects on to its observers, as long as hasChanged() says so
 */
public class ObservableSimple {
	private List<Consumer<Object>> observers = new CopyOnWriteArrayList<Consumer<Object>>();

	public void addObserver(Consumer<Object> observer) {
		observers.add(observer);
	}

	/**
	 * @return false: a subclass decides when there is news
	 */
	public boolean hasChanged() {
		return false;
	}

	public void notifyObservers(Object arg) {
		for (Consumer<Object> observer : observers) {
			if (hasChanged())
				observer.accept(arg);
		}
	}
}
