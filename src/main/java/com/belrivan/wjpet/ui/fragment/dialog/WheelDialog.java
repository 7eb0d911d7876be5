/*
 * Shows a bottom-docked picker dialog whose wheel content is chosen by the title given to
 * newInstance, and on confirm writes the picked value into a caller's button. The caller builds
 * the dialog with newInstance, fills the lists it needs through the setters, and then shows it.
 * onCreateView compares the title with fixed strings to pick a layout and fill the wheel. The
 * confirm listener maps the wheel position back to an item and sets the button's text and, for
 * some titles, its tag. It then posts CHOOSE_SUCCESS to the optional handler. onActivityCreated
 * sizes and positions the dialog window.
 */
package com.belrivan.wjpet.ui.fragment.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.views.wheel.AbWheelView;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.bean.CityBean;
import com.belrivan.wjpet.bean.ProvinceBean;
import com.belrivan.wjpet.util.WheelUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 目的：轮盘弹框
 */
public class WheelDialog extends DialogFragment {
    /**
     * 选择成功
     */
    public static final int CHOOSE_SUCCESS = 200;

    /**
     * The button this dialog writes its choice to, given to newInstance. A dialog the system
     * rebuilt (e.g. after a rotation) has none.
     */
    private Button mTargetBtn = null;
    /**
     * The handler given to newInstance, or null: this dialog then sends no message.
     */
    private Handler mHandler = null;

    /**
     * Set in onCreateView and read only by the confirm listener, which is attached only when a
     * known title produced a view.
     */
    private AbWheelView mWheelView = null;

    /**
     * Each list is read when the view is built, so it must be set before the dialog is shown.
     * Items containing "-" are split into an id (button tag) and a name (button text).
     */
    private List<String> mPetRaceList = new ArrayList<>();//  狗的种族 集合
    private List<String> mPetTypeList = new ArrayList<>();//  宠物类型 集合
    /**
     * Feeds the city wheel; the picked city's id comes from a CityBean list that the confirm
     * listener reads from the wheel's tag.
     */
    private List<ProvinceBean> provinceBeans = new ArrayList<>();//  城市集合
    private List<String> mFoodBrands = new ArrayList<>();//  宠物粮食品牌集合

    public List<String> getPetRaceList() {
        return mPetRaceList;
    }

    /**
     * Keeps the given list itself, not a copy, so later changes to it before the view is built are
     * still seen.
     */
    public void setPetRaceList(List<String> petRaceList) {
        mPetRaceList = petRaceList;
    }

    public List<String> getPetTypeList() {
        return mPetTypeList;
    }

    public void setPetTypeList(List<String> petTypeList) {
        mPetTypeList = petTypeList;
    }

    public List<ProvinceBean> getProvinceBeans() {
        return provinceBeans;
    }

    public void setProvinceBeans(List<ProvinceBean> provinceBeans) {
        this.provinceBeans = provinceBeans;
    }

    public List<String> getFoodBrands() {
        return mFoodBrands;
    }

    public void setFoodBrands(List<String> foodBrands) {
        mFoodBrands = foodBrands;
    }

    /**
     * 创建实例
     */
    public static WheelDialog newInstance(String title, Button targetBtn) {
        // Only the title goes into the arguments Bundle; the button is a plain field, so a
        // recreated fragment keeps the title but loses the button.
        WheelDialog fragment = new WheelDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        fragment.mTargetBtn = targetBtn;
        return fragment;
    }

    /**
     * 创建实例
     */
    public static WheelDialog newInstance(String title, Button targetBtn, Handler handler) {
        // Same as the two-argument form, plus a handler that is told of each confirmed choice.
        WheelDialog fragment = new WheelDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        fragment.mTargetBtn = targetBtn;
        fragment.mHandler = handler;
        return fragment;
    }

    /**
     * 在Fragment被第一次创建时被调用
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog can be closed by back or by an outside touch as well as by the cancel button.
        setCancelable(true);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    /**
     * 当Fragment被第一次绘制的时候会被调用
     *
     * @param inflater           表示通过layout动态加载xml文件得到View对象
     * @param container          表示当前view的父控件
     * @param savedInstanceState 表示Fragment的状态
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        String title = getArguments().getString("title");
        // An empty or unmatched title leaves rootView null, and no wheel or listeners are set up.
        if (!StringUtils.isEmpty(title)) {
            if (StringUtils.equals("选择宠物种族", title)) {// 装载为String类型
                rootView = inflater.inflate(R.layout.dia_wheel_1, container, false);
                mWheelView = WheelUtil.initWheelViewForString(getActivity(), rootView, getPetRaceList(), false, 4);
            } else if (StringUtils.equals("选择宠物类型", title)) {// 装载为String类型
                rootView = inflater.inflate(R.layout.dia_wheel_1, container, false);
                mWheelView = WheelUtil.initWheelViewForString(getActivity(), rootView, getPetTypeList(), true, 4);
            } else if (StringUtils.equals("选择所在城市", title)) {// 装载为String类型
                rootView = inflater.inflate(R.layout.dia_wheel_2, container, false);
                // The city wheel uses its own layout; the confirm listener relies on the wheel's
                // tag holding a CityBean list indexed like the wheel items.
                mWheelView = WheelUtil.initWheelAddress(getActivity(), rootView, getProvinceBeans(), true, 4, 1);
            } else if (StringUtils.equals("选择年龄", title)) {// 装载为String类型
                rootView = inflater.inflate(R.layout.dia_wheel_1, container, false);
                // Ages come from a string array resource, copied into an ArrayList because the
                // wheel helper takes a List.
                String[] array = getActivity().getResources().getStringArray(R.array.pet_age_array);
                ArrayList<String> petAgeArray = new ArrayList<>();
                petAgeArray.addAll(Arrays.asList(array));
                mWheelView = WheelUtil.initWheelViewForString(getActivity(), rootView, petAgeArray, true, 4);
            } else if (StringUtils.equals("选择体重", title)) {// 装载为数字类型
                rootView = inflater.inflate(R.layout.dia_wheel_1, container, false);
                // Weight is a numeric wheel from 1 to 50 shown with "kg"; food amount below uses 1
                // to 2000 with "g".
                mWheelView = WheelUtil.initWheelViewForNumber(getActivity(), rootView, 1, 50, true, 4, "kg");
            } else if (StringUtils.equals("选择狗粮品牌", title)) {// 装载为String类型
                rootView = inflater.inflate(R.layout.dia_wheel_1, container, false);
                mWheelView = WheelUtil.initWheelViewForString(getActivity(), rootView, getFoodBrands(), true, 4);
            } else if (StringUtils.equals("选择食量", title)) {// 装载为数字类型
                rootView = inflater.inflate(R.layout.dia_wheel_1, container, false);
                mWheelView = WheelUtil.initWheelViewForNumber(getActivity(), rootView, 1, 2000, true, 4, "g");
            }
        }
        Button confirmBtn = null;
        Button cancelBtn = null;
        // Both layouts are expected to hold tv_title, btn_confirm and btn_cancel; the title text
        // is the same string that picked the wheel.
        if (rootView != null) {
            TextView tvTitle = (TextView) rootView.findViewById(R.id.tv_title);
            tvTitle.setText(title);
            confirmBtn = (Button) rootView.findViewById(R.id.btn_confirm);
            cancelBtn = (Button) rootView.findViewById(R.id.btn_cancel);
        }
        if (confirmBtn != null && cancelBtn != null) {
            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes before the choice is read, and closes even when nothing
                    // can be written.
                    WheelDialog.this.dismiss();
                    // A rebuilt dialog has no button to write to: it just closes.
                    if (mTargetBtn == null) {
                        return;
                    }
                    // The wheel position indexes both the adapter's items and, for cities, the
                    // CityBean list in the tag.
                    int position = mWheelView.getCurrentItem();
                    String selectedItem = mWheelView.getAdapter().getItem(position);
                    LogUtils.d(WheelDialog.class, "选择的值：" + selectedItem);
                    String title = getArguments().getString("title");
                    if (StringUtils.equals("选择宠物种族", title)) {
                        // For example "12-Husky" sets tag "12" and text "Husky"; an item without
                        // "-" leaves the button unchanged, though the handler message is still
                        // sent.
                        if (selectedItem.contains("-")) {
                            String[] strings = StringUtils.split(selectedItem, "-");
                            mTargetBtn.setTag(strings[0]);
                            mTargetBtn.setText(strings[1]);
                            LogUtils.d(WheelDialog.class,"宠物种族-名称：" + strings[1] + "\t\t\t宠物种族-Id：" + strings[0]);
                        }
                    } else if (StringUtils.equals("选择宠物类型", title)) {
                        if (selectedItem.contains("-")) {
                            String[] strings = StringUtils.split(selectedItem, "-");
                            mTargetBtn.setTag(strings[0]);
                            mTargetBtn.setText(strings[1]);
                            LogUtils.d(WheelDialog.class,"宠物类型-名称：" + strings[1] + "\t\t\t宠物类型-Id：" + strings[0]);
                        }
                    } else if (StringUtils.equals("选择所在城市", title)) {
                        // Unlike the split cases, the city id comes from the tagged list at the
                        // same position, and the visible item becomes the text.
                        ArrayList<CityBean> cityBeans = (ArrayList<CityBean>) mWheelView.getTag();
                        mTargetBtn.setTag(cityBeans.get(position).cityid);
                        LogUtils.d(WheelDialog.class,"选择的城市的Id：" + cityBeans.get(position).cityid);
                        mTargetBtn.setText(selectedItem);
                    } else if (StringUtils.equals("选择狗粮品牌", title)) {
                        if (selectedItem.contains("-")) {
                            String[] strings = StringUtils.split(selectedItem, "-");
                            mTargetBtn.setTag(strings[0]);
                            mTargetBtn.setText(strings[1]);
                            LogUtils.d(WheelDialog.class,"狗粮品牌-名称：" + strings[1] + "\t\t\t狗粮品牌-Id：" + strings[0]);
                        }
                    } else if (StringUtils.equals("选择食量", title)) {
                        // The numeric item is formatted into the com_weight_g string resource;
                        // weight below uses com_weight_kg. Neither sets a tag.
                        mTargetBtn.setText(String.format(getString(R.string.com_weight_g), selectedItem));
                    } else if (StringUtils.equals("选择体重", title)) {
                        mTargetBtn.setText(String.format(getString(R.string.com_weight_kg), selectedItem));
                    } else {
                        // Reached by age and any other title: only the text is set.
                        mTargetBtn.setText(selectedItem);
                    }
                    // Sent after the button is updated, so the receiver sees the new text and tag
                    // through msg.obj. It is not sent when there is no target button, because the
                    // listener returned earlier.
                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = CHOOSE_SUCCESS;
                        msg.obj = mTargetBtn;
                        mHandler.sendMessage(msg);
                    }
                }
            });

            // Cancelling only closes the dialog: the button keeps its old value and no message is
            // sent.
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WheelDialog.this.dismiss();
                }
            });
        } else
            rootView = null;
        // Null when the title is unknown or either button is missing from the layout.
        return rootView;
    }

    /**
     * 当Activity被创建时被调用，设置弹框停靠位置、大小和背景。
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog window exists by this point, so its position, size and background can be set
        // here.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.gravity = Gravity.BOTTOM; //设置 Gravity 对象，并重新设置给属性。从而达到控制屏幕停靠的位置
        // Full screen width, with height following the content, so the picker sits as a strip
        // along the bottom.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // ARGB "#33000000" is black at alpha 0x33 (51 of 255, about 20%), a faint translucent
        // backdrop.
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#33000000")));
    }

}
