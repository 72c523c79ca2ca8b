/*
 * Binds one help topic per row. The title comes from the adapter's own items, and the image,
 * description and read-more HTML come from the parallel arrays at the same position. A row the
 * list passes back is reused, and a new row is inflated only when none is given.
 */
package com.galveto.visualqiblah;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galveto.visualqiblah.utils.DeviceSupport;

/**
 * A row per help topic from four parallel arrays: title, drawable name, description and the HTML
 * that the row's read-more button opens in HelpReadMoreActivity.
 */
public class HelpTopicAdapter extends ArrayAdapter<String> {
  /**
   * These are indexed by row position alongside the titles, so each must be at least as long as
   * the titles array.
   */
  private final String[] images, descriptions, readMore;

  public HelpTopicAdapter(Context context, String[] titles, String[] images, String[] descriptions,
      String[] readMore) {
    super(context, 0, titles);
    this.images = images;
    this.descriptions = descriptions;
    this.readMore = readMore;
  }

  @Override
  public View getView(final int position, View row, ViewGroup parent) {
    if (row == null) {
      row = LayoutInflater.from(getContext()).inflate(R.layout.row_help_topic, parent, false);
    }
    Context ctx = getContext();
    ((TextView) row.findViewById(R.id.tvHelpTitle)).setText(getItem(position));
    ((TextView) row.findViewById(R.id.tvHelpDescription)).setText(descriptions[position]);
    DeviceSupport.loadImage(ctx, images[position], null, row.findViewById(R.id.imgHelpTopic));
    // The lambda captures position, so a recycled row gets a new listener for its current topic on
    // every bind.
    row.findViewById(R.id.btnHelpReadMore).setOnClickListener(v -> ctx.startActivity(
        new Intent(ctx, HelpReadMoreActivity.class).putExtra("help_read_more_id", readMore[position])));
    return row;
  }
}
