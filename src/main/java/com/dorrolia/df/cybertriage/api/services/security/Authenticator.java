/*
 * Runtime name-binding annotation for types and methods. JAX-RS runs a provider that carries it
 * only on resource classes or methods that also carry it.
 */
package com.dorrolia.df.cybertriage.api.services.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@NameBinding
public @interface Authenticator {

}
