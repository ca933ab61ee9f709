package co.garlador.garlador;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Controls whether a field is serialized or deserialized.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Expose {
  /**
   * Controls whether the annotated field is serialized. Set to true by default.
   */
  public boolean serialize() default true;

  /**
   * Controls whether the annotated field is deserialized. Set to true by default.
   */
  public boolean deserialize() default true;
}
