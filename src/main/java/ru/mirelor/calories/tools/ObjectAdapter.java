/*
 * List adapter that shows arbitrary objects by reading named fields or getters through reflection
 * and writing their values into views of a row layout. It keeps the full list and a filtered copy.
 * Once a filter has published results, reads go to the filtered list and mutations update both,
 * until setItems resets this. The mutating methods and the filter's snapshot share the adapter's
 * monitor. Rows can alternate between two background drawables, and a ViewBinder can take over
 * binding of single fields.
 */
package ru.mirelor.calories.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ObjectAdapter<T> extends BaseAdapter implements Filterable {
	private final int itemLayout;
	private final Class<T> objClass;
	/**
	 * Field names to read from each item, paired by index with the view IDs in to; when to is
	 * null, every value is written to the row's root view.
	 */
	private final String[] from;
	private final int[] to;
	private final LayoutInflater inflater;
	private final Context context;
	/**
	 * Field used for filter matching; when it is null or empty, the item's toString is matched
	 * instead.
	 */
	private String filterFieldName;

	private List<T> items;
	private List<T> filteredItems;
	/**
	 * Set by the first published filter result and cleared only by setItems; while it is true,
	 * getItem, getCount and getItems use filteredItems.
	 */
	private boolean filtered;

	/**
	 * Drawable resource IDs for alternating rows; striping applies only when both are nonzero.
	 */
	private int evenColor = 0;
	private int oddColor = 0;

    private ViewBinder<T> viewBinder;

    public ObjectAdapter(Context context, Class<T> objClass, List<T> items, int itemLayout, String from) {
		this(context, objClass, items, itemLayout, new String[] {from}, null);
	}
	
	public ObjectAdapter(Context context, Class<T> objClass, List<T> items, int itemLayout, String[] from, int[] to) {
		super();
		this.objClass = objClass;
		this.items = items;
		this.itemLayout = itemLayout;
		this.from = from;
		this.to = to;
		inflater = LayoutInflater.from(context);
		filtered = false;
		this.context = context;
	}

	/**
	 * Tries a declared field first, then getX(), then isX(); fieldName must be non-empty. Only
	 * members declared on objClass itself are found, not inherited ones. Any failure yields null,
	 * which getView treats as nothing to show. For example, calories tries the field calories,
	 * then getCalories, then isCalories.
	 */
	private Object getFieldValue(T item, String fieldName) {
		try {
			Field f = objClass.getDeclaredField(fieldName);
			f.setAccessible(true);
			return f.get(item);
		} catch (NoSuchFieldException nsfe) {
			// проверяем getter
			String getterName = "get" + fieldName.substring(0,1).toUpperCase() + fieldName.substring(1);
			try {
				Method m = objClass.getDeclaredMethod(getterName);
				return m.invoke(item);
			} catch (NoSuchMethodException nsme) {
				String getterName2 = "is" + fieldName.substring(0,1).toUpperCase() + fieldName.substring(1);
				try {
					return objClass.getDeclaredMethod(getterName2).invoke(item);
				} catch (NoSuchMethodException nsme2) {
					return null;
				} catch (InvocationTargetException ite) {
				} catch (IllegalAccessException iae) {
				}
			} catch (InvocationTargetException ite) {
			} catch (IllegalAccessException iae) {
			}
		} catch (IllegalAccessException iae) {
			return null;
		}

		return null;
	}
	
	private void setViewValue(View view, Object value) {
		final DecimalFormat df = new DecimalFormat();
		df.setDecimalSeparatorAlwaysShown(false);
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');

		df.setDecimalFormatSymbols(symbols);
		// Doubles are formatted with '.' as the separator and no trailing separator, so 250.0
		// shows as 250 and 12.5 as 12.5; other values use toString.
		String str = (value.getClass().equals(Double.TYPE) || value.getClass().equals(Double.class)) ?
				df.format(value) : value.toString();
		
		if (view instanceof TextView) {
			((TextView)view).setText(str);
		} else if (view instanceof EditText) {
			((EditText)view).setText(str);
		}
	}
	
	/**
	 * While filtered, the item is added to both lists, so it shows at once even if it doesn't
	 * match the current constraint. A null items list makes this a no-op.
	 */
	public synchronized void addItem(T item) {
		if (items != null) {
			items.add(item);
			if (filtered)
				filteredItems.add(item);
			notifyDataSetChanged();
		}
	}
	
	public synchronized void addItemFirst(T item) {
		if (items != null) {
			items.add(0, item);
			if (filtered)
				filteredItems.add(0, item);
			notifyDataSetChanged();
		}
	}

	public synchronized void clear() {
		items.clear();
		if (filtered)
			filteredItems.clear();
		notifyDataSetInvalidated();
	}

	public boolean containsItem(T item) {
		if (filtered) {
			return filteredItems.contains(item);
		} else {
			return items.contains(item);
		}
	}

	@Override
	public int getCount() {
		if (filtered) {
			return filteredItems != null ? filteredItems.size() : 0;
		} else {
			return items != null ? items.size() : 0;
		}
	}

	public int getEvenColor() {
		return evenColor;
	}

	@Override
	public Filter getFilter() {
		// Each call returns a new Filter: performFiltering runs on the filter's worker thread and
		// publishResults on the UI thread.
		return new Filter() {
            private String getStringValue(Object value) {
                // Null becomes an empty string and doubles get the same formatting as
                // setViewValue, so matching is against the text the row shows.
                return value == null ? "" : (value.getClass().equals(Double.TYPE) || value.getClass().equals(Double.class)) ?
                        new DecimalFormat() {{
                            setDecimalSeparatorAlwaysShown(false);
                            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                            symbols.setDecimalSeparator('.');
                            setDecimalFormatSymbols(symbols);
                        }}.format(value).toString() : value.toString();
            }

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults result = new FilterResults();
				List<T> foundItems = new ArrayList<>();
				// The UI thread may add or remove items while this runs, so a copy is taken under
				// the lock that those methods hold.
				List<T> source;
				synchronized (ObjectAdapter.this) {
					source = new ArrayList<>(items);
				}
				if (constraint != null && constraint.length() != 0) {
					// Both the query and the field text are lowercased and have ё mapped to е, so
					// either spelling matches.
					String constr = constraint.toString().toLowerCase().replace('\u0451','\u0435').
                            toString().trim();
					String[] parts = constr.split("\\s");

					int increment = 0;
					// Items whose text starts with the whole query go to the front in their
					// original order, via increment, and other matches are appended after them.
					// With two or more words, only the first two must each appear somewhere; with
					// one word, a substring match is enough. For example, the query rice bo puts
					// rice boiled first as a prefix match and boiled rice after it as a word
					// match.
					for (Iterator<T> it = source.iterator(); it.hasNext();) {
						T obj = it.next();

						String itStr = ObjectAdapter.this.filterFieldName != null && !ObjectAdapter.this.filterFieldName.isEmpty() ?
                                getStringValue(getFieldValue(obj, ObjectAdapter.this.filterFieldName)).
                                toLowerCase().replace('\u0451','\u0435') : obj.toString();
						if (itStr.indexOf(constr) == 0) {
							foundItems.add(increment++, obj);
						} else {
							if(parts.length>=2) {
								//искомая строка более 1го слова
								if(itStr.contains(parts[0]) && itStr.contains(parts[1])) { //search for 2 words
									foundItems.add(obj);
								}
							} else { //одно слово
								if(itStr.contains(constr))
									foundItems.add(obj);
							}
						}
					}
				}
				else
					foundItems.addAll(source);

				result.values = foundItems;
				result.count = foundItems.size();

				return result;	
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Created on the first result and refilled in place afterwards, so a list obtained
				// from getItems sees the new contents.
				if (filteredItems == null) {
					filteredItems = new ArrayList<>();
				}
				filteredItems.clear();
				filteredItems.addAll((List<T>)results.values);
				filtered = true;
				if (results.count > 0)
					notifyDataSetChanged();
				else
					notifyDataSetInvalidated();
			}
		};
	}

	public String getFilterFieldName() {
		return filterFieldName;
	}

	@Override
	public T getItem(int position) {
		if (filtered) {
			return filteredItems.get(position);
		} else {
			return items.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the ID, so IDs change when filtering reorders the rows.
		return position;
	}
	
	public List<T> getItems() {
		if (filtered) {
			return filteredItems;
		} else {
			return items;
		}
	}

	public int getOddColor() {
		return oddColor;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(itemLayout, parent, false);
		}
		if (this.evenColor != 0 && this.oddColor != 0) {
			// True for even positions, so position 0 gets oddColor: rows are counted from 1.
			if ((position + 1) % 2 > 0) {
				v.setBackgroundDrawable(this.context.getResources().getDrawable(this.oddColor));
			} else {
				v.setBackgroundDrawable(this.context.getResources().getDrawable(this.evenColor));
			}
		}
		T item = getItem(position);
		// When to is null, every field writes to the same root view, so with several names the
		// last non-null value is what remains shown.
		for (int i = 0; i < from.length; i++) {
			View fieldView;
			if (to == null) {
				fieldView = v;
			} else {
				fieldView = v.findViewById(to[i]);
			}
			Object fieldValue = getFieldValue(item, from[i]);
			if (viewBinder != null) {
                // textRepresentation receives the field name, not the value as text. On a false
                // return, default binding happens only for non-null values.
                boolean bound = viewBinder.setViewValue(fieldView, fieldValue, from[i], position, v, item);
                if (!bound && fieldValue != null) {
                    setViewValue(fieldView, fieldValue);
                }
			} else {
				if (fieldValue != null) 
					setViewValue(fieldView, fieldValue);
			}
		}

		return v;
	}

    public ViewBinder getViewBinder() {
        return viewBinder;
    }

	/**
	 * Removes the first element equal to item from each list.
	 */
	public synchronized void removeItem(T item) {
		if (items != null) {
			items.remove(item);
			if (filtered)
				filteredItems.remove(item);
			notifyDataSetChanged();
		}
	}

	public void setEvenColor(int evenColor) {
		this.evenColor = evenColor;
	}

	public void setFilterFieldName(String filterFieldName) {
		this.filterFieldName = filterFieldName;
	}

	/**
	 * Replaces the backing list and drops the filter state, so the earlier results stop showing
	 * until the filter runs again; a null list counts as empty.
	 */
	public void setItems(List<T> items) {
		this.items = items;
		this.filtered = false;
		if (items == null) {
			notifyDataSetInvalidated();
		} else {
			notifyDataSetChanged();
		}
	}

	public void setOddColor(int oddColor) {
		this.oddColor = oddColor;
	}

    public void setViewBinder(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }

	/**
	 * Replaces the first element equal to item with item itself at the same index, also in
	 * filteredItems while filtered, so the row picks up the new instance's values. With no match,
	 * the lists stay unchanged but listeners are still notified.
	 */
	public synchronized void updateItem(T item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).equals(item)) {
				items.remove(i);
				items.add(i, item);
				break;
			}
		}
		if (filtered) {
			for (int i = 0; i < filteredItems.size(); i++) {
				if (filteredItems.get(i).equals(item)) {
					filteredItems.remove(i);
					filteredItems.add(i, item);
					break;
				}
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Called once per field in getView with the target view, the raw value (possibly null), the
	 * field name, the position, the row and the item; returns true once it has set the view.
	 */
	public interface ViewBinder<T> {
		public boolean setViewValue(View view, Object data, String textRepresentation, 
				int position, View row, T item);
	}
}
