package co.garlador.garlador;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that can be applied to a type or field. Specifies that the object
 * should be serialized and deserialized using the given adapter class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface Adapter {
  /**
   * Class to be used for serialization and deserialization.
   */
  Class<?> adapterClass();
}
