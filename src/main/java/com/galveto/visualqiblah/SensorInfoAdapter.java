/*
 * Turns each SensorInfo into a list row, reusing the row view the list passes back. The title
 * comes from a string resource looked up by name at run time, so a type key without a matching
 * resource still shows, as its bare key.
 */
package com.galveto.visualqiblah;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/** A row per sensor: its type as a title ("sensor_" + type key string), then its properties. */
public class SensorInfoAdapter extends ArrayAdapter<SensorInfo> {

  public SensorInfoAdapter(Context context, List<SensorInfo> sensors) {
    super(context, 0, sensors);
  }

  @Override
  public View getView(int position, View row, ViewGroup parent) {
    if (row == null) {
      row = LayoutInflater.from(getContext()).inflate(R.layout.row_sensor_info, parent, false);
    }
    SensorInfo info = getItem(position);
    Context ctx = getContext();
    // getIdentifier answers 0 when no string named, say, sensor_light exists; the raw key is then
    // shown instead.
    int title = ctx.getResources().getIdentifier("sensor_" + info.type, "string", ctx.getPackageName());
    ((TextView) row.findViewById(R.id.tvSensorType)).setText(title != 0 ? ctx.getString(title) : info.type);
    ((TextView) row.findViewById(R.id.tvSensorDetails)).setText(ctx.getString(R.string.sensor_details,
        info.name, info.vendor, info.version, info.maxRange, info.resolution, info.power));
    return row;
  }
}
