/*
 * A zero-valued number that reports itself as hidden and renders as empty text.
 */
package com.branedor.android.timecalc;

public class TokenInputNumberHidden extends TokenInputNumber {
    public TokenInputNumberHidden() {
        super(0.0);
    }

    @Override
    public boolean isHidden() {
        return true;
    }

    @Override
    public String toString() {
        return "";
    }

}
