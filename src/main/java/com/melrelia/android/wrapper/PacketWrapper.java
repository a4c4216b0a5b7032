package com.melrelia.android.wrapper;

import com.melrelia.android.models.Packet;

import java.util.ArrayList;
import java.util.List;

public class PacketWrapper {
	private static PacketWrapper instance = null;
	/**
	 * A second shared instance, separate from getInstance(), so clearing one list leaves the other
	 * intact.
	 */
	private static PacketWrapper logInstance = null;
	private String TAG = "TAG";
	private List<Packet> packetList;

	/**
	 * Constructor for class
	 */
	public PacketWrapper() {
		packetList = new ArrayList<Packet>();
	}

	/**
	 * Returns wrapper instance
	 * 
	 * @return Wrapper class instance
	 */
	public static PacketWrapper getInstance() {
		if (instance == null) {
			instance = new PacketWrapper();
		}
		return instance;
	}

	/**
	 * Returns the separate log wrapper instance
	 * 
	 * @return Wrapper class instance
	 */
	public static PacketWrapper getLogInstance() {
		if (logInstance == null) {
			logInstance = new PacketWrapper();
		}
		return logInstance;
	}

	/**
	 * Returns count of messages stored
	 * 
	 * @return Count of messages exchanged
	 */
	public int getCount() {
		return packetList.size();
	}

	/**
	 * Clears list
	 */
	public void clearList() {
		packetList.clear();
	}

	/**
	 * Returns chat item for user id passed as param
	 */
	public Packet getItemWithId(String userid) {
		try {
			for (int i = 0; i < packetList.size(); i++) {
				// Returns the first packet whose other-user id matches, so later duplicates are
				// never reached. Any exception, such as a null id on a stored packet, is printed
				// and null is returned.
				if (packetList.get(i).getOtherUserId().equals(userid)) {
					return packetList.get(i);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}



	/**
	 * Returns message item at position in message list
	 */
	public Packet getItemAt(int position) {
		// Position must be in range, otherwise List.get throws.
		return packetList.get(position);
	}

	/**
	 * Clears list and then adds item
	 */
	public void clearAndAddPacketToPojo(Packet outgoing) {
		packetList.clear();
		addPacketToPojo(outgoing);
	}

	/**
	 * Adds object model to list
	 */
	public void addPacketToPojo(Packet outgoing) {
		packetList.add(outgoing);
	}

}
