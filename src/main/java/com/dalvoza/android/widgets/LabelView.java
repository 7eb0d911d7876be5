/*
 * A draggable tag made of a dot image and a text bubble. Touch moves shift it by rewriting its
 * RelativeLayout margins. On each layout pass, onLayout compares the tag's centre with the
 * parent's midpoint; when the side changes, changeDirection swaps which side the text sits on and
 * which bubble background it uses. Holding the finger nearly still for LONG_CLICK_TIME ms asks the
 * listener to delete the tag. initViews must run before initData, because changeDirection needs
 * both child views and their ids.
 */
package com.dalvoza.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvoza.android.R;
import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.StringUtils;

public class LabelView extends RelativeLayout {
    private static final String TAG = LabelView.class.getSimpleName();
    /**
     * Starts as LEFT, so initData places the text to the right of the dot; onLayout keeps it in
     * step with the position after that.
     */
    private LabelDirection direction = LabelDirection.LEFT;

    //坐标相关
    private float mLastTouchX;
    private float mLastTouchY;

    //操作相关
    private static final long LONG_CLICK_TIME = 1500;
    /**
     * Time at which the finger last became still. It is set to the down time and reset on every
     * move larger than 5 px, so endTime - startTime measures how long the finger has stayed put.
     */
    private long startTime = 0;
    private long endTime = 0;

    //图片Label相关
    private ImageView mImageView;
    private TextView mTextView;

    private OnOperationListener mListener;

    public LabelView(Context context) {
        super(context);
        initViews(context);
        initData();
    }

    public LabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
        initData();
    }

    public LabelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
        initData();
    }

    private void initViews(Context context) {
        mImageView = new ImageView(context);
        // Ids are needed because the RIGHT_OF rules refer to siblings by id.
        mImageView.setId(R.id.imageView);
        mImageView.setImageResource(R.drawable.ic_dot);
        RelativeLayout.LayoutParams imageViewLp =
                new RelativeLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        imageViewLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        imageViewLp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        addView(mImageView, imageViewLp);

        mTextView = new TextView(context);
        mTextView.setId(R.id.textView);
        mTextView.setBackgroundResource(R.drawable.label_bg_right);
        mTextView.setTextColor(getResources().getColor(android.R.color.white));
        RelativeLayout.LayoutParams textViewLp =
                new RelativeLayout.LayoutParams
                        (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textViewLp.addRule(RelativeLayout.RIGHT_OF, mImageView.getId());
        addView(mTextView, textViewLp);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // l is the left edge within the parent. With a parent width of 1000 the half is 500: a 200
        // px wide label at l 350 has centre 450 and is LEFT, while at l 450 its centre 550 makes
        // it RIGHT.
        super.onLayout(changed, l, t, r, b);

        View parent = (View) getParent();

        //左右算法(一半距离)
        int parentHalfValue = (int) (parent.getWidth() * 0.5);
        int center = (int) (l + getWidth() * 0.5);
        LabelDirection lastDirection = direction;
        if (center <= parentHalfValue) {
            direction = LabelDirection.LEFT;
        } else {
            direction = LabelDirection.RIGHT;
        }
        // 越过中线时，文字换到圆点的另一侧
        if (direction != lastDirection) {
            // Child params are only rebuilt when the side actually changes, not on every layout
            // pass.
            changeDirection();
        }
    }

    private void initData() {
        // Applies the starting LEFT arrangement explicitly, because onLayout only acts when the
        // direction changes.
        changeDirection();
        invalidate();
    }

    private void changeDirection() {
        switch (direction) {
            case LEFT:

                // LEFT: the dot is pinned to the left edge and the text sits to its right with the
                // label_bg_right background.
                RelativeLayout.LayoutParams imageViewLp =
                        new RelativeLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                imageViewLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                imageViewLp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                mImageView.setLayoutParams(imageViewLp);
                updateViewLayout(mImageView, imageViewLp);

                RelativeLayout.LayoutParams textViewLp =
                        new RelativeLayout.LayoutParams
                                (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                textViewLp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                textViewLp.addRule(RelativeLayout.RIGHT_OF, mImageView.getId());
                mTextView.setLayoutParams(textViewLp);
                mTextView.setBackgroundResource(R.drawable.label_bg_right);
                updateViewLayout(mTextView, textViewLp);

                break;

            case RIGHT:

                // RIGHT: the text is pinned to the left edge with the label_bg_left background,
                // and the dot goes to its right, so the dot ends up on the outer right side.
                RelativeLayout.LayoutParams textViewLp1 =
                        new RelativeLayout.LayoutParams
                                (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                textViewLp1.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                textViewLp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                mTextView.setLayoutParams(textViewLp1);
                mTextView.setBackgroundResource(R.drawable.label_bg_left);
                updateViewLayout(mTextView, textViewLp1);

                RelativeLayout.LayoutParams imageViewLp1 =
                        new RelativeLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                imageViewLp1.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                imageViewLp1.addRule(RelativeLayout.RIGHT_OF, mTextView.getId());
                mImageView.setLayoutParams(imageViewLp1);
                updateViewLayout(mImageView, imageViewLp1);
                break;

            default:
                break;
        }
    }

    public void setLabelText(String labelText) {
        // Text that StringUtils.isEmpty treats as empty is ignored and the old text stays, so this
        // cannot clear a label.
        if (!StringUtils.isEmpty(labelText) && mTextView != null) {
            mTextView.setText(labelText);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // 记录触摸点坐标
                mLastTouchX = event.getRawX();
                mLastTouchY = event.getRawY();
                // The down time starts the still timer. With no break, a down also runs the move
                // logic below with a zero delta.
                startTime = event.getDownTime();
				// 不跳出，继续进入ACTION_MOVE
            }

            case MotionEvent.ACTION_MOVE: {
                // 计算手指移动了多少
                float x = event.getRawX();
                float y = event.getRawY();
                float dx = x - mLastTouchX;
                float dy = y - mLastTouchY;
                // 移动组件
                onMovingView((int) dx, (int) dy);

                // A jump of more than 5 px on either axis restarts the still timer; for example,
                // dx 8 sets startTime to this event's time.
                if (Math.abs(dx) > 5 || Math.abs(dy) > 5) {
                    startTime = event.getEventTime();
                }
                endTime = event.getEventTime();
                LogUtils.d(TAG, "System.currentTimeMillis()=" + System.currentTimeMillis());
                LogUtils.d(TAG, "event.getDownTime()=" + event.getDownTime());
                LogUtils.d(TAG, "event.getEventTime()=" + event.getEventTime());

                // Checked only when a touch event arrives, so a finger that produces no further
                // events triggers nothing until the next one.
                onLongClickOperation(dx, dy);

                // 记录触摸坐标：只前进已移动的整数像素，不足一像素的部分留到下一步
                mLastTouchX += (int) dx;
                mLastTouchY += (int) dy;
                break;
            }

            default:
                break;
        }
        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    /**
     * Same margin rewrite as a drag: left 40 and dx -3 give a leftMargin of 37. The new params
     * drop any other layout rules the view had.
     */
    private void onMovingView(int dx, int dy) {
        LogUtils.d(TAG, "dx=" + dx);
        LogUtils.d(TAG, "dy=" + dy);

        LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = getLeft() + dx;
        params.topMargin = getTop() + dy;
        setLayoutParams(params);
        invalidate();
    }

    private void onLongClickOperation(float dx, float dy) {
        // Both deltas must be under 5 px and the hold must reach LONG_CLICK_TIME. For example,
        // start 1000 and end 2600 give 1600 ≥ 1500, so the tag is deleted. A delta of exactly 5
        // neither restarts the timer nor counts as still.
        if (Math.abs(dx) < 5 && Math.abs(dy) < 5) {
            if (endTime - startTime >= LONG_CLICK_TIME) {
                LogUtils.d(TAG, "onLongClickOperation()");
                deleteView();
            }
        }
    }

    public void setOnOperationListener(OnOperationListener listener) {
        mListener = listener;
    }

    /**
     * Only notifies the listener and leaves removal to it; without a listener nothing happens.
     */
    private void deleteView() {
        if (mListener != null) {
            mListener.onDeleteView();
        }
    }

    enum LabelDirection {
        LEFT, RIGHT
    }

    public interface OnOperationListener {
        void onDeleteView();
    }
}
