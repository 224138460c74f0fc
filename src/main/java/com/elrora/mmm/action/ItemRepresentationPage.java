/*
 * Turns an item of type E into a representation of type T.
 */
package com.elrora.mmm.action;

import android.content.Context;

public interface ItemRepresentationPage<E, T> {
  public T createRepresentation(Context context, E item);
}
