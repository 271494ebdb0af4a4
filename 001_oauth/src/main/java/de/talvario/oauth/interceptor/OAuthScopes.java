package de.talvario.oauth.interceptor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * With this annotation you can define scopes needed to access the secured resource or rest service
 * @see {@link OAuthInterceptor}
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
@Inherited
public @interface OAuthScopes {
    // The default is one empty string, not an empty array. Runtime retention lets the annotation
    // be read by reflection.
    String[] scopes() default {""};
}
