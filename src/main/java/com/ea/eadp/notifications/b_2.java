/*
 * Declares an empty abstract class with no fields or methods of its own.
 */
package com.ea.eadp.notifications;

public abstract class b_2
{
}
