/*
 * Stands in for the device vendor's framework (a host): an InputConnection over the input context
 * of a binding, committing text into that context.
 */
package com.android.internal.view;

import android.os.RemoteException;

/**
 * An InputConnection that commits text into an IInputContext.
 */
public class InputConnectionWrapper extends android.view.inputmethod.InputConnectionWrapper
{
	private final IInputContext mContext;

	/** Wraps context. */
	public InputConnectionWrapper(IInputContext context)
	{
		super(null, true);
		mContext = context;
	}

	/** Commits text into the context; false when the context is gone. */
	@Override
	public boolean commitText(CharSequence text, int newCursorPosition)
	{
		try
		{
			mContext.commitText(text, newCursorPosition);
			return true;
		}
		catch (RemoteException e)
		{
			return false;
		}
	}
}
