/*
 * RecyclerView adapter that shows each order as a card with its ID, status, timestamps, product,
 * quantity, responsible person and client details. The list is the caller's own object, so
 * removeItem and undoDelete change it directly. The expected sequence for deleting with undo is:
 * getOrder(position) to keep the order, then removeItem(position), then, if undone,
 * undoDelete(order, position) to put it back in the same place.
 */
package com.obderio.agropiesetgrcomanda.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obderio.agropiesetgrcomanda.Models.OrderModel;
import com.obderio.agropiesetgrcomanda.R;

import java.util.List;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.ViewHolder> {
    /**
     * Shared with the caller; the adapter never copies it.
     */
    List<OrderModel> list;

    public OrderAdapter(List<OrderModel> list) {
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false so the RecyclerView can add the row itself; the parent is still
        // passed so the layout params from the XML apply.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.orders_list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        OrderModel order = list.get(position);
        holder.orderIDTextView.setText(order.getOrderID());
        holder.orderStatusTextView.setText(order.getOrderStatus());
        holder.orderCreatedAtTextView.setText(order.getOrderCreatedAt());
        holder.orderUpdatedAtTextView.setText(order.getOrderUpdatedAt());
        holder.productIDTextView.setText(order.getProductID());
        holder.productNameTextView.setText(order.getProductName());
        holder.productQuantityTextView.setText(order.getProductQuantity());
        holder.responsiveNameTextView.setText(order.getResponsiveName());
        holder.clientNameTextView.setText(order.getClientName());
        holder.clientPhoneTextView.setText(order.getClientPhone());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Removes the order from the shared list and rebinds every row. Call getOrder first if the
     * order may need to be restored.
     */
    public void removeItem(int position) {
        list.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Inserts at the given index, shifting later orders down; a position greater than the list
     * size throws IndexOutOfBoundsException.
     */
    public void undoDelete(OrderModel order, int position) {
        list.add(position, order);
        notifyDataSetChanged();
    }

    /**
     * Reads the order without removing it, so it can be kept for undoDelete.
     */
    public OrderModel getOrder(int position) {
        return list.get(position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView orderIDTextView;
        TextView orderStatusTextView;
        TextView orderCreatedAtTextView;
        TextView orderUpdatedAtTextView;
        TextView productIDTextView;
        TextView productNameTextView;
        TextView productQuantityTextView;
        TextView responsiveNameTextView;
        TextView clientNameTextView;
        TextView clientPhoneTextView;

        /**
         * Looks up each TextView once, when the holder is created; onBindViewHolder then only sets
         * text.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            orderIDTextView = itemView.findViewById(R.id.order_id);
            orderStatusTextView = itemView.findViewById(R.id.order_status);
            orderCreatedAtTextView = itemView.findViewById(R.id.order_created_at);
            orderUpdatedAtTextView = itemView.findViewById(R.id.order_updated_at);
            productIDTextView = itemView.findViewById(R.id.product_id);
            productNameTextView = itemView.findViewById(R.id.product_name);
            productQuantityTextView = itemView.findViewById(R.id.product_quantity);
            responsiveNameTextView = itemView.findViewById(R.id.responsive);
            clientNameTextView = itemView.findViewById(R.id.client_name);
            clientPhoneTextView = itemView.findViewById(R.id.client_phone);
        }
    }
}
