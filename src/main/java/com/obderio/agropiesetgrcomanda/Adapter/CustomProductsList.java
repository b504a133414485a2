/*
 * Shows products in a list, building each row from four parallel string arrays read at the same
 * position: product ID, name, price ID and price. The item count comes from the productID array
 * given to the base adapter, so the other three arrays must be at least that long, or getView
 * throws ArrayIndexOutOfBoundsException.
 */
package com.obderio.agropiesetgrcomanda.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obderio.agropiesetgrcomanda.R;

public class CustomProductsList extends ArrayAdapter<String> {
    private final Context context;
    private final String[] productID;
    private final String[] productDen;
    private final String[] priceID;
    private final String[] productPrice;
    @SuppressLint("StaticFieldLeak")
    public View view;

    public CustomProductsList(Context context, String[] productID, String[] productDen, String[] priceID, String[] productPrice) {
        // The -1 resource ID is never used, because getView inflates its own layout; productID
        // serves as the item list and sets the count.
        super(context, -1, productID);
        this.context = context;
        this.productID = productID;
        this.productDen = productDen;
        this.priceID = priceID;
        this.productPrice = productPrice;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is ignored. The public field is left
        // holding the last row built.
        view = inflater.inflate(R.layout.custom_products_list, parent, false);
        TextView productID = view.findViewById(R.id.productID);
        TextView productDen = view.findViewById(R.id.productDen);
        TextView priceID = view.findViewById(R.id.priceID);
        TextView productPrice = view.findViewById(R.id.productPrice);

        productID.setText(this.productID[position]);
        productDen.setText(this.productDen[position]);
        priceID.setText(this.priceID[position]);
        productPrice.setText(this.productPrice[position]);
        return view;
    }
}
