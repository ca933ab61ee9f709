package co.garlador.garlador;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps the last {@code capacity} items added; the oldest is dropped first. Iteration goes from
 * the oldest to the newest over a snapshot, so items may be added meanwhile.
 */
class RingBuffer<T> implements Iterable<T> {
  private final int capacity;
  private final ArrayDeque<T> items;

  RingBuffer(int capacity) {
    this.capacity = capacity;
    this.items = new ArrayDeque<T>(capacity);
  }

  synchronized void add(T item) {
    if (items.size() == capacity) {
      items.removeFirst();
    }
    items.addLast(item);
  }

  synchronized RingBuffer<T> copy() {
    RingBuffer<T> copy = new RingBuffer<T>(capacity);
    copy.items.addAll(items);
    return copy;
  }

  @Override
  public synchronized Iterator<T> iterator() {
    return new ArrayList<T>(items).iterator();
  }
}
