/*
 * Binds each list item to one TextView in an inflated row layout. An optional ViewBinder can set
 * the row's text itself, and when it declines or is absent the item's own text is shown. The
 * constructors mirror ArrayAdapter's and keep the layout and TextView IDs so that getView can
 * inflate rows and find the view itself.
 */
package ru.mirelor.calories.tools;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class ArrayAdapterEx<T> extends ArrayAdapter<T> {
    private LayoutInflater inflater;
    /**
     * Row layout inflated in getView whenever no recycled view is passed in.
     */
    private int resource;
    /**
     * ID of the TextView inside the row. Constructors that don't take it leave it at 0, which
     * makes getView treat the whole row as the TextView.
     */
    private int textViewResourceId;

    private ViewBinder<T> viewBinder;

    public ArrayAdapterEx(Context context, int resource) {
        super(context, resource);
        inflater = LayoutInflater.from(context);
        this.resource = resource;
    }

    public ArrayAdapterEx(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
        inflater = LayoutInflater.from(context);
        this.resource = resource;
        this.textViewResourceId = textViewResourceId;
    }

    public ArrayAdapterEx(Context context, int resource, int textViewResourceId, List<T> objects) {
        super(context, resource, textViewResourceId, objects);
        inflater = LayoutInflater.from(context);
        this.resource = resource;
        this.textViewResourceId = textViewResourceId;
    }

    public ArrayAdapterEx(Context context, int resource, int textViewResourceId, T[] objects) {
        super(context, resource, textViewResourceId, objects);
        inflater = LayoutInflater.from(context);
        this.resource = resource;
        this.textViewResourceId = textViewResourceId;
    }

    public ArrayAdapterEx(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
        inflater = LayoutInflater.from(context);
        this.resource = resource;
    }

    public ArrayAdapterEx(Context context, int resource, T[] objects) {
        super(context, resource, objects);
        inflater = LayoutInflater.from(context);
        this.resource = resource;
    }

    /**
     * Reuses the recycled view when one is given, otherwise inflates a new row; false keeps it
     * unattached because the list view attaches rows itself.
     */
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;

        if (rowView == null) {
            rowView = inflater.inflate(resource, parent, false);
        }
        TextView textView;
        try {
            if (textViewResourceId == 0) {
                //  If no custom field is assigned, assume the whole resource is a TextView
                textView = (TextView) rowView;
            } else {
                //  Otherwise, find the TextView field within the layout
                textView = rowView.findViewById(textViewResourceId);
            }
        } catch (ClassCastException e) {
            // With no field ID and a row root that isn't a TextView, the cast fails and surfaces
            // as an IllegalStateException carrying the cause.
            Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
            throw new IllegalStateException(
                    "ArrayAdapter requires the resource ID to be a TextView", e);
        }

        T item = getItem(position);
        // The binder returns true when it has filled the row itself; false, or no binder at all,
        // falls through to the default text below.
        boolean bound = viewBinder == null ? false : viewBinder.setViewValue(textView, position, item, rowView);
        if (!bound) {
            // CharSequence items are set as they are, keeping any spans; other items show their
            // toString, so a null item throws a NullPointerException here.
            if (item instanceof CharSequence) {
                textView.setText((CharSequence) item);
            } else {
                textView.setText(item.toString());
            }
        }

        return rowView;
    }

    public ViewBinder<T> getViewBinder() {
        return viewBinder;
    }

    public void setViewBinder(ViewBinder<T> viewBinder) {
        this.viewBinder = viewBinder;
    }

    /**
     * Custom binding hook: gets the found TextView, the position, the item and the whole row, so
     * other views in the row can be set too, and returns whether it handled the row.
     */
    public static interface ViewBinder<T> {
        boolean setViewValue(TextView textView, int position, T item, View row);
    }
}
