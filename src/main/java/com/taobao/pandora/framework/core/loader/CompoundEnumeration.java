/*
 * Chains an array of enumerations into one. hasMoreElements moves the index past exhausted or null
 * entries and stops at the first entry that still has elements, and nextElement then reads from
 * that entry. The index only moves forward.
 */
package com.taobao.pandora.framework.core.loader;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Walks several enumerations in order; a null slot is skipped.
 */
public class CompoundEnumeration<E> implements Enumeration<E> {

  private final Enumeration<E>[] enums;
  private int                    index;

  public CompoundEnumeration(Enumeration<E>[] enums) {
    this.enums = enums;
  }

  @Override
  public boolean hasMoreElements() {
    while (index < enums.length) {
      if (enums[index] != null && enums[index].hasMoreElements()) {
        return true;
      }
      // An enumeration that has been skipped is never visited again, even if it gains elements
      // later.
      index++;
    }
    return false;
  }

  @Override
  public E nextElement() {
    if (!hasMoreElements()) {
      throw new NoSuchElementException();
    }
    return enums[index].nextElement();
  }
}
