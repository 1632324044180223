/*
 * Shows the user's scheduled yaks in Today, Tomorrow and Future sections of one list, refreshed on
 * each resume. doRefresh opens LoginActivity when no auth token is stored; otherwise getSchedYaks
 * sends a Volley GET. When the response has success true, createLists empties the three section
 * lists, and addToList parses each yak's scheduled_for time and files the yak by calendar-day
 * difference, dropping past ones. Each section list backs its own ScheduledYakListAdapter, and a
 * SeparatedListAdapter combines all three, so the lists change in place before sepAdapter is
 * notified. Any empty section gets a placeholder row that the click listener ignores.
 */
package com.peldatro.hootloop;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.peldatro.hootloop.adapters.ScheduledYakListAdapter;
import com.peldatro.hootloop.adapters.SeparatedListAdapter;
import com.priteno.ApiCipher;
import com.priteno.R;
import com.priteno.base.YsRefreshableFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyScheduledYaksFragment extends YsRefreshableFragment {

    private static final String DATA_URL = PritenoApplication.getServerUrl() + "/api/v1/packages/scheduled";
    private ScheduledYakListAdapter todayAdapt;
    private ScheduledYakListAdapter tomAdapt;
    private ScheduledYakListAdapter futAdapt;
    private ArrayList<YakItem> todayList = new ArrayList<YakItem>();
    private ArrayList<YakItem> tomorrowList = new ArrayList<YakItem>();
    private ArrayList<YakItem> futureList = new ArrayList<YakItem>();
    /**
     * Placeholder text for empty sections; onResume loads it before doRefresh, so it is set before
     * createLists copies it.
     */
    private String noYaks = "";

    private ListView schedTodayView;

    private ProgressBar bar;

    public static final int VIEW_CODE = 554;

    /**
     * Map keys that createItem stores its four values under.
     */
    public static final String ITEM_TITLE = "title";
    public static final String ITEM_CAPTION = "caption";
    public static final String ITEM_IMG = "image";
    public static final String ITEM_TIME = "time";

    /**
     * Gets one createItem map for each yak that addToList puts in Today.
     */
    private List<Map<String, ?>> today = new LinkedList<Map<String, ?>>();

    private SeparatedListAdapter sepAdapter;


    /**
     * Stores each value under its ITEM_* key; null values are kept as entries, since HashMap
     * allows them.
     */
    public Map<String, ?> createItem(String title, String caption, String image, String time) {
        Map<String, String> item = new HashMap<String, String>();
        item.put(ITEM_TITLE, title);
        item.put(ITEM_CAPTION, caption);
        item.put(ITEM_IMG, image);
        item.put(ITEM_TIME, time);
        return item;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_scheduled_yaks, container, false);

        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        schedTodayView = (ListView) getView().findViewById(R.id.schedYakTodayList);


        // Taken from the parent fragment's layout, like the adapters' context below, so
        // getParentFragment() must be non-null here.
        bar = (ProgressBar) getParentFragment().getView().findViewById(R.id.progressBarSchedYaks);

        todayAdapt = new ScheduledYakListAdapter(getParentFragment().getActivity(), 0, todayList);
        tomAdapt = new ScheduledYakListAdapter(getParentFragment().getActivity(), 0, tomorrowList);
        futAdapt = new ScheduledYakListAdapter(getParentFragment().getActivity(), 0, futureList);

        sepAdapter = new SeparatedListAdapter(getParentFragment().getActivity());

        // Sections appear in the order they are added: Today, Tomorrow, Future.
        sepAdapter.addSection("Today", todayAdapt);
        sepAdapter.addSection("Tomorrow", tomAdapt);
        sepAdapter.addSection("Future", futAdapt);

        schedTodayView.setAdapter(sepAdapter);

    }

    @Override
    public void onResume() {

        super.onResume();

        // Read before doRefresh because createLists copies it into the placeholder rows.
        noYaks = getResources().getString(R.string.no_yaks_sched);

        doRefresh();
    }


    /**
     * Calls the Server for the current list of Scheduled Yaks
     *
     * @param auth It's the authentication token for the user, so the server knows whose scheduled yaks to pull
     */
    private void getSchedYaks(String auth) {

        bar.setVisibility(View.VISIBLE);

        PritenoUtilities.dismissErrorText(getActivity());

        String yakUrl = DATA_URL + ApiCipher.buildEncryptedAndEncodedQueryString();

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, yakUrl,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A fragment that was left before the answer came has nothing to show it in.
                if (!isAdded()) return;
                if (bar != null) bar.setVisibility(View.GONE);
                try {
                    // A false flag shows the server's info string in a toast and leaves the
                    // sections as they were; a missing success key throws and lands in the catch.
                    if (response.getBoolean("success")) {

                        createLists(response);
                    } else {
                        Toast.makeText(getActivity().getBaseContext(), response.getString("info"), Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // createLists may have emptied or half filled the sections before it threw.
                    sepAdapter.notifyDataSetChanged();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Same guard as in onResponse: a detached fragment shows no error.
                if (!isAdded()) return;
                if (bar != null) bar.setVisibility(View.GONE);
                PritenoUtilities.displayErrorText(getActivity(), VolleyErrorHelper.getMessage(error, getActivity()));

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();

                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");

                return headers;
            }
        };

        PritenoApplication.getInstance().addToRequestQueue(req, "MAIN");
    }


    private void createLists(JSONObject r) throws JSONException {

        // All three sections are emptied first so each response replaces them; the placeholder is
        // added back below to any that stay empty.
        todayList.clear();
        tomorrowList.clear();
        futureList.clear();

        JSONArray schedArray = r.getJSONObject("data").getJSONArray("scheduled");

        int length = schedArray.length();

        for (int i = 0; i < length; i++) {

            JSONObject pack = schedArray.getJSONObject(i).getJSONObject("package");
            JSONObject feed = schedArray.getJSONObject(i).getJSONObject("feed");

            YakItem p = new YakItem();

            p.setPackageId(pack.getString("id"));
            p.setSubject(pack.getString("subject"));
            // Kept as the raw string here; addToList parses it to pick the section and set the
            // display time.
            p.setStartAt(pack.getString("scheduled_for"));

            p.setFeedId(feed.getString("id"));
            p.setFeedTitle(feed.getString("title"));
            p.setFeedAvatar(feed.getJSONObject("avatar_image").getString("mobile2x_url"));
            p.setIsAudioProcessing(pack.getBoolean("has_audio_pending"));
            p.setHasAudioError(pack.getBoolean("has_audio_error"));

            addToList(p);
        }

        // placeholder row shown in any section that has no scheduled yaks
        YakItem emptyItem = new YakItem();
        // The dummy flag makes the click listener skip this row; this one instance can go into all
        // three lists.
        emptyItem.setIsDummy(true);
        emptyItem.setFeedTitle(this.noYaks);
        emptyItem.setSubject("");
        emptyItem.setStartAt("");


        if (todayList.isEmpty())
            todayList.add(emptyItem);
        if (tomorrowList.isEmpty())
            tomorrowList.add(emptyItem);
        if (futureList.isEmpty())
            futureList.add(emptyItem);

        // One notify on the separated adapter redraws all sections.
        sepAdapter.notifyDataSetChanged();

        // Set anew on each load, replacing the previous listener.
        schedTodayView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {

                // The position counts across the whole separated list, so the item is fetched
                // through the ListView rather than from one section list.
                YakItem y = (YakItem) schedTodayView.getItemAtPosition(position);
                if (!y.isDummy()) {
                    Intent i = new Intent(getParentFragment().getActivity(), DeliveryActivity.class);
                    i.putExtra("delId", y.getPackageId());
                    i.putExtra("fromSched", true);
                    getParentFragment().getActivity().startActivity(i);
                }
            }
        });
    }


    private void addToList(YakItem yak) {

        String temptime = yak.getStartAt();
        Date pubDate = null;
        Date finalDate = null;
        // Tries a numeric zone offset such as +0000 first; if that parse fails, the catch switches
        // to a pattern that expects a literal Z suffix and reads the time as GMT.
        SimpleDateFormat formatter = new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

        try {
            pubDate = formatter.parse(temptime);
        } catch (ParseException e) {
            // fall back to a literal 'Z' suffix instead of a numeric offset
            formatter = new SimpleDateFormat(
                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        }

        try {
            // Parses again with whichever formatter is now set, so a string that matched the first
            // pattern is parsed twice; if both patterns fail, pubDate stays null.
            pubDate = formatter.parse(temptime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // here we have the "real" GMT time but we need to convert it to the
        // current time zone
        if (pubDate != null) {
            // Formats the instant in the device's default zone and parses it back with the same
            // pattern to give finalDate; finalDate stays null when pubDate is null.
            SimpleDateFormat outputFormatter = new SimpleDateFormat(
                            "yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            outputFormatter.setTimeZone(TimeZone.getDefault());
            String finalTime = outputFormatter.format(pubDate);
            try {
                finalDate = outputFormatter.parse(finalTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }

        // The day difference picks the section: -1 for any earlier day, 0 for today, 1 for
        // tomorrow and anything larger for Future.
        int dayDifference = getDateDayDiff(finalDate);

        switch (dayDifference) {
            case -1:
                // Yaks due on an earlier day are added to no section.
                break;
            case 0:
                yak.setStartAtForUI(timeFormat(finalDate));
                today.add(createItem(yak.getFeedTitle(), yak.getSubject(), yak.getFeedAvatar(), yak.getStartAtForUI()));
                todayList.add(yak);
                break;
            case 1:
                yak.setStartAtForUI(timeFormat(finalDate));
                tomorrowList.add(yak);
                break;
            default:
                // Future rows show an absolute timestamp built from the raw scheduled_for string,
                // not from finalDate.
                yak.setStartAtForUI(PritenoUtilities.getAbosoluteTimestamp(getParentFragment().getActivity(), yak.getStartAt()));
                futureList.add(yak);
                break;
        }
    }

    /**
     * Counts calendar days in the default time zone from today to the date, so a yak due just
     * after a month or year end still counts as tomorrow. The same day gives 0, the next day 1,
     * and any result from 2 upward lands in Future; an earlier day gives -1.
     */
    private int getDateDayDiff(Date date) {

        Calendar c = Calendar.getInstance();
        long now = c.getTimeInMillis();
        long day = 24L * 60 * 60 * 1000;
        // Adding the zone offset at each instant before integer division by the day length turns
        // both into local day numbers. For example, in a zone five hours behind GMT, now at 23:00
        // local and a yak at 01:00 local the next day are two hours apart, but their day numbers
        // differ by 1, so the result is 1.
        long dayDiff = (date.getTime() + c.getTimeZone().getOffset(date.getTime())) / day
                - (now + c.getTimeZone().getOffset(now)) / day;
        // Any negative difference collapses to -1, so addToList needs only one past case.
        return dayDiff < 0 ? -1 : (int) dayDiff;
    }

    /**
     * Builds a 12-hour "h:mm AM/PM" string by shifting the hour by hand, and it changes the hours
     * of the Date passed in. Examples: 15:05 gives "3:05 PM", 12:10 gives "12:10 PM", 0:20 gives
     * "12:20 AM", 9:00 gives "9:00 AM".
     */
    private String timeFormat(Date date) {

        String meridian = "AM";
        // getHours reads the hour in the default time zone; hours 13 to 23 become 1 to 11 with PM,
        // while 12 is left alone and marked PM below.
        if (date.getHours() > 12) {
            date.setHours(date.getHours() - 12);
            meridian = "PM";
        }
        // Hour 0 becomes 12 and is marked AM.
        if (date.getHours() == 0) {
            date.setHours(date.getHours() + 12);
            meridian = "AM";
        } else if (date.getHours() == 12) {
            meridian = "PM";
        }

        // A single H prints the hour unpadded; after the shifts above it holds 1 to 12, so no
        // 24-hour value reaches the output.
        SimpleDateFormat tFormater = new SimpleDateFormat(
                        "H:mm", Locale.US);
        String tStamp = tFormater.format(date);
        tStamp += " " + meridian;
        return tStamp;
    }

    @Override
    public void doRefresh() {
        String token = PritenoApplication.getInstance().getAuthToken();
        // With no stored token no request is made, and the login screen starts instead.
        if (token == null) {
            Intent i = new Intent(this.getParentFragment().getActivity(), LoginActivity.class);
            startActivity(i);
        } else {
            getSchedYaks(token);
        }
    }
}
