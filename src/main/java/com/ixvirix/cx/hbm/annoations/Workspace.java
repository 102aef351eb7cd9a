package com.ixvirix.cx.hbm.annoations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 
 * @descritpion Workspace marker
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Workspace {

}
