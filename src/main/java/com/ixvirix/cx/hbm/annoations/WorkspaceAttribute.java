package com.ixvirix.cx.hbm.annoations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 
 * @descritpion WorkspaceAttribute marker
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface WorkspaceAttribute {

}
