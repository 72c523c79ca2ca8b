/*
 * Represents one row of a vertical timeline, inflated from a layout: a date, title, description
 * and icon, connector lines above and below, and a see-more area. Most setters store the value in
 * a field and push it to the matching child view. The background, line and image-size setters only
 * store the value. Only the two-argument constructor inflates the layout, so with the one-argument
 * constructor the child view fields stay null.
 */
package com.galveto.visualqiblah;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.GregorianCalendar;

public class TimeLineView extends LinearLayout {
    /**
     * Kept for formatting the date and loading the icon drawable.
     */
    private Context context;

    /**
     * getId and setId use this field in place of the base View's id.
     */
    private int viewId;

    private LinearLayout seeMoreLayout;
    private ImageView imageView;
    private TextView dateView;
    private TextView titleView;
    private TextView descriptionView;

    private View upperLine;
    private View lowerLine;

    /**
     * Only stored and returned by this class.
     */
    private MoonViewingTimesAdjustmentView focusView;

    private GregorianCalendar date = null;
    private int dateColor = 0;
    private String title = null;
    private int titleColor = 0;
    private String description = null;
    private int descriptionColor = 0;
    private int image = 0;
    /**
     * These style values are only stored and returned here; none of them is applied to a child
     * view in this class.
     */
    private int belowLineColor = 0;
    private int belowLineSize = 6;
    private int imageSize = 24;
    private int backgroundColor = 0;
    private int backgroundSize = 32;

    /**
     * Does not inflate the layout, so setters that write to child views need the other
     * constructor.
     */
    public TimeLineView(Context context) {
        super(context);

        this.context = context;
    }

    public TimeLineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        initViews(context);
    }

    /**
     * With this view as root, inflate attaches the layout to it and returns this view, so every
     * lookup below searches the inflated children.
     */
    private void initViews(Context context) {
        View view = inflate(context, R.layout.view_time_line, this);

        this.dateView = view.findViewById(R.id.timeLineRowDate);
        this.titleView = view.findViewById(R.id.timeLineRowTitle);
        this.descriptionView = view.findViewById(R.id.timeLineRowDesc);
        this.imageView = view.findViewById(R.id.timeLineRowImage);

        this.seeMoreLayout = (LinearLayout) findViewById(R.id.timeLineSeeMoreLayout);

        this.upperLine = view.findViewById(R.id.timeLineRowUpperLine);
        this.lowerLine = view.findViewById(R.id.timeLineRowLowerLine);

        view.findViewById(R.id.timeLineRowBackground);
    }

    public int getBackgroundColor() {
        return this.backgroundColor;
    }

    public int getBackgroundSize() {
        return this.backgroundSize;
    }

    public int getBelowLineColor() {
        return this.belowLineColor;
    }

    public int getBelowLineSize() {
        return this.belowLineSize;
    }

    public GregorianCalendar getDate() {
        return this.date;
    }

    public int getDateColor() {
        return this.dateColor;
    }

    public String getDescription() {
        return this.description;
    }

    public int getDescriptionColor() {
        return this.descriptionColor;
    }

    public MoonViewingTimesAdjustmentView getFocusView() {
        return this.focusView;
    }

    /**
     * Overrides View.getId to return viewId, which only setId writes.
     */
    public int getId() {
        return this.viewId;
    }

    public int getImage() {
        return this.image;
    }

    public int getImageSize() {
        return this.imageSize;
    }

    public String getTitle() {
        return this.title;
    }

    public int getTitleColor() {
        return this.titleColor;
    }

    /**
     * Overrides View.setBackgroundColor but only stores the value, so nothing is painted.
     */
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBackgroundSize(int backgroundSize) {
        this.backgroundSize = backgroundSize;
    }

    public void setBelowLineColor(int belowLineColor) {
        this.belowLineColor = belowLineColor;
    }

    public void setBelowLineSize(int belowLineSize) {
        this.belowLineSize = belowLineSize;
    }

    /**
     * Stores the calendar and shows it through DateFormatter, with the flags fixed here.
     */
    public void setDate(GregorianCalendar date) {
        this.date = date;

        this.dateView.setText(DateFormatter.formatDateTime(this.context, date, true, false, false, true, true));
    }

    public void setDateColor(int dateColor) {
        this.dateColor = dateColor;
        this.dateView.setTextColor(dateColor);
    }

    public void setDescription(String description) {
        this.description = description;
        this.descriptionView.setText(description);
    }

    public void setDescriptionColor(int descriptionColor) {
        this.descriptionColor = descriptionColor;
        this.descriptionView.setTextColor(descriptionColor);
    }

    /**
     * Colors the connector above the row with one color resource for the first row and another for
     * every other row.
     */
    public void setFirst(boolean isFirst) {
        this.upperLine.setBackgroundColor(this.getResources().getColor(isFirst ? R.color.black_trans80 : R.color.darker_light_gray));
    }

    public void setFocusView(MoonViewingTimesAdjustmentView focusView) {
        this.focusView = focusView;
    }

    /**
     * Does not call the base setId, so the View's own id stays as it was.
     */
    public void setId(int id) {
        this.viewId = id;
    }

    /**
     * image is a drawable resource id, loaded through ContextCompat with the stored context.
     */
    public void setImage(int image) {
        this.image = image;
        this.imageView.setImageDrawable(ContextCompat.getDrawable(this.context, image));
    }

    public void setImageSize(int imageSize) {
        this.imageSize = imageSize;
    }

    /**
     * Colors the connector below the row with one color resource for the last row and another for
     * every other row.
     */
    public void setLast(boolean isLast) {
        this.lowerLine.setBackgroundColor(this.getResources().getColor(isLast ? R.color.black_trans80 : R.color.darker_light_gray));
    }

    /**
     * Takes a View visibility constant such as VISIBLE or GONE.
     */
    public void setSeeMoreVisibility(int visible) {
        this.seeMoreLayout.setVisibility(visible);
    }

    public void setTitle(String title) {
        this.title = title;
        this.titleView.setText(title);
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
        this.titleView.setTextColor(titleColor);
    }
}
