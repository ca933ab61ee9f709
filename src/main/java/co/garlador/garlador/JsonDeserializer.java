package co.garlador.garlador;

import java.lang.reflect.Type;

/**
 * Converts {@link Value Value} into an instance of type {@code T}.
 *
 * @param <T> type for which the deserializer is being registered.
 * @see DeserializationContext
 */
public interface JsonDeserializer<T> {

    /**
     * @param json The Json data being deserialized
     * @param typeOfT The type of the Object to deserialize to
     * @return a deserialized object of the specified type typeOfT which is a subclass of {@code T}
     */
    T deserialize(Value json, Type typeOfT, DeserializationContext context);
}
