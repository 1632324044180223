/*
 * Lists the user's phones, each row showing a formatted number, an optional name, voice and text
 * activation buttons and a delete icon. Taps are routed to the hosting activity through the
 * OnPhoneListListener callbacks, passing the phone id looked up from the row's position. getView
 * rebinds every field of a row and recreates its delete listener on each bind, so a recycled row
 * reports the item it now shows.
 */
package com.peldatro.hootloop.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldatro.hootloop.PhoneDetailItem;
import com.priteno.R;

import java.util.List;

public class ManagePhonesListAdapter extends ArrayAdapter<PhoneDetailItem> {

    /**
     * Holds the activity cast in the constructor; it stays null when the activity does not
     * implement OnPhoneListListener, because the ClassCastException is only printed.
     */
    private OnPhoneListListener mPhoneListener;
    private LayoutInflater boxInflater;

    public ManagePhonesListAdapter(Context context, int viewResource, List<PhoneDetailItem> phones, Activity activity) {
        super(context, viewResource, phones);
        this.boxInflater = LayoutInflater.from(context);

        try {
            this.mPhoneListener = (OnPhoneListListener) activity;
        } catch (ClassCastException cE) {
            cE.printStackTrace();
        }
    }

    /**
     * Callbacks the hosting activity implements; each receives the id of the phone whose row was
     * tapped.
     */
    public interface OnPhoneListListener {
        void onPhoneDelete(String phoneId);
        void onVoiceActivation(String phoneId);
        void onTextActivation(String phoneId);
    }

    class PhoneViewHolder {
        TextView phoneNum, phoneName, smsActive, voiceActive;
        ImageView deletePhone;

        public PhoneViewHolder(View v) {
            phoneNum = (TextView) v.findViewById(R.id.manage_phone_list_number);
            phoneName = (TextView) v.findViewById(R.id.manage_phone_list_name);
            voiceActive = (TextView) v.findViewById(R.id.manage_phone_voice_activate);
            smsActive = (TextView) v.findViewById(R.id.manage_phone_text_activate);
            deletePhone = (ImageView) v.findViewById(R.id.manage_phone_list_delete);
            v.setTag(this);
        }


    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final PhoneViewHolder holder;
        if (v == null) {
            v = boxInflater.inflate(R.layout.manage_phone_list_item, null);
            holder = new PhoneViewHolder(v);
        } else {
            holder = (PhoneViewHolder) v.getTag();
        }

        PhoneDetailItem phoneItem = getItem(position);
        String number = phoneItem.getPhoneNumber();

        // Parse phone number out
        // (000)000-0000
        number = "(" + number.substring(0,3) + ")" + number.substring(3,6) + "-" + number.substring(6,10);

        holder.phoneNum.setText(number);

        // A missing name is set to an empty string so a recycled row does not keep the previous
        // phone's name.
        if (phoneItem.getPhoneName() != null) {
            holder.phoneName.setText(phoneItem.getPhoneName());
        } else {
            holder.phoneName.setText("");
        }
        Log.i("PHONE", String.valueOf(phoneItem.getPhoneName()));

        Boolean voice = phoneItem.isVoiceEnabled();
        Boolean sms = phoneItem.isTextEnabled();

        // Each button is set from its own flag: an activated one turns green with its clicks
        // turned off, an inactive one turns blue and gets a tap handler.
        if (sms) {
            setActivated(holder.smsActive);
        } else {
            setNotActivated(holder.smsActive, position);
        }

        if (voice) {
            setActivated(holder.voiceActive);
        } else {
            setNotActivated(holder.voiceActive, position);
        }

        holder.deletePhone.setOnClickListener(new deleteClick(position));

        return v;
    }


    private void setActivated(TextView view) {
        view.setBackgroundColor(getContext().getResources().getColor(R.color.ys_green));
        view.setText(getContext().getResources().getString(R.string.activated));
        view.setClickable(false);
    }

    /**
     * Colors and labels the button as not yet activated, then picks its callback by the view's id:
     * the voice button calls onVoiceActivation, the text button onTextActivation, and any other
     * view gets no listener.
     */
    private void setNotActivated(TextView view, int pos) {
        view.setBackgroundColor(getContext().getResources().getColor(R.color.ys_blue));
        view.setText(getContext().getResources().getString(R.string.activate));

        // Set on click for button based on type
        switch(view.getId()) {
            case R.id.manage_phone_voice_activate: {
                view.setOnClickListener(new voiceActivationClick(pos));
                break;
            }

            case R.id.manage_phone_text_activate: {
                view.setOnClickListener(new textActivationClick(pos));

                break;
            }

            default:
                break;
        }
    }


    /**
     * Captures the position at bind time and resolves the phone id only when tapped, reading
     * whatever item sits at that position in the adapter's list at that moment.
     */
    class deleteClick implements View.OnClickListener {
        int position;
        public deleteClick(int pos) {
            this.position = pos;
        }

        @Override
        public void onClick(View v) {
            String phoneId = getItem(position).getPhoneId();
            mPhoneListener.onPhoneDelete(phoneId);
        }
    }

    class voiceActivationClick implements View.OnClickListener {
        int position;
        public voiceActivationClick(int pos) {
            this.position = pos;
        }

        @Override
        public void onClick(View v) {
            String phoneId = getItem(position).getPhoneId();
            mPhoneListener.onVoiceActivation(phoneId);
        }
    }

    class textActivationClick implements View.OnClickListener {
        int position;
        public textActivationClick(int pos) {
            this.position = pos;
        }

        @Override
        public void onClick(View v) {
            String phoneId = getItem(position).getPhoneId();
            mPhoneListener.onTextActivation(phoneId);
        }
    }

}
