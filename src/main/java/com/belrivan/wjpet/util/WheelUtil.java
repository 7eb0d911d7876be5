/*
 * Sets up AbWheelView pickers found in a dialog view, all with the same look: text size 28, dark
 * value color, gray label color and a center selection drawable. Two methods fill a single wheel
 * with numbers or strings. initWheelAddress links a province wheel to a city wheel, so scrolling
 * the province reloads the cities. The returned city wheel carries the current province's CityBean
 * list as its tag.
 */
package com.belrivan.wjpet.util;

import android.content.Context;
import android.view.View;

import com.dalvoza.android.views.wheel.AbNumericWheelAdapter;
import com.dalvoza.android.views.wheel.AbStringWheelAdapter;
import com.dalvoza.android.views.wheel.AbWheelView;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.bean.CityBean;
import com.belrivan.wjpet.bean.ProvinceBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮工具类
 * <p>统一调整滚轮字体大小及颜色</p>
 */
public class WheelUtil {

    /** 初始化滚轮（数字型） */
    public static AbWheelView initWheelViewForNumber(Context context, View alertDialogView,
                                                     int startNum, int endNum,boolean
                                                                 cyclic, int current,
                                                     String label) {
        // The dialog view must contain a view with id R.id.wheelView, or findViewById returns null
        // and the calls below throw.
        AbWheelView wheelView = (AbWheelView) alertDialogView.findViewById
                (R.id.wheelView);
        wheelView.setAdapter(new AbNumericWheelAdapter(startNum, endNum));
        // 可循环滚动
        wheelView.setCyclic(cyclic);
        // 添加单位文字
        wheelView.setLabel(label);
        // 初始化时显示的数字
        wheelView.setCurrentItem(current);
        // 设置文字大小
        wheelView.setValueTextSize(28);
        // These style settings are repeated in every method here, so a change of look has to be
        // made in each place.
        wheelView.setValueTextColor(context.getResources().getColor(R.color.text_black_light));
        wheelView.setLabelTextSize(28);
        wheelView.setLabelTextColor(context.getResources().getColor(R.color.text_gray_bf));
        // 设置Center样式
        wheelView.setCenterSelectDrawable(context.getResources().getDrawable(R.drawable.wheel_select));

        return wheelView;
    }

    /** 初始化滚轮（字符串型） */
    public static AbWheelView initWheelViewForString(Context context, View alertDialogView,
                                                     List<String> list, boolean cyclic, int
                                                             current) {
        // The dialog view must contain R.id.wheelView. The same style settings as the numeric
        // wheel follow.
        AbWheelView wheelView = (AbWheelView) alertDialogView.findViewById
                (R.id.wheelView);
        wheelView.setAdapter(new AbStringWheelAdapter(list));
        // 可循环滚动
        wheelView.setCyclic(cyclic);
        // 不显示单位文字
        wheelView.setLabel("");
        // 初始化时显示的项
        wheelView.setCurrentItem(current);
        // 设置文字大小
        wheelView.setValueTextSize(28);
        wheelView.setValueTextColor(context.getResources().getColor(R.color.text_black_light));
        wheelView.setLabelTextSize(28);
        wheelView.setLabelTextColor(context.getResources().getColor(R.color.text_gray_bf));
        // 设置Center样式
        wheelView.setCenterSelectDrawable(context.getResources().getDrawable(R.drawable.wheel_select));

        return wheelView;
    }

    /** 初始化滚轮（地址） */
    public static AbWheelView initWheelAddress(Context context, View alertDialogView,
                                               final List<ProvinceBean> provinceBeans, boolean cyclic,
                                               int provinceIndex, int cityIndex) {

        // The dialog view must contain both R.id.wheelView1 for provinces and R.id.wheelView2 for
        // cities.
        final AbWheelView wheelView1 = (AbWheelView) alertDialogView.findViewById(R.id.wheelView1);
        final AbWheelView wheelView2 = (AbWheelView) alertDialogView.findViewById(R.id.wheelView2);

        ArrayList<String> provinceList = new ArrayList<String>();

        if (provinceBeans != null) {
            for (int i = 0; i < provinceBeans.size(); i++) {
                // Names are added in list order, so a wheel index i is also the index into
                // provinceBeans. Both the first fill and the change listener rely on this.
                provinceList.add(provinceBeans.get(i).province);
            }
        }

        // provinceIndex must be a valid province index. Its cities fill the second wheel, and a null
        // citylist throws here.
        ArrayList<CityBean> citylist = provinceBeans.get(provinceIndex).citylist;
        // City names keep the order of citylist, so the city wheel's index also indexes the list
        // stored as its tag.
        ArrayList<String> cityNames = new ArrayList<String>();
        for (CityBean cityBean : citylist) {
            cityNames.add(cityBean.city);
        }

        // cityIndex must be valid for the cities of provinceIndex, since both come from the
        // caller.
        wheelView1.setAdapter(new AbStringWheelAdapter(provinceList));
        // 可循环滚动
        wheelView1.setCyclic(cyclic);
        // 不显示单位文字
        wheelView1.setLabel("");
        // 初始化时显示的项
        wheelView1.setCurrentItem(provinceIndex);
        // 设置文字大小
        wheelView1.setValueTextSize(28);
        wheelView1.setValueTextColor(context.getResources().getColor(R.color
                .text_black_light));
        wheelView1.setLabelTextSize(28);
        wheelView1.setLabelTextColor(context.getResources().getColor(R.color
                .text_gray_bf));
        // 设置Center样式
        wheelView1.setCenterSelectDrawable(context.getResources().getDrawable(R
                .drawable.wheel_select));

        wheelView2.setAdapter(new AbStringWheelAdapter(cityNames));
        // The CityBean list is stored as the tag so a caller can turn the selected index back into
        // a CityBean without repeating the province lookup.
        wheelView2.setTag(citylist);
        // 不可循环滚动
        wheelView2.setCyclic(false);
        // 不显示单位文字
        wheelView2.setLabel("");
        // 初始化时显示的项
        wheelView2.setCurrentItem(cityIndex);
        // 设置文字大小
        wheelView2.setValueTextSize(28);
        wheelView2.setValueTextColor(context.getResources().getColor(R.color
                .text_black_light));
        wheelView2.setLabelTextSize(28);
        wheelView2.setLabelTextColor(context.getResources().getColor(R.color
                .text_gray_bf));
        // 设置Center样式
        wheelView2.setCenterSelectDrawable(context.getResources().getDrawable(R
                .drawable.wheel_select));

        /** 设置地址滚轮的监听事件 */
        AbWheelView.AbOnWheelChangedListener provinceLlistener = new AbWheelView
                .AbOnWheelChangedListener() {
            @Override
            public void onChanged(AbWheelView wheel, int oldValue, int newValue) {
                // newValue is the new province index. That province's citylist must not be null,
                // or the loop throws.
                ArrayList<CityBean> citylist = provinceBeans.get(newValue).citylist;

                ArrayList<String> cityNames = new ArrayList<String>();
                for (CityBean cityBean : citylist) {
                    cityNames.add(cityBean.city);
                }
                // 滚动同时更新第二个滚轮
                wheelView2.setAdapter(new AbStringWheelAdapter(cityNames));
                // The adapter and tag are replaced together so the names shown and the tag list
                // stay in step. The selection resets to 0 because the old index may be past the
                // end of the new list.
                wheelView2.setTag(citylist);
                // 新的省份的第一个城市
                wheelView2.setCurrentItem(0);
            }
        };

        // Only the province wheel has a listener; scrolling the city wheel changes nothing else.
        wheelView1.addChangingListener(provinceLlistener);

        // Only the city wheel is returned. Its tag gives the cities for the selected index, and
        // the province wheel has to be looked up in the dialog view if its selection is needed.
        return wheelView2;
    }

}
