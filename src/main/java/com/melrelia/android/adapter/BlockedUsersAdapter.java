/*
 * Binds each UserModel in a UserWrapper to a list row showing its name, number and a round-cropped
 * picture loaded by Picasso. setData must be called before the list first asks for its count,
 * because getCount reads the wrapper with no null check. Rows are recycled through a ViewHolder
 * kept in each row's tag.
 */
package com.melrelia.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrelia.android.R;
import com.melrelia.android.models.UserModel;
import com.melrelia.android.utils.RoundedTransformation;
import com.melrelia.android.wrapper.UserWrapper;
import com.squareup.picasso.Picasso;

/**
 * Rows of the blocked users: name, number and picture. Long presses are handled by
 * BlockedContacts.
 */
public class BlockedUsersAdapter extends BaseAdapter {
	private String TAG = "TAG";
	Activity activity;
	Context context;
	UserWrapper userWrapper;
	private LayoutInflater mInflater;

	public BlockedUsersAdapter(Activity activity, Context context) {
		this.activity = activity;
		this.context = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * The users to show.
	 */
	public void setData(UserWrapper userWrapper) {
		// The list shows new data only after the caller asks the adapter to refresh, since nothing
		// here notifies it.
		this.userWrapper = userWrapper;
	}

	@Override
	public int getCount() {
		return userWrapper.getCount();
	}

	@Override
	public Object getItem(int i) {
		return userWrapper.getItemAt(i);
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the id, so ids change whenever the wrapper's order changes.
		return i;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Only a fresh row inflates the layout and looks up its three child views; a recycled row
		// reuses the holder stored in its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_blocked_user, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.userName = (TextView) convertView.findViewById(R.id.userName);
			viewHolder.userPhone = (TextView) convertView.findViewById(R.id.userPhone);
			viewHolder.profilePic = (ImageView) convertView.findViewById(R.id.profilePic);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		UserModel user = userWrapper.getItemAt(position);
		// The name is already "+number" when the user has none.
		viewHolder.userName.setText(user.getName());
		viewHolder.userPhone.setText(user.getSourcenumber());
		// A failure while building the Picasso request is only logged, so the row still shows its
		// name and number.
		try {
			// A user without a picture keeps the placeholder.
			Picasso.with(context).load(user.getProfilepic()).resize(200, 200).centerCrop().
					transform(new RoundedTransformation(400, 0)).placeholder(R.drawable.profile_pic).into(viewHolder.profilePic);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * One row's child views, stored as that row's tag so later binds skip findViewById.
	 */
	private static class ViewHolder {
		public ImageView profilePic;
		public TextView userName, userPhone;
	}
}
