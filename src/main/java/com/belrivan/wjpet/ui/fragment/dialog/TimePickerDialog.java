/*
 * Lets the user pick an hour and minute in a bottom sheet and writes the choice onto a button of
 * the host screen. newInstance stores the button's id in the arguments, and onCreateView builds
 * the title and the picker. onActivityCreated finds the button again and starts the picker at the
 * current time, and the confirm click combines today's date with the picked time. The button shows
 * hours and minutes, and its tag gets the time with seconds.
 */
package com.belrivan.wjpet.ui.fragment.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalvoza.android.utils.DateTimePickerUtils;
import com.dalvoza.android.utils.DateTimeUtils;
import com.dalvoza.android.utils.StringUtils;
import com.belrivan.wjpet.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * 时间选择
 */
public class TimePickerDialog extends DialogFragment {
    private Calendar mCalendar;
    /**
     * Kept by each dialog, not shared, so a finished screen is not held: the button given to
     * newInstance receives the picked time; onActivityCreated takes that button again from the
     * screen that now hosts the dialog.
     */
    private Context mContext;
    private Button mResultBtn;
    private TimePicker mTimePicker;

    /**
     * The title and the result button's id go into arguments; the context and result button are
     * kept in the dialog's fields.
     */
    public static TimePickerDialog newInstance(Context context, Button resultBtn, String title) {
        TimePickerDialog dateTimePicker = new TimePickerDialog();
        dateTimePicker.mContext = context;
        dateTimePicker.mResultBtn = resultBtn;

        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        // The id is what survives recreation; a button without an id gives View.NO_ID here.
        bundle.putInt("resultId", resultBtn.getId());
        dateTimePicker.setArguments(bundle);
        return dateTimePicker;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.dia_time_picker, container, false);

        TextView titleTv = (TextView) rootView.findViewById(R.id.tv_title);
        String title = getArguments().getString("title");
        // A null or empty title falls back to the built-in Chinese title.
        if (StringUtils.isEmpty(title)) {
            title = "设置时间";
        }
        titleTv.setText(title);

        mTimePicker = (TimePicker) rootView.findViewById(R.id.timePicker);

        //缩小时间选择器
        DateTimePickerUtils.resizePicker(mTimePicker);

        MyClickListener myListener = new MyClickListener();
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(myListener);
        rootView.findViewById(R.id.btn_confirm).setOnClickListener(myListener);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After a rotation the dialog is rebuilt on the new screen: its button gets the time.
        mResultBtn = (Button) getActivity().findViewById(getArguments().getInt("resultId"));
        // The calendar holds the moment the dialog was set up, and its date is used on confirm
        // even if midnight has passed since.
        mCalendar = Calendar.getInstance(Locale.CHINA);
        mCalendar.setTimeInMillis(System.currentTimeMillis());

        // 24-hour mode keeps hours in the range 0 to 23, matching HOUR_OF_DAY and the HH pattern
        // used on confirm.
        mTimePicker.setIs24HourView(true);
        mTimePicker.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(mCalendar.get(Calendar.MINUTE));
    }

    @Override
    public void onStart() {
        super.onStart();

        // The window is set up in onStart, when the dialog window exists, as a bottom sheet at
        // full width and content height. The background is white at alpha 0xBF, about 75 percent
        // opaque.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#BFFFFFFF")));
    }

    class MyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_cancel:
                    if (isCancelable() && isVisible()) {
                        dismiss();
                    }
                    break;
                case R.id.btn_confirm:
                    // Year, month and day come from mCalendar, hour and minute come from the
                    // picker, and the seconds become zero. For example, picking 21:07 gives the
                    // text 21:07 and the tag 21:07:00.
                    GregorianCalendar gregorianCalendar = new GregorianCalendar(mCalendar.get(Calendar.YEAR),
                            mCalendar.get(Calendar.MONTH),
                            mCalendar.get(Calendar.DAY_OF_MONTH),
                            mTimePicker.getCurrentHour(),
                            mTimePicker.getCurrentMinute());

                    Date date = gregorianCalendar.getTime();

                    mResultBtn.setText(DateTimeUtils.getStringDateTime(date, "HH:mm"));
                    mResultBtn.setTag(DateTimeUtils.getStringDateTime(date, "HH:mm:ss"));

                    // Confirm closes without the cancelable and visible checks that cancel uses.
                    dismiss();
                    break;
                default:
                    break;
            }
        }
    }
}
