package com.ea.eadp.foundation;

/**
 * An error of the foundation layer, with its code.
 */
public class FoundationError extends Error
{
	/**
	 * SYSTEM_UNEXPECTED is the only code.
	 */
	public enum Code
	{
		SYSTEM_UNEXPECTED
	}

	private final Code m_code;

	public FoundationError(final Code code, final String message)
	{
		super(message);
		m_code = code;
	}

	public Code getCode()
	{
		return m_code;
	}
}
