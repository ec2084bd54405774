/*
 * Wraps one element as a ResourceProvider: hasNext is true until the first next call, then false,
 * so a hasNext/next loop yields the element once.
 */
package com.lanveto.ai.pel.python.script;

import java.io.IOException;

/**
 * Resource provider providing a single element.
 */
public class SingletonProv<T> implements ResourceProvider<T, IOException>{

	boolean hasNext = true;

	final T singleton;


	public SingletonProv (T singleton) {this.singleton = singleton;}

	@Override
	public boolean hasNext() {
		return hasNext;
	}

	@Override
	public T next() {
		// Cleared before returning so a caller's while-hasNext loop stops after this single
		// element.
		hasNext = false;
		return singleton;
	}

	@Override
	public void close() {
		// nothing to do
	}

}
