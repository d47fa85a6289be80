/*
 * Holds an expected user name and password, checks a login attempt against them, and keeps the
 * outcome in a flag. isValid reports that flag until another check runs or reset clears it. A null
 * user name means only the password is compared.
 */
package com.torberel.core.ui.common;

public class Credentials
{
	private String username = null;
	private String password = null;
	private boolean valid = false;

	/**
	 * If only a password is provided, the username will be ignored and not
	 * considered during authentication
	 */
	public Credentials(String aPassword)
	{
		this(null, aPassword);
	}

	public Credentials(String aUserName, String aPassword)
	{
		this.username = aUserName;
		this.password = aPassword;
	}

	/**
	 * Passes a null user name. That matches only when no user name is stored; otherwise equals
	 * fails and the check is false.
	 */
	public boolean checkPassword(String aPassword)
	{
		return checkCredentials(null, aPassword);
	}

	/**
	 * The user name is compared only when one is stored. The result is kept in valid as well as
	 * returned, so a later isValid call reports this attempt. For example, stored ("ann", "x")
	 * with input ("ann", "y") gives false.
	 */
	public boolean checkCredentials(String aUserName, String aPassword)
	{
		boolean ct = true;

		if (this.username != null)
			ct = this.username.equals(aUserName);

		this.valid = ct && this.password.equals(aPassword);

		return valid;
	}

	/**
	 * Clears the flag so a caller sees no valid login, even if an earlier check passed.
	 */
	public void reset()
	{
		this.valid = false;
	}

	public boolean isValid()
	{
		return this.valid;
	}

	public boolean hasUserName()
	{
		if (this.username != null)
			return true;
		else
			return false;
	}

	public boolean hasPassword()
	{
		if (this.password != null)
			return true;
		else
			return false;
	}

}
