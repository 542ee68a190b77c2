/*
 * Generic stack contract; the type parameter named Activity accepts any element type.
 */
package com.ralsarex.mobile72.js.activity.manager;

public abstract interface LinkedStack<Activity>
{
  public abstract boolean isEmpty();

  public abstract void clear();

  public abstract int length();

  public abstract boolean push(Activity paramActivity);

  public abstract Activity pop();
}
