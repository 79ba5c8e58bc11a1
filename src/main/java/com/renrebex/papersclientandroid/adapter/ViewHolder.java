/*
 * Caches a list row and its children. The constructor inflates the layout and stores the holder as
 * the view's tag, and get reads the tag back to reuse a recycled row. getView finds a child by id
 * once and returns the cached one after that. setText and setImageByUrl return the holder so calls
 * can be chained.
 */
package com.renrebex.papersclientandroid.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrebex.papersclientandroid.tools.ImageUtils;

/**
 * 通用的ViewHolder: the row view keeps its holder as tag, and the holder keeps the child views it
 * has found.
 */
public class ViewHolder {
    private final SparseArray<View> mViews = new SparseArray<View>();
    private final View mConvertView;
    private final Context mContext;

    private ViewHolder(Context context, ViewGroup parent, int layoutId) {
        mContext = context;
        // Passing false means the row is not attached here; the parent only supplies layout
        // params, and the list adds the row itself.
        mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        mConvertView.setTag(this);
    }

    /** The holder of convertView, or a new row when there is none to reuse. */
    public static ViewHolder get(Context context, View convertView, ViewGroup parent,
            int layoutId, int position) {
        // A recycled view whose tag is not a holder is replaced by a new row. layoutId is not
        // checked against a reused row, and position is not used.
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
            return new ViewHolder(context, parent, layoutId);
        }
        return (ViewHolder) convertView.getTag();
    }

    public View getConvertView() {
        return mConvertView;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        // An id that is not found caches null, so the lookup repeats on every call for that id.
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        // Unchecked cast: asking for the wrong view type fails with a ClassCastException where the
        // caller assigns the result.
        return (T) view;
    }

    public ViewHolder setText(int viewId, String text) {
        TextView view = getView(viewId);
        view.setText(text);
        return this;
    }

    public ViewHolder setImageByUrl(int viewId, String url) {
        ImageView view = getView(viewId);
        ImageUtils.imgLoader(mContext).displayImage(url, view);
        return this;
    }
}
