/*
 * Runtime-retained annotation for a field or method, giving one required key name and optional
 * alternate names.
 */
package co.garlador.garlador;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface JsonKey {
  String name();

  String[] alternates() default {};
}
