package co.garlador.garlador;

/**
 * Context handed to a {@link JsonDeserializer} during deserialization.
 */
public interface DeserializationContext {

}
