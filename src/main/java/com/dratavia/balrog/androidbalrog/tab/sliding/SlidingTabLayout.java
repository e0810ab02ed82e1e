/*
 * A horizontally scrolling view that holds a LinearLayout of TextView tabs built from a
 * ViewPager's adapter. setViewPager rebuilds the tabs and listens for page changes. Tab taps and
 * page swipes both end in selectTab, which records selectedPosition, marks the matching child
 * selected and requests a redraw. onDraw then paints the indicator under that child, but only
 * after a colorizer has been set. setDistributeEvenly must come before setViewPager, because
 * createTab reads the flag only while tabs are being built.
 */
package com.dratavia.balrog.androidbalrog.tab.sliding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip above a ViewPager: one tab per page, titled by the adapter's getPageTitle. Tapping a
 * tab shows its page, and the selected tab is underlined in the colour the TabColorizer gives.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * Scaled by density at draw time: at density 2.0 the bar is 6 pixels tall.
     */
    private static final int INDICATOR_THICKNESS_DIPS = 3;
    /**
     * Scaled and truncated in createTab: at density 1.5, 16 * 1.5 = 24.0 gives 24 pixels on every
     * side.
     */
    private static final int TAB_PADDING_DIPS = 16;

    private final LinearLayout tabStrip;
    private final Paint indicatorPaint = new Paint();
    private final float density;

    private boolean distributeEvenly;
    private TabColorizer tabColorizer;
    private ViewPager viewPager;
    /**
     * Index into tabStrip read by onDraw; getChildAt returns null when it is out of range, and no
     * indicator is drawn then.
     */
    private int selectedPosition;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        // Stretches the strip to at least this view's width, which is what lets evenly distributed
        // tabs (width 0, weight 1) share the whole width.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // A ViewGroup skips onDraw by default; clearing this flag makes onDraw run so the
        // indicator gets painted.
        setWillNotDraw(false);
        tabStrip = new LinearLayout(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * When true every tab gets an equal share of the strip's width.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        this.tabColorizer = tabColorizer;
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // Drops the tabs of any earlier pager so that calling this again does not duplicate them.
        tabStrip.removeAllViews();
        // setOnPageChangeListener keeps a single listener, so this replaces one set on the pager
        // earlier.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // The pager must already have its adapter. Tabs reflect the adapter's count at this
        // moment, and later changes to the adapter show up only when this method is called again.
        final PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            tabStrip.addView(createTab(adapter.getPageTitle(i), i));
        }
        // onPageSelected fires only on a change, so the starting page is selected here by hand.
        selectTab(viewPager.getCurrentItem());
    }

    private TextView createTab(CharSequence title, final int position) {
        final TextView tab = new TextView(getContext());
        final int padding = (int) (TAB_PADDING_DIPS * density);
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setPadding(padding, padding, padding, padding);
        if (distributeEvenly) {
            // Width 0 with weight 1 gives every tab an equal share. Without the flag the tab keeps
            // the LinearLayout's default wrap-content size.
            tab.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap only moves the pager; its onPageSelected then calls selectTab, so
                // selection state changes in one place.
                viewPager.setCurrentItem(position);
            }
        });
        return tab;
    }

    private void selectTab(int position) {
        selectedPosition = position;
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            // Exactly one child ends up selected, which lets selection-aware tab backgrounds and
            // text colours follow it.
            tabStrip.getChildAt(i).setSelected(i == position);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final View selectedTab = tabStrip.getChildAt(selectedPosition);
        if (selectedTab != null && tabColorizer != null) {
            indicatorPaint.setColor(tabColorizer.getIndicatorColor(selectedPosition));
            // The bar spans the selected tab's left to right edge across the bottom of this view:
            // with a height of 100 and a density of 2 it covers y = 94 to 100.
            canvas.drawRect(selectedTab.getLeft(), getHeight() - INDICATOR_THICKNESS_DIPS * density,
                    selectedTab.getRight(), getHeight(), indicatorPaint);
        }
    }
}
