/*
 * Spinner adapter for a list of language items. The closed spinner and its drop-down list both go
 * through initView, so each entry looks the same in both places and shows only the item's language
 * text.
 */
package com.obderio.agropiesetgrcomanda.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obderio.agropiesetgrcomanda.Model.LanguageItem;
import com.obderio.agropiesetgrcomanda.R;

import java.util.ArrayList;

public class LanguageAdapter extends ArrayAdapter<LanguageItem> {
    public LanguageAdapter(@NonNull Context context, ArrayList<LanguageItem> languageList) {
        // Resource 0 is passed because both view methods inflate langs_spinner_item themselves.
        super(context, 0, languageList);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    private View initView(int position, View convertView, @NonNull ViewGroup parent) {

        // A row is inflated only when the spinner has none to reuse; a reused row is rebound
        // below.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.langs_spinner_item, parent, false
            );
        }
        TextView textViewName = convertView.findViewById(R.id.langsTXT);
        LanguageItem currentItem = getItem(position);
        // A null item leaves the row's text unchanged, which on a reused row is the previous
        // item's language.
        if (currentItem != null) {
            textViewName.setText(currentItem.getLanguage());
        }
        return convertView;
    }
}
