package edu.zalnefen.cnse.cogi.android.mobile.data.migrations;

/**
 * A base class for items that need to be run on the text information in the app.
 *
 */
public abstract class Migrator implements Runnable{

	/**
	 * Null when no listener is set. Progress calls are then skipped.
	 */
	protected ProgressListener listener;
	
	public void setListener(ProgressListener listener){
		this.listener = listener;
	}
	
	protected void notifyProgress(int numDone, int totalNum){
		if (listener != null){
			listener.onProgress(numDone, totalNum);
		}
	}
	
	public interface ProgressListener{
		public void onProgress(int numDone, int totalNum);
	}
	
}
