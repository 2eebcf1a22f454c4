/*
 * Shows a full-screen profile form, prefilled from SharedData, and sends its values to the server
 * through UserSegmentApi. onCreateDialog loads the stored values into the text fields, the date
 * picker and three spinners. The OK handler checks the birth date, collects the values into
 * name/value pairs and starts the request on this fragment's Volley queue. result() later writes
 * the fields set by that handler back to SharedData and closes the dialog, so those fields are the
 * state the two steps share.
 */
package com.sytalix.android.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.sytalix.android.api.UserSegmentApi;
import com.sytalix.android.common.SharedData;
import com.sytalix.android.ta00030.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AccountDialogFragment extends DialogFragment {

    private static final String PARAM_NAME = "name";
    private static final String PARAM_TEL = "tel";
    private static final String PARAM_MAIL = "mail";
    private static final String PARAM_ADDRESS = "address";
    private static final String PARAM_BIRTHDAY = "birthday";
    private static final String PARAM_GENDER = "gender";
    private static final String PARAM_BUILD = "build_flg";
    private static final String PARAM_INFO = "info_flg";

    /**
     * Created once in onCreateDialog, used for every request this dialog sends and stopped in
     * onDestroy.
     */
    private RequestQueue rq = null;
    /**
     * birthday holds a "yyyy-MM-dd" string and the three index fields hold spinner positions as
     * strings; all are loaded from SharedData, overwritten on OK and read back by result().
     */
    private String birthday = null;
    private String genderIndex = null;
    private String buildIndex = null;
    private String infoIndex = null;
    private String name = null;
    private String tel = null;
    private String mail = null;
    private String address = null;
    private DatePicker birthDate = null;
    private Spinner gender = null;
    private Spinner build = null;
    private Spinner info = null;
    private TextView nameText = null;
    private TextView telText = null;
    private TextView addressText = null;
    private Button okBtn = null;
    private String shopId = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if(rq == null){
            rq = Volley.newRequestQueue(getActivity());
        }

        Bundle bundle = getArguments();
        // The fragment must be created with an arguments bundle; shopId goes unchanged to
        // UserSegmentApi.
        shopId = bundle.getString("shopId");

        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Holo_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.account);

        birthDate = (DatePicker) dialog.findViewById(R.id.birthdate_datePicker);
        Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_button);
        okBtn = (Button) dialog.findViewById(R.id.create_button);
        gender = (Spinner) dialog.findViewById(R.id.gender_spinner);
        build = (Spinner) dialog.findViewById(R.id.build_spinner);
        info = (Spinner) dialog.findViewById(R.id.info_spinner);

        // The picker defaults to 1 January 1990; a stored birthday replaces it below.
        Calendar cal = stringToCalendar("1990-01-01", "yyyy-MM-dd");
        birthDate.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        name =  SharedData.getName(getActivity());
        tel = SharedData.getTel(getActivity());
        mail = SharedData.getMail(getActivity());
        address = SharedData.getAddress(getActivity());
        genderIndex = SharedData.getGender(getActivity());
        buildIndex = SharedData.getBuild(getActivity());
        infoIndex = SharedData.getInfo(getActivity());
        birthday = SharedData.getBirthDay(getActivity());

        dialog.setTitle(R.string.user_insert);

        nameText = (TextView)dialog.findViewById(R.id.nameText);
        telText = (TextView)dialog.findViewById(R.id.telText);
        addressText = (TextView)dialog.findViewById(R.id.addressText);

        // A stored birthday must follow yyyy-MM-dd, or stringToCalendar throws RuntimeException
        // and the dialog is not built.
        if(birthday != null && birthday.length() != 0){
            cal = stringToCalendar(birthday, "yyyy-MM-dd");
            birthDate.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        }

        // A spinner is restored only when its stored string is non-empty; that string is parsed as
        // a position, so "2" selects the third item.
        if(genderIndex.length() > 0) {
            Spinner gender = (Spinner) dialog.findViewById(R.id.gender_spinner);
            gender.setSelection(Integer.parseInt(genderIndex));
        }

        if(buildIndex.length() > 0) {
            Spinner build = (Spinner) dialog.findViewById(R.id.build_spinner);
            build.setSelection(Integer.parseInt(buildIndex));
        }

        if(infoIndex.length() > 0) {
            Spinner info = (Spinner) dialog.findViewById(R.id.info_spinner);
            info.setSelection(Integer.parseInt(infoIndex));
        }

        nameText.setText(name);
        telText.setText(tel);
        addressText.setText(address);

        // The flag is cleared as soon as the dialog is built, whether or not the form is later
        // submitted.
        SharedData.setFirstSegment(getActivity(), false);

        okBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so the form is not sent twice; the handler re-enables it only when the
                // date check fails.
                okBtn.setEnabled(false);
                // DatePicker months are 0-based like Calendar.MONTH, so they pass straight
                // through: year 1990, month 0, day 1 gives "1990-01-01".
                birthday = dateStringFormat(
                        birthDate.getYear(),
                        birthDate.getMonth(),
                        birthDate.getDayOfMonth()
                );

                Calendar todayCal = Calendar.getInstance();
                Calendar inputCal = stringToCalendar(birthday, "yyyy-MM-dd");
                // todayCal carries the current time of day, while inputCal is midnight of the
                // chosen date, so today's date compares greater and is accepted; only a later date
                // makes result negative.
                int result = todayCal.compareTo(inputCal);
                if (result < 0) {
                    Toast.makeText(getActivity(),getString(R.string.msg_not_future_date), Toast.LENGTH_LONG).show();
                    okBtn.setEnabled(true);
                    return;
                }

                gender = (Spinner)dialog.findViewById(R.id.gender_spinner);
                genderIndex = String.valueOf(gender.getSelectedItemPosition());

                build = (Spinner)dialog.findViewById(R.id.build_spinner);
                buildIndex = String.valueOf(build.getSelectedItemPosition());

                info = (Spinner)dialog.findViewById(R.id.info_spinner);
                infoIndex = String.valueOf(info.getSelectedItemPosition());

                // Name and phone are trimmed, so a blank field is sent as an empty string.
                if(nameText != null){
                    name = nameText.getText().toString().trim();
                }

                if(telText != null){
                    tel = telText.getText().toString().trim();
                }

                // An emptied address field keeps the address loaded from SharedData, which is then
                // sent and saved again.
                if(addressText.getText().length() > 0) {
                    address = addressText.getText().toString().trim();
                }

                // A pair is added only for a non-null value; mail has no field in this form, so
                // the stored mail is sent as loaded.
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

                if (name != null) {
                    params.add(new BasicNameValuePair(PARAM_NAME, name));
                }
                if (tel != null) {
                    params.add(new BasicNameValuePair(PARAM_TEL, tel));
                }
                if (mail != null) {
                    params.add(new BasicNameValuePair(PARAM_MAIL, mail));
                }
                if (address != null) {
                    params.add(new BasicNameValuePair(PARAM_ADDRESS, address));
                }
                if (birthday != null) {
                    params.add(new BasicNameValuePair(PARAM_BIRTHDAY, birthday));
                }
                if (genderIndex != null) {
                    params.add(new BasicNameValuePair(PARAM_GENDER, genderIndex));
                }
                if (buildIndex != null) {
                    params.add(new BasicNameValuePair(PARAM_BUILD, buildIndex));
                }
                if (infoIndex != null) {
                    params.add(new BasicNameValuePair(PARAM_INFO, infoIndex));
                }

                // The request is queued on rq and the handler returns at once, leaving the OK
                // button disabled.
                UserSegmentApi api = new UserSegmentApi(AccountDialogFragment.this, rq, shopId);
                api.setParam(params);
                api.load();
            }
        });

        cancelBtn.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v){
                dismiss();
            }
        });

        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (rq != null) {
            rq.stop();
        }
    }

    /**
     * Saves the values gathered by the last OK click, not anything read from a response, then
     * closes the dialog.
     */
    public void result(){
        Toast.makeText(getActivity(), getString(R.string.msg_regist_complete), Toast.LENGTH_SHORT).show();
        SharedData.setName(getActivity(), name);
        SharedData.setTel(getActivity(), tel);
        SharedData.setMail(getActivity(), mail);
        SharedData.setBirthDay(getActivity(), birthday);
        SharedData.setAddress(getActivity(), address);
        SharedData.setGender(getActivity(), String.valueOf(genderIndex));
        SharedData.setBuild(getActivity(), String.valueOf(buildIndex));
        SharedData.setInfo(getActivity(), String.valueOf(infoIndex));
        dismiss();
    }

    /*
     * Date文字列をCalendarに変換
     */
    public Calendar stringToCalendar(String value, String format) {
        // Parses with the given pattern and returns a Calendar in the default time zone; input
        // that does not fit, such as "1990/01/01" for "yyyy-MM-dd", is rethrown as a
        // RuntimeException wrapping the ParseException.
        SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.JAPAN);
        sdf.applyPattern(format);
        Date date;
        try {
            date = sdf.parse(value);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        return cal;
    }

    /*
     * 年月日を日付の文字列にフォーマット
     */
    public String dateStringFormat(int year, int month, int day) {

        // Starts from the current moment and replaces only year, month and day; the leftover time
        // of day does not appear in the yyyy-MM-dd output.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);

        SimpleDateFormat sdf = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.JAPAN);
        sdf.applyPattern("yyyy-MM-dd");

        return sdf.format(cal.getTime());
    }
}
