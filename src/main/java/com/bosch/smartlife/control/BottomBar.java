/*
 * Draws a four-item bottom navigation bar itself and turns taps into item selection. init decodes
 * a normal and a selected bitmap for each item. onDraw splits the measured width into four columns
 * and paints each icon and label, using the selected bitmap and colour for the item held in
 * selectedItem. A completed tap is mapped to an item by getHitItem; if that item differs from the
 * current one, the bar stores it, redraws and notifies the listener. setSelected changes the
 * highlight without notifying.
 */
package com.bosch.smartlife.control;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bosch.smartlife.R;
import com.bosch.smartlife.tools.SystemTools;

public class BottomBar extends View {

    Resources res;

    /**
     * Item ids 1 to 4 are compared with selectedItem when drawing, and getHitItem returns them, or
     * -1 for a miss.
     */
    public static final int FCB_ITEM_HOME = 1;
    public static final int FCB_ITEM_SKILL = 2;
    public static final int FCB_ITEM_CONTENT = 3;
    public static final int FCB_ITEM_MINE = 4;

    Bitmap bpHome;
    Bitmap bpSkill;
    Bitmap bpContent;
    Bitmap bpMine;

    Bitmap bpHomeSelected;
    Bitmap bpSkillSelected;
    Bitmap bpContentSelected;
    Bitmap bpMineSelected;

    RectF rectF;
    Paint paint;

    /**
     * Starts on home, so a new bar shows the home item highlighted.
     */
    int selectedItem = FCB_ITEM_HOME;

    public interface OnSelectedItemChanged {
        void onChange(int item);

    }

    private OnSelectedItemChanged onSelectedItemChanged;

    public BottomBar(Context context) {
        super(context);

        init();
    }

    public BottomBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public void setOnSelectedItemChanged(OnSelectedItemChanged onSelectedItemChanged) {
        this.onSelectedItemChanged = onSelectedItemChanged;
    }

    /**
     * The value is not range-checked; anything other than 1 to 4 leaves every item drawn
     * unselected, and no listener is called.
     */
    public void setSelected(int item) {
        selectedItem = item;
        invalidate();
    }

    /**
     * Both constructors run this, so the paint and all eight bitmaps exist before the first
     * onDraw; they are decoded once per instance.
     */
    protected void init() {

        res = getResources();
        paint = new Paint();

        bpHome = BitmapFactory.decodeResource(res, R.drawable.bottom_nav_home);
        bpSkill = BitmapFactory.decodeResource(res, R.drawable.bottom_nav_skill);
        bpContent = BitmapFactory.decodeResource(res, R.drawable.bottom_nav_content);
        bpMine = BitmapFactory.decodeResource(res, R.drawable.bottom_nav_mine);

        bpHomeSelected = BitmapFactory.decodeResource(res, R.drawable.bottom_nav_home_slt);
        bpSkillSelected = BitmapFactory.decodeResource(res, R.drawable.bottom_nav_skill_slt);
        bpContentSelected = BitmapFactory.decodeResource(res, R.drawable.bottom_nav_content_slt);
        bpMineSelected = BitmapFactory.decodeResource(res, R.drawable.bottom_nav_mine_slt);

        rectF = new RectF();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int measureHeight = getMeasuredHeight();
        int measureWidth = getMeasuredWidth();


        // background
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        canvas.drawRect(0, 0, measureWidth, measureHeight, paint);
        // This colour is for the separator drawn next, across the top edge.
        paint.setColor(res.getColor(R.color.bottom_line));

        // The separator is 1 dp tall, converted to pixels for this screen.
        canvas.drawRect(0, 0, measureWidth, SystemTools.dip2px(getContext(), 1), paint);

        // icons
        float icoSize = (float) (measureHeight * 0.40);

        // The division happens in int before the value becomes a float, so a 1079 px width gives
        // columns of 269 and leaves 3 px unused on the right.
        float icoUnitWidth = measureWidth / 4;

        // Icons start 20% down and are 40% of the height; at a height of 150 that gives top 30 and
        // bottom 90, and in a 270 px column the left edge is (270 - 60) / 2 = 105.
        float icoHomeTop = (float) (measureHeight * 0.20);
        float icoHomeBottom = icoHomeTop + icoSize;
        float icoHomeLeft = (icoUnitWidth - icoSize) / 2.0f;
        float icoHomeRight = icoHomeLeft + icoSize;

        // The label baseline sits 23% of the height below the icon; at a height of 150 that is 90
        // + 34.5 = 124.5.
        float tvHomeTop = (float) (icoHomeBottom + measureHeight * 0.23);
        // Each label starts at its icon's left edge rather than being centred under it.
        float tvHomeLeft = icoHomeLeft;

        // Text size is half the icon size, 30 for a 60 px icon.
        paint.setTextSize((float) (icoSize * 0.5));

        // The colour set here applies to the label drawn after the bitmap.
        paint.setColor(res.getColor(selectedItem == FCB_ITEM_HOME ?
                R.color.home_selected : R.color.fcbItem));
        rectF.set(icoHomeLeft, icoHomeTop, icoHomeRight, icoHomeBottom);
        // A null source rect draws the whole bitmap, scaled into rectF.
        canvas.drawBitmap(selectedItem == FCB_ITEM_HOME ? bpHomeSelected : bpHome, null, rectF, paint);
        canvas.drawText(res.getString(R.string.fcb_item_home),
                tvHomeLeft, tvHomeTop, paint);

        // skill
        float icoSkillLeft = icoHomeLeft + icoUnitWidth;
        // Each later column moves one column width to the right and reuses home's top, bottom and
        // label baseline.
        float icoSkillRight = icoSkillLeft + icoSize;
        float tvSkillLeft = icoSkillLeft;
        paint.setColor(res.getColor(selectedItem == FCB_ITEM_SKILL ?
                R.color.skill_selected : R.color.fcbItem));
        rectF.set(icoSkillLeft, icoHomeTop, icoSkillRight, icoHomeBottom);
        canvas.drawBitmap(
                selectedItem == FCB_ITEM_SKILL ? bpSkillSelected : bpSkill,
                null,
                rectF,
                paint);
        canvas.drawText(res.getString(R.string.fcb_item_skill),
                tvSkillLeft,
                tvHomeTop,
                paint);

        // content
        float icoContentLeft = icoSkillLeft + icoUnitWidth;
        float icoContentRight = icoContentLeft + icoSize;
        float tvContentLeft = icoContentLeft;
        paint.setColor(res.getColor(selectedItem == FCB_ITEM_CONTENT ?
                R.color.content_selected : R.color.fcbItem));
        rectF.set(icoContentLeft, icoHomeTop, icoContentRight, icoHomeBottom);
        canvas.drawBitmap(
                selectedItem == FCB_ITEM_CONTENT ? bpContentSelected : bpContent,
                null,
                rectF,
                paint);
        canvas.drawText(res.getString(R.string.fcb_item_content),
                tvContentLeft,
                tvHomeTop,
                paint);

        // mine
        float icoMineLeft = icoContentLeft + icoUnitWidth;
        float icoMineRight = icoMineLeft + icoSize;
        float tvMineLeft = icoMineLeft;
        paint.setColor(res.getColor(selectedItem == FCB_ITEM_MINE ?
                R.color.mine_selected : R.color.fcbItem));
        rectF.set(icoMineLeft, icoHomeTop, icoMineRight, icoHomeBottom);
        canvas.drawBitmap(
                selectedItem == FCB_ITEM_MINE ? bpMineSelected : bpMine,
                null,
                rectF,
                paint);
        canvas.drawText(res.getString(R.string.fcb_item_mine),
                tvMineLeft,
                tvHomeTop,
                paint);

    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();
        // Returning true on the down event is what makes the view receive the up event of the same
        // gesture.
        if (action == MotionEvent.ACTION_DOWN) {
            return true;
        } else if(action == MotionEvent.ACTION_UP){
            float x = event.getX();
            float y = event.getY();

            int hitItem = getHitItem(x, y);

            // A miss (-1) or a tap on the item already selected changes nothing and notifies no
            // one.
            if(hitItem >= 0 && selectedItem != hitItem) {
                // Reports the tap as a click to the View machinery, so click listeners and
                // accessibility see it.
                this.performClick();

                selectedItem = hitItem;
                invalidate();

                if(onSelectedItemChanged != null)
                    onSelectedItemChanged.onChange(hitItem);
            }

        }

        // Up and all other actions reach View's default handling as well.
        return super.onTouchEvent(event);
    }

    /**
     * The hit boxes differ from the drawn icons. Each box is a square as wide as the bar is tall,
     * running from 10% of the height down to the full height. For a 1080 by 150 bar, the columns
     * are 270 wide, home spans x 60 to 210 and y 15 to 150, and skill starts at x 330. When the
     * bar is taller than a column is wide, the boxes overlap and the earlier item wins.
     */
    private int getHitItem(float x, float y) {

        int measureHeight = getMeasuredHeight();
        int measureWidth = getMeasuredWidth();

        // hit area of each item is a square as tall as the bar
        float icoSize = measureHeight;
        float icoUnitWidth = measureWidth / 4;

        float icoHomeTop = (float) (measureHeight * 0.10);
        float icoHomeLeft = (icoUnitWidth - icoSize) / 2.0f;

        // The comparisons are strict, so a point exactly on a box edge does not hit it.
        if ((x > icoHomeLeft && x < icoHomeLeft + icoSize)
                && (y > icoHomeTop && y < icoSize)) {
            return FCB_ITEM_HOME;
        }

        float icoSkillLeft = icoHomeLeft + icoUnitWidth;
        if ((x > icoSkillLeft && x < icoSkillLeft + icoSize)
                && (y > icoHomeTop && y < icoSize)) {
            return FCB_ITEM_SKILL;
        }

        float icoContentLeft = icoSkillLeft + icoUnitWidth;
        if ((x > icoContentLeft && x < icoContentLeft + icoSize)
                && (y > icoHomeTop && y < icoSize)) {
            return FCB_ITEM_CONTENT;
        }

        float icoMineLeft = icoContentLeft + icoUnitWidth;
        if ((x > icoMineLeft && x < icoMineLeft + icoSize)
                && (y > icoHomeTop && y < icoSize)) {
            return FCB_ITEM_MINE;
        }

        return -1;
    }


}
