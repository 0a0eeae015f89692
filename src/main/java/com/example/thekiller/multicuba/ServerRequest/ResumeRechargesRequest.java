/*
 * Builds a date-range request for a user. The body carries the user's email and both dates as
 * yyyy-MM-dd strings, and the subject is "resume_r" plus the imei. onServerResponse dismisses the
 * RangePickerFragment the request was built with.
 */
package com.example.thekiller.multicuba.ServerRequest;

import com.example.thekiller.multicuba.Entity.User;
import com.example.thekiller.multicuba.Fragment.DetailReport.RangePickerFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ResumeRechargesRequest implements ServerRequest {
    private User user;
    /**
     * Both dates must be non-null when the body is built; nothing checks that the start comes
     * before the end.
     */
    private Date startDate, endDate;
    private RangePickerFragment fragment;

    public ResumeRechargesRequest(User user, Date startDate, Date endDate, RangePickerFragment fragment) {
        this.user = user;
        this.startDate = startDate;
        this.endDate = endDate;
        this.fragment = fragment;
    }

    @Override
    public String getJsonString() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user", user.getEmail());
        // Locale.ENGLISH keeps ASCII digits whatever the device locale. The formatter uses the
        // default time zone and drops the time of day, so two instants on the same local day give
        // the same string.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        jsonObject.put("start_date", sdf.format(startDate));
        jsonObject.put("end_date", sdf.format(endDate));
        return jsonObject.toString();
    }

    @Override
    public String getSubject(String imei) {
        return getSubject() + ":" + imei;
    }

    @Override
    public void onServerResponse() {
        fragment.dismiss();
    }

    @Override
    public String getSubject() {
        return "resume_r";
    }
}
