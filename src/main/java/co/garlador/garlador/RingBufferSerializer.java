package co.garlador.garlador;

import java.lang.reflect.Type;

class RingBufferSerializer implements JsonSerializer<RingBuffer> {
  @Override
  public Value serialize(RingBuffer buffer, Type type, SerializationContext context) {
    ValueList arr = new ValueList();

    // Written as a JSON array, in the buffer's iteration order. Each element is serialized through
    // the context.
    for (Object obj : buffer) {
      arr.add(context.serialize(obj));
    }

    return arr;
  }
}
