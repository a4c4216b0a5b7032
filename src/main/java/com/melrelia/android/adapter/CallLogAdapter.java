/*
 * Renders call log entries from a CallLogWrapper, using one row layout that contains three
 * sub-layouts. Each row chooses what to show from the entry's type: 1 shows the outgoing block
 * with a status icon, 2 the incoming block with a fixed "tried to call" line, and any other type
 * the incoming block with a resource message. setData supplies the wrapper and must run before the
 * list asks for a count. Rows are recycled through a ViewHolder stored as each row's tag, so each
 * type branch sets the visibility of all three blocks.
 */
package com.melrelia.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrelia.android.R;
import com.melrelia.android.utils.ShoutTimeUtils;
import com.melrelia.android.wrapper.CallLogWrapper;

public class CallLogAdapter extends BaseAdapter {
	private String TAG = "TAG";
	Activity activity;
	Context context;
	CallLogWrapper callLogWrapper;
	ViewHolder viewHolder;
	private LayoutInflater mInflater;

	public CallLogAdapter(Activity activity, Context context) {
		this.activity = activity;
		this.context = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * This only stores the reference and does not notify observers. A list that is already shown
	 * reflects new data only after notifyDataSetChanged is called.
	 */
	public void setData(CallLogWrapper callLogWrapper) {
		this.callLogWrapper = callLogWrapper;
	}

	@Override
	public int getCount() {
		return callLogWrapper.getCount();
	}

	@Override
	public Object getItem(int position) {
		return callLogWrapper.getItemAt(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null convertView means there is no row to recycle. The row is inflated with
		// attachToRoot false, because the list attaches it itself, and each child is looked up
		// once and cached in the tag. Otherwise the cached holder is reused and no findViewById
		// calls are needed.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_log, parent,
					false);
			viewHolder = new ViewHolder();

			viewHolder.incommingLayout = (RelativeLayout) convertView
					.findViewById(R.id.incommingLayout);
			viewHolder.outgoingLayout = (RelativeLayout) convertView
					.findViewById(R.id.outgoingLayout);
			viewHolder.alertLayout = (RelativeLayout) convertView
					.findViewById(R.id.alertLayout);

			viewHolder.extraTextIncoming = (TextView) convertView
					.findViewById(R.id.extraTextIncoming);

			viewHolder.fromView = (TextView) convertView
					.findViewById(R.id.fromView);

			viewHolder.toView = (TextView) convertView
					.findViewById(R.id.toView);

			viewHolder.fromTime = (TextView) convertView
					.findViewById(R.id.fromTime);

			viewHolder.toTime = (TextView) convertView
					.findViewById(R.id.toTime);

			viewHolder.toMessage = (TextView) convertView
					.findViewById(R.id.toMessage);

			viewHolder.alertView = (TextView) convertView
					.findViewById(R.id.alertView);

			viewHolder.alertMessage = (TextView) convertView
					.findViewById(R.id.alertMessage);

			viewHolder.alertTime = (TextView) convertView
					.findViewById(R.id.alertTime);

			viewHolder.status = (ImageView) convertView
					.findViewById(R.id.status);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Any exception while filling the row is logged and the view is returned as far as it got.
		// Part of a recycled row's earlier content can therefore remain visible.
		try {
			// Type 1 is an outgoing entry. Only the outgoing block is shown, with the other number
			// and the entry's date formatted by ShoutTimeUtils.
			if (callLogWrapper.getItemAt(position).getType() == 1) {
				viewHolder.outgoingLayout.setVisibility(View.VISIBLE);
				viewHolder.alertLayout.setVisibility(View.GONE);
				viewHolder.incommingLayout.setVisibility(View.GONE);

				viewHolder.toView.setText(callLogWrapper.getItemAt(position)
						.getOtherNumber());
				viewHolder.toTime.setText(ShoutTimeUtils
						.fromUtcToLocalTweleveHourNoUtc(callLogWrapper
								.getItemAt(position).getDate()));
				try {
					// The status picks the icon: 1 time, 2 tick, 3 double tick, 4 email, 5 missed
					// call. Only status 3 shows toMessage and switches the time to the
					// incoming_number color. Every other status hides toMessage and sets the time
					// back to incoming_date, which matters because a recycled row may come from a
					// status 3 entry.
					if (callLogWrapper.getItemAt(position).getStatus() == 1) {
						viewHolder.status.setVisibility(View.VISIBLE);
						viewHolder.status.setImageDrawable(context
								.getResources().getDrawable(
										R.drawable.ic_action_time));
						viewHolder.toMessage.setVisibility(View.GONE);
						viewHolder.toTime.setTextColor(context.getResources()
								.getColor(R.color.incoming_date));

					} else if (callLogWrapper.getItemAt(position).getStatus() == 2) {
						viewHolder.status.setVisibility(View.VISIBLE);
						viewHolder.status.setImageDrawable(context
								.getResources().getDrawable(
										R.drawable.ic_action_tick));
						viewHolder.toMessage.setVisibility(View.GONE);
						viewHolder.toTime.setTextColor(context.getResources()
								.getColor(R.color.incoming_date));

					} else if (callLogWrapper.getItemAt(position).getStatus() == 3) {
						viewHolder.status.setVisibility(View.VISIBLE);
						viewHolder.status.setImageDrawable(context
								.getResources().getDrawable(
										R.drawable.ic_action_doubletick));
						viewHolder.toMessage.setVisibility(View.VISIBLE);
						viewHolder.toTime.setTextColor(context.getResources()
								.getColor(R.color.incoming_number));
						viewHolder.toMessage.setTextColor(context
								.getResources()
								.getColor(R.color.incoming_date));

					} else if (callLogWrapper.getItemAt(position).getStatus() == 4) {
						viewHolder.status.setVisibility(View.VISIBLE);
						viewHolder.status.setImageDrawable(context
								.getResources().getDrawable(
										R.drawable.ic_action_email));
						viewHolder.toMessage.setVisibility(View.GONE);
						viewHolder.toTime.setTextColor(context.getResources()
								.getColor(R.color.incoming_date));

					} else if (callLogWrapper.getItemAt(position).getStatus() == 5) {
						viewHolder.status.setVisibility(View.VISIBLE);
						viewHolder.status.setImageDrawable(context
								.getResources().getDrawable(
										R.drawable.ic_action_misscall));
						viewHolder.toMessage.setVisibility(View.GONE);
						viewHolder.toTime.setTextColor(context.getResources()
								.getColor(R.color.incoming_date));

					} else {
						// An unknown status hides the icon and the message entirely.
						viewHolder.status.setVisibility(View.GONE);
						viewHolder.toMessage.setVisibility(View.GONE);
						viewHolder.toTime.setTextColor(context.getResources()
								.getColor(R.color.incoming_date));

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (callLogWrapper.getItemAt(position).getType() == 2) {
				viewHolder.outgoingLayout.setVisibility(View.GONE);
				viewHolder.alertLayout.setVisibility(View.GONE);
				viewHolder.incommingLayout.setVisibility(View.VISIBLE);
				viewHolder.extraTextIncoming.setVisibility(View.VISIBLE);
				viewHolder.extraTextIncoming
						.setText("Hey!! I tried to call you.");
				viewHolder.fromView.setText(callLogWrapper.getItemAt(position)
						.getOtherNumber());
				viewHolder.fromTime
						.setText(ShoutTimeUtils.fromUtcToLocalTweleveHourNoUtc(callLogWrapper
								.getItemAt(position).getDate()));

			} else {
				viewHolder.outgoingLayout.setVisibility(View.GONE);
				viewHolder.alertLayout.setVisibility(View.GONE);
				viewHolder.extraTextIncoming.setVisibility(View.VISIBLE);
				viewHolder.incommingLayout.setVisibility(View.VISIBLE);
				viewHolder.extraTextIncoming.setText(context.getResources()
						.getString(R.string.message_push_notified_alert));

				viewHolder.fromView.setText(callLogWrapper.getItemAt(position)
						.getOtherNumber());
				viewHolder.fromTime
						.setText(ShoutTimeUtils.fromUtcToLocalTweleveHourNoUtc(callLogWrapper
								.getItemAt(position).getDate()));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Caches one row's child views, so getView looks them up only once per inflated row. The class
	 * is static, so it holds no reference to the adapter.
	 */
	private static class ViewHolder {

		public RelativeLayout incommingLayout;
		public RelativeLayout outgoingLayout;
		public RelativeLayout alertLayout;
		public TextView extraTextIncoming;
		public TextView fromView;
		public TextView toView;
		public TextView fromTime;
		public TextView toMessage;
		public TextView toTime;
		public TextView alertView;
		public TextView alertMessage;
		public TextView alertTime;
		public ImageView status;

	}

}
