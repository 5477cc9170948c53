/*
 * Base for product list screens: inflates the shared products layout, stores it in rootView, and
 * forwards every change of the search field's text to the subclass's onSearch. The clear button
 * empties the field, which itself triggers onSearch with an empty string. Subclasses call this
 * onCreateView first and then find their own views in rootView.
 */
package ru.mirelor.calories.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;

import ru.mirelor.calories.R;
import ru.mirelor.calories.drower.fragments.BaseDrawerFragment;

public abstract class ProductBaseFragment extends BaseDrawerFragment {

    protected View rootView;
    protected EditText searchEditText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_products_base, container, false);
        searchEditText = rootView.findViewById(R.id.productsSearchEditText);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                onSearch(s.toString());
            }
        });

        Button searchClearBtn = rootView.findViewById(R.id.productsClearSearchBtn);
        searchClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEditText.setText("");
            }
        });

        return rootView;
    }

    /**
     * Called after each edit of the search text, including a clear; text is the whole current
     * content of the field.
     */
    protected abstract void onSearch(String text);
}
