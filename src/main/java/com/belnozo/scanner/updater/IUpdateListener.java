/*
 * Receives update progress as an index and a total, plus a completion code.
 */
package com.belnozo.scanner.updater;

public interface IUpdateListener {
	public void onUpdateCompletedStatus(int statusResId);
	public void onCurrentUpdateProgress(int idx, int total);
}
