// Stand-in for DataFixerUpper: a data format codecs read and write (DynamicOps); a marker here.
package com.mojang.serialization;

/**
 * Declares no methods, unlike DataFixerUpper's DynamicOps.
 */
public interface DynamicOps<T> {
}
