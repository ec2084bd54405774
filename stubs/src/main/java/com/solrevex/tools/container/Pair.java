/* Stand-in for the data science studio's API: a pair of values. */
package com.solrevex.tools.container;

import java.util.Objects;

/**
 * Two values.
 *
 * @param <T> type of the first value
 * @param <K> type of the second value
 */
public class Pair<T, K> {

	private final T first;
	private final K second;

	public Pair(T first, K second) {
		this.first = first;
		this.second = second;
	}

	public T getFirst() {
		return first;
	}

	public K getSecond() {
		return second;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) o;
		return Objects.equals(first, other.first) && Objects.equals(second, other.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
