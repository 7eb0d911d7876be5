/*
 * Builds one rounded, colored text chip for each label inside a FlowLayout and reports the tapped
 * label's id and name to the host Activity through AddLabelListener. setParam must supply the list
 * before initData runs; with a null or empty list, no chips are added. Each chip's background
 * color is chosen by its position in the list. The host Activity must implement AddLabelListener,
 * or onAttach throws.
 */
package com.belrivan.wjpet.ui.fragment.release;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvoza.android.graphics.drawable.DrawableUtils;
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.FlowLayout;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.bean.ComLabelBean;
import com.belrivan.wjpet.config.ConstantsUtil;
import com.belrivan.wjpet.ui.fragment.BaseFragment;

import java.util.List;

// 标签Fragment
public class LabelFragment extends BaseFragment {

    private FlowLayout mFlowLayout;

    private List<ComLabelBean> mList;

    private AddLabelListener mListener;

    public interface AddLabelListener {
        public void addLabels(String id, String name);
    }

    /**
     * 设置参数
     * @param list 标签列表
     */
    public void setParam(List<ComLabelBean> list) {
        this.mList = list;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        isCountPage = false;

        // 使Activity实现AddLabelListener接口
        try {
            mListener = (AddLabelListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement AddLabelListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentLayout(R.layout.rel_edit_pic_flowlayout);
    }

    @Override
    protected void findViews() {
        super.findViews();

        mFlowLayout = (FlowLayout) rootView.findViewById(R.id.flowLayout);
    }

    @Override
    protected void initData() {
        super.initData();

        // With no labels, the flow layout stays empty and no click listeners are attached.
        if (mList == null || mList.isEmpty()) return;

        // All chips share this one LayoutParams instance. The margins are raw pixels, 8 on each
        // side, and are not scaled for screen density.
        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(8, 8, 8, 8);

        for (int i = 0, len = mList.size(); i < len; i++) {
            // The index is copied into a final variable so the anonymous click listener can
            // capture it.
            final int position = i;
            TextView textView = new TextView(getActivity());
            // Names of up to 12 characters are shown in full as "# name #". A 15-character name
            // shows only its first 12 characters, followed by "... #".
            if (mList.get(i).name.length() <= 12) {
                textView.setText("# " + mList.get(i).name + " #");
            } else {
                textView.setText("# " + StringUtils.substring(mList.get(i).name, 0, 12) + "... #");
            }
            textView.setLayoutParams(params);
            textView.setSingleLine();
            textView.setTextColor(getResources().getColor(R.color.white));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // The check is strictly greater than JELLY_BEAN, so API 16 itself also takes the older
            // setBackgroundDrawable branch, which still works there.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                // The color is taken from LABEL_COLORS at index i, so that array needs at least as
                // many entries as there are labels, or this throws ArrayIndexOutOfBoundsException.
                textView.setBackground(DrawableUtils.getGradientDrawable(24.0F, ConstantsUtil.LABEL_COLORS[i]));
            } else {
                textView.setBackgroundDrawable(DrawableUtils.getGradientDrawable(24.0F, ConstantsUtil.LABEL_COLORS[i]));
            }
            // Padding is in raw pixels: 16 left and right, 4 top and bottom.
            textView.setPadding(16, 4, 16, 4);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The label is read from mList when the click happens, not when the chip is
                    // built, so the list must not shrink or reorder after initData.
                    mListener.addLabels(mList.get(position).id, mList.get(position).name);
                }
            });
            mFlowLayout.addView(textView);
        }
    }

}
