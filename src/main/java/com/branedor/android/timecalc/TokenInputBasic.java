/*
 * Base for values that are already final, so evaluating one returns the token itself.
 */
package com.branedor.android.timecalc;

public abstract class TokenInputBasic extends TokenInput
{
	@Override
	public TokenInputBasic evaluate()
	{
		return this ;
	}
}
