package com.melrelia.android.wrapper;

import com.melrelia.android.models.UserModel;

import java.util.ArrayList;
import java.util.List;

public class UserWrapper {
	private static UserWrapper instance = null;
	private String TAG = "TAG";
	private List<UserModel> userList;

	/**
	 * Constructor for class
	 */
	public UserWrapper() {
		userList = new ArrayList<UserModel>();
	}

	/**
	 * Returns wrapper instance
	 * 
	 * @return Wrapper class instance
	 */
	public static UserWrapper getInstance() {
		// Creates one shared instance on the first call; later calls return that same instance.
		if (instance == null) {
			instance = new UserWrapper();
		}
		return instance;
	}

	/**
	 * Returns count of users stored
	 * 
	 * @return Count of users
	 */
	public int getCount() {
		return userList.size();
	}

	/**
	 * Clears list
	 */
	public void clearList() {
		userList.clear();
	}

	/**
	 * Returns user item at position in user list
	 */
	public UserModel getItemAt(int position) {
		// Position must be from 0 to getCount() minus one, otherwise List.get throws.
		return userList.get(position);
	}

	/**
	 * Clears list and then adds item
	 */
	public void clearAndAddPacketToPojo(UserModel outgoing) {
		// Afterwards the list holds only the given user.
		userList.clear();
		addPacketToPojo(outgoing);
	}

	/**
	 * Adds object model to list
	 */
	public void addPacketToPojo(UserModel outgoing) {
		userList.add(outgoing);
	}

}
