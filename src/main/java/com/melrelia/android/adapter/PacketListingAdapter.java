/*
 * Binds each entry of a PacketWrapper to one row of a list, showing the other user's picture,
 * display name, phone number, time since, a log count badge and an incoming or outgoing icon.
 * setPacketData supplies the data, getCount reports its size, and getView inflates or recycles a
 * row and fills it from packetWrapper.getItemAt(position). Row views are cached in a ViewHolder
 * stored as the row's tag. Each field is bound in its own try block, so a failure in one does not
 * stop the later fields from being bound.
 */
package com.melrelia.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrelia.android.R;
import com.melrelia.android.utils.FontUtils;
import com.melrelia.android.utils.NetworkUtils;
import com.melrelia.android.utils.RoundedTransformation;
import com.melrelia.android.wrapper.PacketWrapper;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 *         <p/>
 *         THIS ADAPTER WILL PROVIDE THE LIST OF RECENT PACKETS TO THE LISTVIEW.
 */
public class PacketListingAdapter extends BaseAdapter {
    private String TAG = "TAG";
    Activity activity;
    Context context;
    /**
     * Only data source for getCount and getView; it is read without a null check, so setPacketData
     * must run before the list asks for its count or rows.
     */
    PacketWrapper packetWrapper;
    private LayoutInflater mInflater;
    /**
     * Shared across calls and reassigned on each getView call to the holder of the row being
     * bound, so it holds no per-row state between calls.
     */
    ViewHolder viewHolder;

    public PacketListingAdapter(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
        // Obtained once here and reused for every row that has to be inflated.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * this method is used to provide the "PacketWrapper" object to the adapter as the data to show
     *
     * @param packetWrapper
     */
    public void setPacketData(PacketWrapper packetWrapper) {
        this.packetWrapper = packetWrapper;
    }

    @Override
    public int getCount() {
        // Row count comes straight from the wrapper, so a null packetWrapper makes this call
        // throw.
        return packetWrapper.getCount();
    }

    @Override
    public Object getItem(int i) {
        // Rows are never looked up through getItem or getItemId; getView reads the wrapper by
        // position instead.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means no recycled row is available, so the layout is inflated and its
        // views are looked up once into a new holder; otherwise the holder saved in the tag is
        // reused.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_home_screen, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.userName = (TextView) convertView.findViewById(R.id.userName);
            viewHolder.userPhoneLabel = (TextView) convertView.findViewById(R.id.userPhoneLabel);
            viewHolder.userPhone = (TextView) convertView.findViewById(R.id.userPhone);
            viewHolder.logCount = (TextView) convertView.findViewById(R.id.logCount);
            viewHolder.sinceTime = (TextView) convertView.findViewById(R.id.sinceTime);
            viewHolder.profilePic = (ImageView) convertView.findViewById(R.id.profilePic);
            viewHolder.inOrOut = (ImageView) convertView.findViewById(R.id.inOrOut);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Fonts are set again on every bind, which also resets the name to its regular weight
        // before the read or unread step below.
        viewHolder.userName.setTypeface(Typeface.createFromAsset(context.getAssets(), FontUtils.ROBOTO_FONT_REGULAR));
        viewHolder.userPhoneLabel.setTypeface(Typeface.createFromAsset(context.getAssets(), FontUtils.ROBOTO_FONT_LIGHT));
        viewHolder.userPhone.setTypeface(Typeface.createFromAsset(context.getAssets(), FontUtils.ROBOTO_FONT_REGULAR));
        viewHolder.logCount.setTypeface(Typeface.createFromAsset(context.getAssets(), FontUtils.ROBOTO_FONT_LIGHT));
        try {
            // When online, the stored picture value is loaded as a URL unless it is a local file
            // path (leading "/"). Otherwise a local picture is loaded as a file path, and any other
            // value is loaded as given. Each image is resized to 200x200, center-cropped, then
            // rounded.
            if (NetworkUtils.isNetworkAvailable(activity) && !String.valueOf(packetWrapper.getItemAt(position).getOtheruserProfilePic()).startsWith("/")) {
                Picasso.with(context).load(packetWrapper.getItemAt(position).getOtheruserProfilePic()).resize(200, 200).centerCrop().
                        transform(new RoundedTransformation(400, 0)).placeholder(R.drawable.profile_pic).into(viewHolder.profilePic);
            } else {
                if (packetWrapper.getItemAt(position).getHasLocalProfilePic()) {
                    //LOAD THE LOCAL IMAGE AS THE PROFILE PIC
                    Picasso.with(context).load(new File(packetWrapper.getItemAt(position).getOtheruserProfilePic())).
                            resize(200, 200).centerCrop().
                            transform(new RoundedTransformation(400, 0)).
                            placeholder(R.drawable.profile_pic).into(viewHolder.profilePic);
                } else {
                    Picasso.with(context).load(packetWrapper.getItemAt(position).getOtheruserProfilePic()).resize(200, 200).centerCrop().
                            transform(new RoundedTransformation(400, 0)).placeholder(R.drawable.profile_pic).into(viewHolder.profilePic);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Name fallback: a real name wins, then a non-empty web name, then the number, then
        // "Number not available". For example, a name of "null", a web name of "" and a number of
        // "12345" show "12345". A null name skips straight to the web name check.
        try {
            if (packetWrapper.getItemAt(position).getOtherUserName() != null) {
                //CHECKING FOR "null" AND ""
                if (packetWrapper.getItemAt(position).getOtherUserName().equals("null") || packetWrapper.getItemAt(position).getOtherUserName().equals("")) {
                    if (packetWrapper.getItemAt(position).getOtherUserWebName().equals("")) {
                        if (packetWrapper.getItemAt(position).getOtherUserNumber().equals("")) {
                            viewHolder.userName.setText("Number not available");
                        } else {
                            viewHolder.userName.setText(packetWrapper.getItemAt(position).getOtherUserNumber());
                        }
                    } else {
                        viewHolder.userName.setText(packetWrapper.getItemAt(position).getOtherUserWebName());
                    }
                } else {
                    viewHolder.userName.setText(packetWrapper.getItemAt(position).getOtherUserName());
                }
            } else {
                if (!packetWrapper.getItemAt(position).getOtherUserWebName().equals("")) {
                    viewHolder.userName.setText(packetWrapper.getItemAt(position).getOtherUserWebName());
                } else if (packetWrapper.getItemAt(position).getOtherUserNumber().equals("")) {
                    viewHolder.userName.setText("Number not available");
                } else {
                    viewHolder.userName.setText(packetWrapper.getItemAt(position).getOtherUserNumber());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Read rows use normal weight and unread rows use bold. The weight is applied to the
            // typeface set above, so a recycled row that was bold returns to normal.
            if (packetWrapper.getItemAt(position).getIsRead()) {
                viewHolder.userName.setTypeface(viewHolder.userName.getTypeface(), Typeface.NORMAL);
            } else {
                viewHolder.userName.setTypeface(viewHolder.userName.getTypeface(), Typeface.BOLD);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (packetWrapper.getItemAt(position).getIsOutGoing()) {
            viewHolder.inOrOut.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_outgoing_nobrider));
        } else {
            viewHolder.inOrOut.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_incoming_nobroder));
        }
        // The text is cleared when there is no value, so a recycled row does not keep the previous
        // row's time.
        if (packetWrapper.getItemAt(position).getTimeSince() != null) {
            viewHolder.sinceTime.setText(packetWrapper.getItemAt(position).getTimeSince());
        } else {
            viewHolder.sinceTime.setText("");
        }
        /***
         * THIS IS THE INFORMATION NEEDED TO SHOW THE LOG COUNT TO THE USER HERE
         */
        if (packetWrapper.getItemAt(position).getOtherUserLogCount().equals("0")) {
            // Only the exact string "0" hides the badge.
            viewHolder.logCount.setVisibility(View.GONE);
        } else {
            // Visibility is set back explicitly because a recycled row may have been hidden for a
            // zero count.
            viewHolder.logCount.setVisibility(View.VISIBLE);
            viewHolder.logCount.setText(packetWrapper.getItemAt(position).getOtherUserLogCount());
        }

        // Uses the same empty-number fallback text as the name line.
        try {
            /***
             * THIS WILL SHOW THE NUMBER THOUGH THE NUMBER MAY ALSO BE SHOWN IN THE TITLE
             */
            if (packetWrapper.getItemAt(position).getOtherUserNumber().equals("")) {
                viewHolder.userPhone.setText("Number not available");
            } else {
                viewHolder.userPhone.setText(packetWrapper.getItemAt(position).getOtherUserNumber());

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Holds the row's views so a recycled row is bound without calling findViewById again.
     */
    private static class ViewHolder {
        public ImageView profilePic, inOrOut;
        public TextView userName, logCount, sinceTime;
        public TextView userPhoneLabel, userPhone;
    }
}
