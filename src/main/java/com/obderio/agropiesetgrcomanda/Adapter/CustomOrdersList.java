/*
 * Shows a list of orders, one row per order, and filters it in place by a search string. The
 * constructor keeps the caller's list as the one being shown, and keeps a private copy of every
 * order it was given. getCount, getItem and getView all read the shown list. filter empties the
 * shown list, refills it from the copy, then calls notifyDataSetChanged so the list view redraws.
 * Because the shown list is the caller's own object, filtering also changes what the caller sees
 * in that list.
 */
package com.obderio.agropiesetgrcomanda.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obderio.agropiesetgrcomanda.Models.OrderModel;
import com.obderio.agropiesetgrcomanda.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CustomOrdersList extends BaseAdapter {
    /**
     * Every order present at construction, in its original order; filter always rebuilds from
     * this, so later changes to the caller's list are not picked up here.
     */
    ArrayList<OrderModel> arrayList;
    Context context;
    /**
     * The rows currently shown; the same object the caller passed in, not a copy.
     */
    List<OrderModel> modelList;
    LayoutInflater inflater;

    public CustomOrdersList(Context ctx, List<OrderModel> modelList) {
        this.context = ctx;
        this.modelList = modelList;
        this.arrayList = new ArrayList<>();
        this.arrayList.addAll(this.modelList);
        this.inflater = LayoutInflater.from(this.context);
    }

    /**
     * Holds the row's TextViews so a recycled row does not need nine findViewById lookups again.
     */
    public class ViewHolder {
        TextView denMarfa;
        TextView managerName;
        TextView dateOrder;
        TextView lastModOrder;
        TextView clientName;
        TextView cantMarfa;
        TextView statusOrder;
        TextView orderId;
        TextView codMarfa;
    }

    @Override
    public int getCount() {
        return modelList.size();
    }

    @Override
    public Object getItem(int position) {
        return modelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            // Inflated with a null parent, so the root's layout params from the XML are not
            // applied; rows are reused through the view tag below.
            view = inflater.inflate(R.layout.custom_orders_list, null);
            holder.denMarfa = view.findViewById(R.id.denMarfa);
            holder.managerName = view.findViewById(R.id.managerName);
            holder.dateOrder = view.findViewById(R.id.dateOrder);
            holder.lastModOrder = view.findViewById(R.id.lastModOrder);
            holder.cantMarfa = view.findViewById(R.id.cantMarfa);
            holder.statusOrder = view.findViewById(R.id.statusOrder);
            holder.clientName = view.findViewById(R.id.clientName);
            holder.orderId = view.findViewById(R.id.orderId);
            holder.codMarfa = view.findViewById(R.id.codMarfa);
            // The holder rides on the row, so the else branch can get it back when the list view
            // passes the row in again.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Every field is rebound on each call, including for recycled rows, so no text from a
        // previous position stays on screen.
        holder.denMarfa.setText(modelList.get(position).getProductName());
        holder.managerName.setText(modelList.get(position).getResponsiveName());
        holder.dateOrder.setText(modelList.get(position).getOrderCreatedAt());
        holder.lastModOrder.setText(modelList.get(position).getOrderUpdatedAt());
        holder.cantMarfa.setText(modelList.get(position).getProductQuantity());
        holder.statusOrder.setText(modelList.get(position).getOrderStatus());
        holder.clientName.setText(modelList.get(position).getClientName());
        holder.orderId.setText(modelList.get(position).getOrderID());
        holder.codMarfa.setText(modelList.get(position).getProductID());

        return view;
    }

    @SuppressLint("DefaultLocale")
    public void filter(String charText) {
        // Lowercases the query with the device locale, and lowercases each field the same way, so
        // matching ignores case; for example "ion" matches client "Ion Pop".
        charText = charText.toLowerCase(Locale.getDefault());
        modelList.clear();
        // An empty query restores every order from the snapshot.
        if (charText.length() == 0) {
            modelList.addAll(arrayList);
        } else {
            // The else-if chain adds an order at most once, even when it matches client name,
            // product name and product ID at the same time.
            for (OrderModel order : arrayList) {
                if (order.getClientName().toLowerCase(Locale.getDefault()).contains(charText)) {
                    modelList.add(order);
                } else if (order.getProductName().toLowerCase(Locale.getDefault()).contains(charText)) {
                    modelList.add(order);
                } else if (order.getProductID().toLowerCase(Locale.getDefault()).contains(charText)) {
                    modelList.add(order);
                }
            }
        }
        // Without this call the list view would keep drawing the old rows.
        notifyDataSetChanged();
    }
}
