package com.ea.eadp.foundation;

/**
 * An error handed back to the caller, with a description of what failed.
 */
public class Error
{
	private final String m_message;

	/**
	 * The message is kept as given, null included.
	 */
	public Error(final String message)
	{
		m_message = message;
	}

	public String getMessage()
	{
		return m_message;
	}
}
