package com.branedor.android.timecalc;

import static com.branedor.android.timecalc.CalcTestSupport.setTimeFormat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How a block keeps its tokens, evaluates them and gives them back to backspace. */
@RunWith(RobolectricTestRunner.class)
public class TokenInputBlockTest {

	@Before
	public void start() {
		setTimeFormat(false, true);
	}

	/** Digits are numbers, the other characters operators: + _ * / and = for the result. */
	private static TokenInputBlock block(TokenInputBlock block, String tokens) {
		for (char c : tokens.toCharArray()) {
			// Any character that is not an operator is treated as a digit, c - '0'.
			int operator = "+_*/=".indexOf(c);
			if (operator < 0) {
				block.add(new TokenInputNumber(c - '0'));
			} else {
				block.add(new TokenOperator[] {TokenOperator.OP_ADDITION, TokenOperator.OP_SUBTRACTION,
						TokenOperator.OP_MULTIPLICATION, TokenOperator.OP_DIVISION, TokenOperator.OP_EQUAL}[operator]);
			}
		}
		return block;
	}

	private static double value(String tokens) {
		return block(new TokenInputBlock(), tokens).evaluate().asNumber().toDouble();
	}

	@Test
	public void multiplyAndDivideGoFirstThenLeftToRight() {
		assertEquals(14, value("2+3*4"), 0);
		// _ is subtraction: 2 - 3*4 = 2 - 12 = -10.
		assertEquals(-10, value("2_3*4"), 0);
		assertEquals(24, value("2*3*4"), 0);
		assertEquals(2, value("8/2/2"), 0);
		assertEquals(7, value("1*2+3+4/2"), 0);
		// An empty block evaluates to 0, while a trailing operator makes the value invalid.
		assertEquals(0, value(""), 0);
		assertFalse(block(new TokenInputBlock(), "2+").evaluate().isValid());
	}

	@Test
	public void inputsAndOperatorsAlternateAndAResultClosesTheOperation() {
		// A leading + is dropped and the 3 replaces the 2; a later operator replaces an earlier
		// one, and = appends the result.
		assertEquals("3", block(new TokenInputBlock(), "+23").toString());
		assertEquals("2*", block(new TokenInputBlock(), "2+*").toString());
		assertEquals("2=2", block(new TokenInputBlock(), "2+=").toString());

		TokenInputBlock top = block(new TokenInputBlock(), "2*");
		// Creating a block with top as parent attaches it as top's last input.
		TokenInputBlock sub = block(new TokenInputBlock(top), "3");
		assertEquals(6, top.evaluate().asNumber().toDouble(), 0);
		block(sub, "+");
		// A sub-block ending in + makes the whole top block invalid until its next operand
		// arrives.
		assertFalse(top.evaluate().isValid());
		block(sub, "1");
		assertEquals(8, top.evaluate().asNumber().toDouble(), 0);
		assertEquals("2*(3+1", top.toString());
		assertSame(sub, top.getLastInput());
		assertFalse(sub.isClosed());
		sub.close();
		// A closed sub-block stays marked last edited only until the top block gets its =.
		assertTrue(sub.isLastEditedSubBlock());
		block(top, "=");
		assertTrue(sub.isClosed());
		assertTrue(top.isClosed());
		assertEquals("2*(3+1)=8", top.toString());
		assertFalse(sub.isLastEditedSubBlock());
		// The top block holds 2, *, the sub-block and =, so = sits at index 3.
		assertEquals(3, top.getFirstEqualOperatorIndex());
		assertSame(top, sub.getTopBlock());
	}

	@Test
	public void popperTakesTokensBackAndForgetsAPoppedResult() {
		TokenInputBlock top = block(new TokenInputBlock(), "1+2=");
		TokenInputBlock.LastTokenPopper popper = top.new LastTokenPopper(top);
		// The first pop takes the result 3 and keeps the =; the second removes the = and gives the
		// 2 back.
		assertTrue(popper.pop());
		assertEquals("3", popper.editedToken.toString());
		assertTrue(top.containsEqualOperator());
		assertTrue(popper.pop());
		assertEquals("2", popper.editedToken.toString());
		assertFalse(top.containsEqualOperator());
		assertEquals("1+", top.toString());

		top = block(new TokenInputBlock(), "1+");
		// An empty sub-block is attached; popping removes it with no token left to edit.
		new TokenInputBlock(top);
		popper = top.new LastTokenPopper(top);
		assertTrue(popper.pop());
		assertNull(popper.editedToken);
		assertEquals("1+", top.toString());

		TokenInputBlock empty = new TokenInputBlock();
		// An empty block has nothing to pop.
		assertFalse(empty.new LastTokenPopper(empty).pop());
	}
}
