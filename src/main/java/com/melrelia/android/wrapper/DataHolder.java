package com.melrelia.android.wrapper;

/**
 * In-memory values handed from one screen to the next; lost when the process dies. Getters return
 * "" for a value never set.
 */
public class DataHolder {
	private static DataHolder instance = null;
	private String userId = "";
	private String userLocalId = "";
	private String picPath = "";
	private String name = "";
	private String destinationNumber = "";

	public static DataHolder getInstance() {
		if (instance == null) {
			instance = new DataHolder();
		}
		return instance;
	}

	/**
	 * The selected contact: the local users id from the home list, or the web id when the call log
	 * opens the contact's profile.
	 */
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * The local users id of the profile being viewed.
	 */
	public String getUserLocalId() {
		return userLocalId;
	}

	public void setUserLocalId(String userLocalId) {
		this.userLocalId = userLocalId;
	}

	/**
	 * The big picture to preview: "" for none, a leading "/" for a file, otherwise a URL.
	 */
	public String getPicPath() {
		return picPath;
	}

	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}

	/**
	 * The user's own display name.
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The last dialled number, for CallCheckService restarted without an intent.
	 */
	public String getDestinationNumber() {
		return destinationNumber;
	}

	public void setDestinationNumber(String destinationNumber) {
		this.destinationNumber = destinationNumber;
	}

}
