/*
 * Method annotation kept at runtime so reflection can read its settings: structure template
 * namespace and path, batch name, timeout ticks and setup ticks, each with a default.
 */
package dev.elrerel.immersivetreechop.gametest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Small dependency-free marker for game test methods. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
	String templateNamespace() default "minecraft";
	String template() default "igloo/top";
	String batch() default "default";
	int timeoutTicks() default 100;
	int setupTicks() default 0;
}
