package lib.fabric.sdk.core.services.tasks;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The kits a kit needs started before it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Requires {
    /**
     * Kept at run time so it can be read by reflection.
     */
    Class[] value();
}
