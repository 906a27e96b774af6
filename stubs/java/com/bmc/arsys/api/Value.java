/* Stand-in for the AR server Java API (not served by any registry): a small working replacement for this project's build and tests. */
package com.bmc.arsys.api;

/**
 * One field value of an Entry.
 */
public class Value {
	private final Object value;

	public Value(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public String toString() {
		return value == null ? "" : value.toString();
	}
}
