/*
 * Callbacks for a download: onSuccess or onError may fire, then onComplete.
 */
package fr.velrolin.tanlib.models;

public interface SLCallback {
	
	public void onSuccess();
	
	public void onError();
	
	public void onComplete();
	
}
