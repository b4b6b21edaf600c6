// Stand-in for Forge (host, not rebuilt): net.minecraftforge.registries.ObjectHolder, marks a static field that the loader fills with the
// registered object of that name once registration is done.
package net.minecraftforge.registries;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface ObjectHolder {
	String value();
}
