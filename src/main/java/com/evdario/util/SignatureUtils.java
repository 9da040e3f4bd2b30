/*
 * Hashes a license's id, u3, u4, u1 and u2, in that order, followed by StringUtils.signSecret, and
 * returns null if hashing throws.
 */
package com.evdario.util;

import com.evdario.bean.P1;

public class SignatureUtils
{
	public static String computeSignature(P1 license)
	{
		String signature = null;

		try
		{
			signature = StringUtils.hash(license.getId() + license.getU3() + license.getU4() + license.getU1() + license.getU2() + StringUtils.signSecret);
		}
		catch (Exception e)
		{
		}

		return signature;
	}
}
