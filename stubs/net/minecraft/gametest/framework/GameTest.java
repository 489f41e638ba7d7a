// Stand-in for Minecraft 1.21.1: marks a game test method (GameTest).
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    String template() default "";
    int timeoutTicks() default 100;
    String batch() default "defaultBatch";
}
