/*
 * Holds an expression being typed as an ordered list of tokens alternating input and operator,
 * where an input may itself be a nested block linked back to its parent. The add methods keep that
 * alternation by replacing a repeated input or operator, and a result operator evaluates the
 * block, appends the value and closes it. evaluate wraps multiplications and divisions in
 * temporary sub-blocks, folds the list left to right and caches the value until an add or a pop
 * clears it up the parent chain. LastTokenPopper undoes typing by removing the last token, moving
 * into or out of sub-blocks.
 */
package com.branedor.android.timecalc;

import java.util.Vector;

public class TokenInputBlock extends TokenInput 
{
	private Vector<Token> mTokens = new Vector<Token>();
	/**
	 * Cached value from evaluate; null means it must be recomputed.
	 */
	private TokenInputBasic mLastEvaluation = null;
	private TokenInputBlock mParent = null;
	/**
	 * Set by close and by a result operator; LastTokenPopper reopens it.
	 */
	private boolean mBlockCLosed = false;
	/**
	 * Position of the first result operator in mTokens, or -1 when there is none.
	 */
	private int mEqualIndex = -1;
	
	
	public TokenInputBlock()
	{
		super();
		mParent = null;
		mBlockCLosed = false;
	}
	
	/**
	 * Appends the new block to the parent as its next input, so it replaces the parent's last
	 * token when that is an input.
	 */
	public TokenInputBlock(TokenInputBlock i_Parent)
	{
		mParent = i_Parent;
		mBlockCLosed = false;
		if(mParent!=null) mParent.add(this);
	}

	/**
	 * Parses the string through TokenInputConverter and takes over the parsed block's state; the
	 * token list is shared with that block, not copied.
	 */
	public TokenInputBlock(String i_strData, USTimeMode i_eTimeMode)
	{
		TokenInputBlock tempBlock = TokenInputConverter.StringToBlock(i_strData, i_eTimeMode);
		mTokens = tempBlock.mTokens;
		mEqualIndex = tempBlock.mEqualIndex;
		mLastEvaluation = tempBlock.mLastEvaluation ;
		mParent = tempBlock.mParent;
		mBlockCLosed = tempBlock.mBlockCLosed ;
	}

	public boolean isEmpty()
	{
		return mTokens.size()==0;
	}
	
	public int size()
	{
		return mTokens.size();
	}
	
	public Token getToken(int i_iPos)
	{
		// Out-of-range positions give null instead of throwing.
		if(i_iPos < 0 || i_iPos >= mTokens.size()) return null;
		else return mTokens.elementAt(i_iPos);
	}
	
	/**
	 * Clears the cached evaluation, here and in the enclosing blocks. An input that follows an
	 * input replaces it, which keeps the alternation.
	 */
	public void add(TokenInput i_objOp)
	{
		if( i_objOp==null ) return;
		
		clearEvaluation();
		
		if( getLastToken()!=null && getLastToken().isInput() ) // a second input replaces the previous one
		{
			mTokens.setElementAt(i_objOp, mTokens.size() - 1) ;
		}
		else
		{
			mTokens.add(i_objOp);
		}
	}
	
	public TokenInputBlock getTopBlock()
	{
		TokenInputBlock theLastBlock = this;
		while(theLastBlock.mParent!=null )
		{
			theLastBlock = theLastBlock.mParent ;
		}

		return theLastBlock;
	}

	public boolean isTopBlock()
	{
		return mParent==null;
	}
	
	public TokenInputBlock getParent()
	{
		return mParent;
	}

	/**
	 * True when typing goes into this block: it is open and its last token is not an open
	 * sub-block, which would take the edit instead.
	 */
	public boolean isEditedBlock()
	{
		if( isClosed() ) return false;
		
		if( !isEmpty() )
		{
			Token lastToken =   mTokens.elementAt( mTokens.size() - 1) ;
			if( lastToken!=null && lastToken.isInput() ) if( lastToken.asInput().isBlock() )
			{
				if ( !lastToken.asInput().asBlock().isClosed() ) return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Returns this only while it is the closed last token of an open, non-empty parent, i.e. the
	 * sub-block finished most recently; null otherwise.
	 */
	public TokenInputBlock getLastClosedBlock()
	{
		if( !isClosed() ) return null ;
		if( mParent==null ) return null;
		if( mParent.isClosed() ) return null;
		if( mParent.isEmpty() ) return null;
		if( mParent.mTokens.elementAt(mParent.mTokens.size()-1) != this ) return null;
		
		return this;
	}
	
	public boolean isLastEditedSubBlock()
	{
		return this == getLastClosedBlock();
	}

	public boolean containsEqualOperator()
	{
		return mEqualIndex >= 0;
	}

	/**
	 * Puts the tokens up to and including the first result operator into left and the rest into
	 * right, returning that operator, or null with everything in left. Tokens are shared and
	 * appended directly, bypassing add's rules, cache clearing and mEqualIndex.
	 */
	public TokenOperator splitAtResultOperator(TokenInputBlock left, TokenInputBlock right)
	{
		TokenOperator foundResultOperator = null;
		for( int i = 0; i < mTokens.size(); i++ )
		{
			Token currentToken = mTokens.elementAt(i);
			if( foundResultOperator == null )
			{
				if( currentToken.isOperator() && currentToken.asOperator().isResultOperator() )
				{
					foundResultOperator = currentToken.asOperator();
				}
				left.mTokens.add( currentToken );
			}
			else
			{
				right.mTokens.add( currentToken );
			}
		}
		return foundResultOperator;
	}
	
	public int getFirstEqualOperatorIndex()
	{
		return mEqualIndex;
	}

	
	public void add(TokenOperator i_objOp)
	{
		if( i_objOp==null ) return;
		
		clearEvaluation();
		
		if( !isEmpty() ) // to ignore operator at the begining of empty block
		{
			// A result operator first drops a trailing operator and closes any open sub-block, so
			// the expression is complete.
			if( i_objOp.isResultOperator() )
			{
				if( getLastToken().isOperator())
				{
					// to ignore 2nd operator error
					mTokens.removeElementAt( mTokens.size() - 1 );
				}
				closeSubBlocks();
			}
			
			if( getLastToken().isOperator() )
			{
				mTokens.setElementAt( i_objOp, mTokens.size() - 1 ); // a second operator replaces the previous one
			}
			else
			{
				mTokens.add( i_objOp );
			}
			
			// Only the first result operator's position is kept.
			if( i_objOp.isResultOperator() && mEqualIndex == -1 )
			{
				mEqualIndex = mTokens.size() - 1;
			}
			
			if( i_objOp.isResultOperator() )
			{
				// The value is appended as an input, so [2,+,3] followed by '=' ends closed as
				// [2,+,3,=,value]; close keeps the value since it is not an operator.
				TokenInputBasic lastEvaluationResult = evaluate();
				mTokens.add( lastEvaluationResult );
				close();
			}
		}
	}
	
	/**
	 * closes this block and any sub blocks currently editing
	 * can remove last operator if needed
	 * @return parent block 
	 */
	public TokenInputBlock close()
	{
		// Closing the last sub-block calls its own close, so every open nested level closes in
		// turn.
		closeSubBlocks();
		mBlockCLosed = true;

		// A dangling operator is dropped, so [2,+] closes as [2].
		if( getLastToken()!=null ) if( getLastToken().isOperator() )
		{
			mTokens.removeElementAt( mTokens.size() - 1 );
		}

		return mParent;
	}
	
	private void closeSubBlocks()
	{
		Token lastToken = getLastToken();
		if( lastToken!=null && lastToken.isInput() )
		{
			TokenInput inputToken = lastToken.asInput() ;
			if( inputToken.isBlock() )
			{
				inputToken.asBlock().close();
			}
		}		
	}

	public boolean isClosed()
	{
		return mBlockCLosed;
	}
	
	public boolean canAddInput()
	{
		// Input is allowed only in an open block that is empty or ends with an operator waiting
		// for its operand.
		return !isClosed() && ( isEmpty() || getLastToken().isOperator() );
	}

	public Token getLastToken()
	{
		if(isEmpty()) return null;
		return mTokens.elementAt(mTokens.size()-1);
	}

	public TokenOperator getLastOperator()
	{
		// Scans from the end; null when the block holds no operator.
		for(int i=mTokens.size()-1;i>=0;--i)
		{
			Token currentToken = mTokens.elementAt(i);
			if(currentToken!=null && currentToken.isOperator() ) return currentToken.asOperator();
		}
		return null;
	}

	public TokenInput getLastInput()
	{
		// Scans from the end; null when the block holds no input.
		for(int i=mTokens.size()-1;i>=0;--i)
		{
			Token currentToken = mTokens.elementAt(i);
			if(currentToken!=null && currentToken.isInput() ) return currentToken.asInput();
		}
		return null;
	}

	@Override
	public TokenInputBasic evaluate() 
	{
		// Cached until a token is added or removed here or in a nested block.
		if(mLastEvaluation == null)
		{
			// Zero is the value of an empty block.
			mLastEvaluation = new TokenInputNumber(0.0);

			if( !isEmpty())
			{
				// [2,+,3,*,4] is regrouped as [2,+,(3*4)], and the fold gives processOp(2, value
				// of (3*4)).
				TokenInputBlock theBlockWithSubBlocks = createSubBlocksForOperatorPriority(this);
				TokenInput currentInput = theBlockWithSubBlocks.mTokens.elementAt(0).asInput(); 
				if( currentInput!=null )
				{
					mLastEvaluation = currentInput.evaluate();
					
					int i=1;
					// Steps over operator-input pairs; a null cast stops the fold and keeps the
					// value reached so far.
					for(;i+1 < theBlockWithSubBlocks.mTokens.size();i+=2)
					{
						TokenOperator operator = theBlockWithSubBlocks.mTokens.elementAt(i).asOperator();
						TokenInputBasic lastEval = mLastEvaluation;
						TokenInput nextInput = theBlockWithSubBlocks.mTokens.elementAt(i+1).asInput();
						if(operator==null || nextInput==null) break;
						
						mLastEvaluation = operator.processOp(lastEval, nextInput.evaluate()) ;
					}

					// an operator without a right operand is applied alone
					if( i < theBlockWithSubBlocks.mTokens.size() )
					{
						TokenOperator operator = theBlockWithSubBlocks.mTokens.elementAt(i).asOperator();
						if(operator!=null && mLastEvaluation!=null)
						{
							// The right operand is null here, as for the '=' in [2,=].
							mLastEvaluation = operator.processOp(mLastEvaluation,null) ;
						}
					}
				}
			}
		}
		
		// Covers a null from processOp or a nested evaluate, so this method never returns null.
		if(mLastEvaluation == null) mLastEvaluation = new TokenInputNumber(0.0);
		return mLastEvaluation;
	}
	
	/**
	 * A block's value depends on its nested blocks, so the enclosing blocks forget theirs too.
	 */
	private void clearEvaluation()
	{
		for( TokenInputBlock block = this; block != null; block = block.mParent ) block.mLastEvaluation = null;
	}

	/**
	 * Returns the block itself when it has at most three tokens; otherwise a new parentless block
	 * sharing the same token objects, with each run of * and / wrapped left to right in closed
	 * sub-blocks, so 2*3*4 becomes ((2*3)*4).
	 */
	private TokenInputBlock createSubBlocksForOperatorPriority(TokenInputBlock i_BlockData)
	{
		TokenInputBlock theBlockWithSubBlocks = i_BlockData;
		if( i_BlockData.mTokens.size() > 3 ) // up to 3 tokens hold a single operation
		{
			theBlockWithSubBlocks = new TokenInputBlock();
			TokenInput firstTokenOfBlock = i_BlockData.mTokens.elementAt(0).asInput();
			TokenInput currentTokenInput = firstTokenOfBlock;
			// Only operator-input pairs are copied, so a trailing operator without an operand is
			// not in the regrouped list.
			for(int i=1;i+1 < i_BlockData.mTokens.size();i+=2)
			{
				TokenOperator operator = i_BlockData.mTokens.elementAt(i).asOperator();
				TokenInput nextInput = i_BlockData.mTokens.elementAt(i+1).asInput();
				// Compared by identity with the shared operator constants.
				if( operator == TokenOperator.OP_MULTIPLICATION || operator == TokenOperator.OP_DIVISION )
				{
					TokenInputBlock multdivOperationSubBlock = new TokenInputBlock();
					multdivOperationSubBlock.add(currentTokenInput);
					multdivOperationSubBlock.add(operator);
					multdivOperationSubBlock.add(nextInput);
					multdivOperationSubBlock.close();
					currentTokenInput = multdivOperationSubBlock;
				}
				else
				{
					// A lower-priority operator ends the current run: the pending operand and this
					// operator go to the result list.
					theBlockWithSubBlocks.mTokens.add(currentTokenInput);
					theBlockWithSubBlocks.mTokens.add(operator);
					currentTokenInput = nextInput;
				}
			}
			// The last pending operand, plain or a grouped run.
			theBlockWithSubBlocks.mTokens.add(currentTokenInput);
		}
		
		return theBlockWithSubBlocks;
	}

	@Override
	public String toString()
	{
		// Only nested blocks show parentheses, and the closing one appears only once the block is
		// closed, so an open nested block reads like an unclosed group while typing.
		String stringResult = "" + ( mParent==null ? "" : "(" );
		for(int i=0;i<mTokens.size();++i)
		{
			Token rawToken = mTokens.elementAt(i);
			if( rawToken.isOperator() )
			{
				stringResult += rawToken.asOperator().toString();
			}
			else if( rawToken.isInput() )
			{
				stringResult += rawToken.asInput().toString();
			}
		}
		
		if( mParent!=null && mBlockCLosed ) stringResult += ")";
		return stringResult ;
	}

	@Override
	public String toDebugString()
	{
		// Same walk as toString, but wrapped in brackets and using toDebugString for inputs, so
		// every nesting level is visible.
		String stringResult = "";
		stringResult+="[";
		stringResult+=  mParent==null ? "" : "(";
		for(int i=0;i<mTokens.size();++i)
		{
			Token rawToken = mTokens.elementAt(i);
			if( rawToken.isOperator() )
			{
				stringResult += rawToken.asOperator().toString();
			}
			else if( rawToken.isInput() )
			{
				stringResult += rawToken.asInput().toDebugString();
			}
		}
		
		if( mParent!=null && mBlockCLosed ) stringResult += ")";
		stringResult+="]";
		return stringResult ;
	}
	
	/**
	 * A block reports its kind through its evaluated value.
	 */
	public boolean isNumber()
	{
		return evaluate().isNumber() ;
	}

	public boolean isTime()
	{
		return evaluate().isTime() ;
	}
	public boolean isValid()
	{
		return evaluate().isValid() ;
	}


	/**
	 * Converts to the evaluated value, not to the block itself.
	 */
	public TokenInputNumber asNumber()
	{
		return evaluate().asNumber() ;
	}

	public TokenInputTime asTime()
	{
		return evaluate().asTime() ;
	}
	
	public TokenInputBlock asBlock()
	{
		return this ;
	}
	
	public boolean isBlock()
	{
		return true ;
	}

	// removes the last token, walking into open sub blocks
	class LastTokenPopper
	{
		public TokenInputBlock currentBlock =null ;
		public Token editedToken = null;

		public LastTokenPopper(TokenInputBlock lastTokenContainer)
		{
			super() ;
			this.currentBlock = lastTokenContainer ;
			this.editedToken = null ;
		}
		
		/**
		 * Also clears cached values up the parent chain and forgets the equal index once the
		 * result operator goes: with '=' at index 1, the size drops to 1 and mEqualIndex returns
		 * to -1.
		 */
		private void removeLastToken(TokenInputBlock currentBlock)
		{
			currentBlock.mTokens.removeElementAt( currentBlock.mTokens.size() - 1 );
			currentBlock.clearEvaluation();
			if( currentBlock.mTokens.size() <= currentBlock.mEqualIndex ) currentBlock.mEqualIndex = -1;
		}
		
		public boolean pop()
		{
			if( currentBlock == null ) return false;
			
			editedToken = null;
			
			// The block is reopened before any removal; its former state only decides whether a
			// closed last sub-block is entered.
			boolean blockStateToRestore = currentBlock.isClosed() ;

			currentBlock.mBlockCLosed = false ;
			
			if( currentBlock.isEmpty() )
			{
				// Nothing is left to remove at the top or in an empty parent, so false is
				// returned.
				if( currentBlock.mParent == null || currentBlock.mParent.isEmpty() ) return false;
					
				currentBlock = currentBlock.mParent;
				return pop();
			}
			
			Token currentToken =  currentBlock.getLastToken();
			
			// When the last token is a sub-block, the pop moves into it; an open, non-empty
			// sub-block or a closed one inside a closed block is only entered, removing nothing.
			if( currentToken!=null && currentToken.isInput() && currentToken.asInput().isBlock() )
			{
				currentBlock = currentToken.asInput().asBlock() ;

				// An empty, open sub-block is removed from its parent as one step.
				if( currentBlock.isEmpty()  && !currentBlock.isClosed() )
				{
					currentBlock = currentBlock.mParent ;
					removeLastToken(currentBlock);
				}
				else if( currentBlock.isClosed() && !blockStateToRestore )
				{
					return pop();
				}
			}
			else
			{
				editedToken = currentToken;
				
				removeLastToken(currentBlock);
				
				Token remainingLastToken =  currentBlock.getLastToken();
				// Removing an operator also removes a plain input before it, so [2,+] empties in
				// one call, while an input that is a block stays.
				if( editedToken.isOperator() && remainingLastToken.isInput() && !remainingLastToken.asInput().isBlock() )
				{
					return pop();
				}
			}
			
			return true;
		}

	}


}
