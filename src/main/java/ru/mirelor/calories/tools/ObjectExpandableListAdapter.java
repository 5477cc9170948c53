package ru.mirelor.calories.tools;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;

/**
 * The expandable form of ObjectAdapter: each item is a pair of a group object G and the list of
 * its children C. Named fields of G and of C are mapped onto the group and child row views by
 * reflection, the same way ObjectAdapter maps them. The list given to setItems is kept, not
 * copied, so removing a child or a group here removes it from the caller's list too.
 */
public class ObjectExpandableListAdapter<G, C> extends BaseExpandableListAdapter {
	private final Class<G> groupClass;
	private final Class<C> childClass;
	private final int groupLayout;
	private final String[] groupFrom;
	private final int[] groupTo;
	private final int childLayout;
	private final String[] childFrom;
	private final int[] childTo;
	private final LayoutInflater inflater;

	private List<Pair<G, List<C>>> items;

	private ViewBinder<G, C> viewBinder;

	public ObjectExpandableListAdapter(Context context, Class<G> groupClass, Class<C> childClass,
									   List<Pair<G, List<C>>> items,
									   int groupLayout, String[] groupFrom, int[] groupTo,
									   int childLayout, String[] childFrom, int[] childTo) {
		super();
		this.groupClass = groupClass;
		this.childClass = childClass;
		this.items = items;
		this.groupLayout = groupLayout;
		this.groupFrom = groupFrom;
		this.groupTo = groupTo;
		this.childLayout = childLayout;
		this.childFrom = childFrom;
		this.childTo = childTo;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Lookup order is the declared field, then getX(), then isX(), as in ObjectAdapter. Only
	 * members declared on the class itself are found. Any failure yields null.
	 */
	private static Object getFieldValue(Class<?> objClass, Object item, String fieldName) {
		try {
			Field f = objClass.getDeclaredField(fieldName);
			f.setAccessible(true);
			return f.get(item);
		} catch (NoSuchFieldException nsfe) {
			String name = fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
			for (String getterName : new String[]{"get" + name, "is" + name}) {
				try {
					Method m = objClass.getDeclaredMethod(getterName);
					return m.invoke(item);
				} catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException ignored) {
				}
			}
		} catch (IllegalAccessException iae) {
			return null;
		}
		return null;
	}

	/**
	 * Doubles print with '.' as the separator, no trailing separator and at most three fraction
	 * digits; other values print with toString().
	 */
	private static void setViewValue(View view, Object value) {
		final DecimalFormat df = new DecimalFormat();
		df.setDecimalSeparatorAlwaysShown(false);
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(symbols);
		String str = (value instanceof Double) ? df.format(value) : value.toString();

		if (view instanceof TextView) {
			((TextView) view).setText(str);
		} else if (view instanceof EditText) {
			((EditText) view).setText(str);
		}
	}

	public List<Pair<G, List<C>>> getItems() {
		return items;
	}

	/**
	 * A null list shows an empty list.
	 */
	public void setItems(List<Pair<G, List<C>>> items) {
		this.items = items;
		if (items == null) {
			notifyDataSetInvalidated();
		} else {
			notifyDataSetChanged();
		}
	}

	public ViewBinder<G, C> getViewBinder() {
		return viewBinder;
	}

	public void setViewBinder(ViewBinder<G, C> viewBinder) {
		this.viewBinder = viewBinder;
	}

	/**
	 * The children of the group at this position, the list itself.
	 */
	public List<C> getGroupChilds(int groupPosition) {
		return items.get(groupPosition).second;
	}

	public void removeChild(int groupPosition, int childPosition) {
		items.get(groupPosition).second.remove(childPosition);
		notifyDataSetChanged();
	}

	public void removeGroup(int groupPosition) {
		items.remove(groupPosition);
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<C> children = items.get(groupPosition).second;
		return children != null ? children.size() : 0;
	}

	@Override
	public G getGroup(int groupPosition) {
		return items.get(groupPosition).first;
	}

	@Override
	public C getChild(int groupPosition, int childPosition) {
		return items.get(groupPosition).second.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(groupLayout, parent, false);
		}
		G group = getGroup(groupPosition);
		for (int i = 0; i < groupFrom.length; i++) {
			View fieldView = groupTo == null ? v : v.findViewById(groupTo[i]);
			Object fieldValue = getFieldValue(groupClass, group, groupFrom[i]);
			boolean bound = viewBinder != null && viewBinder.setGroupViewValue(fieldView, fieldValue,
					groupFrom[i], isExpanded, groupPosition, v, group);
			// A null value leaves the view untouched, as in ObjectAdapter.
			if (!bound && fieldValue != null) {
				setViewValue(fieldView, fieldValue);
			}
		}
		return v;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(childLayout, parent, false);
		}
		C child = getChild(groupPosition, childPosition);
		for (int i = 0; i < childFrom.length; i++) {
			View fieldView = childTo == null ? v : v.findViewById(childTo[i]);
			Object fieldValue = getFieldValue(childClass, child, childFrom[i]);
			boolean bound = viewBinder != null && viewBinder.setChildViewValue(fieldView, fieldValue,
					childFrom[i], false, groupPosition, childPosition, v, child);
			if (!bound && fieldValue != null) {
				setViewValue(fieldView, fieldValue);
			}
		}
		return v;
	}

	/**
	 * Return true to skip default binding. fieldVal may be null.
	 */
	public interface ViewBinder<G, C> {
		boolean setChildViewValue(View view, Object fieldVal, String colName, boolean isGroup,
								  int groupPosition, int childPosition, View row, C item);

		boolean setGroupViewValue(View view, Object fieldVal, String colName, boolean activated,
								  int groupPosition, View row, G obj);
	}
}
