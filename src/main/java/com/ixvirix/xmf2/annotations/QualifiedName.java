/*
 * Annotates a class or field with its XML name, kept at run time for reflection. Only the local
 * part must be given; namespace and prefix default to empty.
 */
package com.ixvirix.xmf2.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The XML name of a class or field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.FIELD })
public @interface QualifiedName {

	String namespaceURI() default "";

	String localPart();

	String prefix() default "";

}
