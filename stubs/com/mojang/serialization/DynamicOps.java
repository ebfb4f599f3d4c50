/* Stand-in for DataFixerUpper's DynamicOps (not the real library): names the data format a codec reads and writes. */
package com.mojang.serialization;

public interface DynamicOps<T> {}
