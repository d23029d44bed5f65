package com.quavaren.wallaby;

import android.view.View;

/**
 * Item clicks from a RecyclerView adapter, in the form of AdapterView.OnItemClickListener.
 */
public interface OnRecyclerAdapterItemClickListener {
    void onItemClick(View view, int position, long id);
}
