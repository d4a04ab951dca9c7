/*
 * Backs a list with an in-memory ArrayList: getView inflates or reuses a row, wraps it in a
 * BaseAdapterHelper and lets the subclass's convert fill it from the item at that position.
 */
package com.hj720.helper.vendor.joanzapata;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter whose rows inflate one item layout and are filled by convert.
 */
public abstract class QuickAdapter<T> extends BaseAdapter {

    private final Context context;
    private final int layoutResId;
    private final List<T> data = new ArrayList<T>();

    public QuickAdapter(Context context, int layoutResId) {
        this.context = context;
        this.layoutResId = layoutResId;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old texts, so convert must set every view it uses on each call.
        if (convertView == null) {
            // Inflating against parent without attaching gives the row the list's layout params.
            convertView = LayoutInflater.from(context).inflate(layoutResId, parent, false);
        }
        convert(new BaseAdapterHelper(convertView), getItem(position));
        return convertView;
    }

    public void add(T elem) {
        data.add(elem);
        // Each add notifies the list, so adding n items triggers n refreshes.
        notifyDataSetChanged();
    }

    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }

    protected abstract void convert(BaseAdapterHelper helper, T item);
}
