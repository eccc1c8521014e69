/*
 * Stand-in for AndBase's ORM annotation com.ab.db.orm.annotation.Id (the AndBase library is not served).
 */
package com.ab.db.orm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the @Column field that is the table's primary key. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Id {
}
