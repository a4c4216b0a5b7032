package com.melrelia.android.wrapper;

import com.melrelia.android.models.LogModel;

import java.util.ArrayList;
import java.util.List;

public class CallLogWrapper {
	private static CallLogWrapper instance = null;
	private String TAG = "TAG";
	private List<LogModel> logList;

	/**
	 * Constructor for class
	 */
	public CallLogWrapper() {
		logList = new ArrayList<LogModel>();
	}

	/**
	 * Returns wrapper instance
	 * 
	 * @return Wrapper class instance
	 */
	public static CallLogWrapper getInstance() {
		// Creates one shared instance on the first call; later calls return that same instance.
		if (instance == null) {
			instance = new CallLogWrapper();
		}
		return instance;
	}

	/**
	 * Returns count of call logs stored
	 * 
	 * @return Count of call logs
	 */
	public int getCount() {
		return logList.size();
	}

	/**
	 * Clears list
	 */
	public void clearList() {
		logList.clear();
	}

	/**
	 * Returns call log item at position in log list
	 */
	public LogModel getItemAt(int position) {
		// Position must be from 0 to getCount() minus one, otherwise List.get throws.
		return logList.get(position);
	}

	/**
	 * Clears list and then adds item
	 */
	public void clearAndAddPacketToPojo(LogModel outgoing) {
		// Afterwards the list holds only the given item.
		logList.clear();
		addPacketToPojo(outgoing);
	}

	/**
	 * Adds object model to list
	 */
	public void addPacketToPojo(LogModel outgoing) {
		logList.add(outgoing);
	}

}
