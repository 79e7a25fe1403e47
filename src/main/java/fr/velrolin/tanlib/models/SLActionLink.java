package fr.velrolin.tanlib.models;

import java.io.Serializable;

/**
 * A simple class to manage an action link
 */
public class SLActionLink implements Cloneable, Serializable {

	private String mURL;
	private String mTitle;
	private boolean mBlank;
	private boolean mAuthenticated;
	/**
	 * New links start with both reset flags true; only the setters turn them off. Blank,
	 * authenticated and title stay false, false and null until set.
	 */
	private boolean mFromRoot = true;
	private boolean mFromRootAnimated = true;

	public SLActionLink() {

	}
	
	public SLActionLink(String url, boolean blank, boolean authenticated) {
		// Calling this() keeps the field defaults, so fromRoot and fromRootAnimated stay true and
		// the title stays null.
		this();
		mURL = url;
		mBlank = blank;
		mAuthenticated = authenticated;
	}

	/**
	 * Getter for URL
	 * @return A URL
	 */
	public String getURL() {
		return mURL;
	}

	/**
	 * Setter for URL
	 * @param url A URL
	 */
	public void setURL(String url) {
		mURL = url;
	}

	/**
	 * Getter for title
	 * @return A title
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * Setter for title
	 * @param title A title
	 */
	public void setTitle(String title) {
		mTitle = title;
	}

	/**
	 * Getter that indicates whether external web browser has to be used
	 * @return Yes or no
	 */
	public boolean isBlank() {
		return mBlank;
	}

	/**
	 * Setter to indicate whether external web browser has to be used
	 * @param blank Yes or no
	 */
	public void setBlank(boolean blank) {
		mBlank = blank;
	}

	/**
	 * Getter that indicates whether authentication has to be performed
	 * @return Yes or no
	 */
	public boolean isAuthenticated() {
		return mAuthenticated;
	}

	/**
	 * Setter to indicate whether authentication has to be performed
	 * @param authenticated Yes or no
	 */
	public void setAuthenticated(boolean authenticated) {
		mAuthenticated = authenticated;
	}

	/**
	 * Getter that indicates wether the current stack must be reset in order to push the new screen
	 * @return Yes or no
	 */
	public boolean isFromRoot() {
		return mFromRoot;
	}

	/**
	 * Setter to indicate wether the current stack must be reset in order to push the new screen
	 * @param fromRoot Yes or no
	 */
	public void setFromRoot(boolean fromRoot) {
		mFromRoot = fromRoot;
	}

	/**
	 * Getter that indicates whether the animation must be performed when the current stack must be reset
	 * @return Yes or no
	 */
	public boolean isFromRootAnimated() {
		return mFromRootAnimated;
	}

	/**
	 * Setter to indicate whether the animation must be performed when the current stack must be reset
	 * @param fromRootAnimated Yes or no
	 */
	public void setFromRootAnimated(boolean fromRootAnimated) {
		mFromRootAnimated = fromRootAnimated;
	}

	@Override
	public SLActionLink clone() {
		// Builds a fresh instance and copies every field through its setter instead of using
		// super.clone(). The strings are shared references, and String is immutable.
		SLActionLink link = new SLActionLink();
		link.setURL(getURL());
		link.setTitle(getTitle());
		link.setBlank(isBlank());
		link.setAuthenticated(isAuthenticated());
		link.setFromRoot(isFromRoot());
		link.setFromRootAnimated(isFromRootAnimated());
		return link;
	}

	@Override
	public String toString() {
		// Booleans print as 1 or 0, and fromRootAnimated is left out. Example: "<url> blank:1
		// authenticated:0 fromRoot:1", then a newline and "title: null" when no title is set.
		return String.format("%s blank:%d authenticated:%d fromRoot:%d\ntitle: %s", mURL, mBlank ? 1:0, mAuthenticated ? 1:0, mFromRoot ? 1:0, mTitle);
	}

}
