/*
 * Serializes a RingBuffer as a JSON array in the buffer's iteration order, passing each element
 * through the context so its registered adapters apply.
 */
package co.garlador.garlador;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class RingBufferSerializer implements JsonSerializer<RingBuffer> {
  @Override
  public JsonElement serialize(RingBuffer buffer, Type type, JsonSerializationContext context) {
    JsonArray arr = new JsonArray();

    for (Object obj : buffer) {
      arr.add(context.serialize(obj));
    }

    return arr;
  }
}
