/*
 * Holds a JSON array of Values in insertion order. Null elements are stored as the shared
 * NullValue, and each scalar accessor works only on a one-element list, delegating to that
 * element.
 */
package co.garlador.garlador;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An object form for JSON array.
 */
public final class ValueList extends Value implements Iterable<Value> {

    private final List<Value> values = new ArrayList<Value>();

    /**
     * Adds the specified value to self.
     *
     * @param value
     *            the value, may be {@code null}, to add
     */
    public void add(final Value value) {
        // Mapping null to NullValue.INSTANCE means iteration never yields a null element.
        Value v = value == null ? NullValue.INSTANCE : value;
        values.add(v);
    }

    @Override
    public Iterator<Value> iterator() {
        // This is the live list's iterator, so its remove changes this array.
        return values.iterator();
    }

    @Override
    public Number asNumber() {
        // E.g. [5] gives 5 from the element, while an empty list or [1, 2] throws
        // IllegalStateException; every accessor below follows the same rule.
        if (values.size() == 1) {
            return values.get(0).asNumber();
        }
        throw new IllegalStateException();
    }

    @Override
    public String asString() {
        if (values.size() == 1) {
            return values.get(0).asString();
        }
        throw new IllegalStateException();
    }

    @Override
    public double asDouble() {
        if (values.size() == 1) {
            return values.get(0).asDouble();
        }
        throw new IllegalStateException();
    }

    @Override
    public long asLong() {
        if (values.size() == 1) {
            return values.get(0).asLong();
        }
        throw new IllegalStateException();
    }

    @Override
    public int asInt() {
        if (values.size() == 1) {
            return values.get(0).asInt();
        }
        throw new IllegalStateException();
    }

    @Override
    public boolean asBoolean() {
        if (values.size() == 1) {
            return values.get(0).asBoolean();
        }
        throw new IllegalStateException();
    }

    @Override
    public boolean equals(final Object o) {
        // Equality is element-wise and order-sensitive, consistent with hashCode taken from the
        // same list.
        return o == this || o instanceof ValueList && ((ValueList) o).values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
