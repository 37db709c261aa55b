/*
 * Caches child views of a row in a SparseArray kept as the row's tag, so repeated lookups by id
 * skip findViewById; the tag must hold nothing else, since it is cast to SparseArray.
 */
package com.lorletra.proptt.upload.ui.adapter;

import android.util.SparseArray;
import android.view.View;

/**
 * 간단한 뷰홀더 구현
 */
public class ViewHolder {
    /**
     * 뷰의 태그에 뷰를 각각 보관해두고 즉각적으로 가져오는 Helper
     */
    public static <T extends View> T get(View view, int id) {
        SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();

        if (viewHolder == null) {
            viewHolder = new SparseArray<View>();
            view.setTag(viewHolder);
        }

        View childView = viewHolder.get(id);

        if (childView == null) {
            childView = view.findViewById(id);
            viewHolder.put(id, childView);
        }

        return (T) childView;
    }
}
