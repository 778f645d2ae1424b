/*
 * Single check telling whether a given raw class is supported.
 */
package net.sf.ixririo.spring.config;

public interface TypeSupporter {
    boolean isSupport(Class clazz);
}
