/*
 * Base token type. isInput and isOperator return false and the as-casts return null unless a
 * subclass overrides them, so callers can test a token's kind and narrow it without instanceof.
 * Every subclass must supply toDebugString.
 */
package com.branedor.android.timecalc;

public abstract class Token {
	
	public boolean isInput() { 
		return false;
	}

	public boolean isOperator() { 
		return false;
	}

	public TokenInput asInput() {
		return null;
	}
	
	public  TokenOperator asOperator() { 
		return null;
	}

	public abstract String toDebugString();
}
