package com.ea.eadp.notifications;

public final class R
{
	/*
	 ******************************
	 * CONSTRUCTORS
	 ******************************
	 */

	private R()
	{
	}
}
