/*
 * Backs a grid of chat entries, binding each XChatItem's icon resource and title into a recycled
 * `grid_item` view. The list is held by reference, so a caller that changes it should then call
 * notifyDataSetChanged.
 */
package com.zalrano.mani.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrano.mani.R;

import java.util.List;

public class XChatAdapter extends BaseAdapter {
    private List<XChatItem> mItems;
    private Context mCntx;

    public XChatAdapter(Context cntx, List<XChatItem> items){
        mCntx = cntx;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end return null instead of throwing; negative positions still
        // go to List.get.
        if( position >= mItems.size() ) {
            return null;
        }else{
            return mItems.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids follow the item's place in the list rather than the
        // item itself.
        return position;
    }

    /**
     * Caches the two child views so recycled cells skip findViewById.
     */
    private static class GridItemHolder {
        ImageView mIconView;
        TextView mTitleView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // getView reads `mItems.get(position)` directly, so it expects a position below getCount.
        LayoutInflater inflater = LayoutInflater.from(mCntx);
        GridItemHolder holder= null;

        XChatItem item = mItems.get(position);
        // A new cell is inflated and tagged with its holder only when there is nothing to recycle;
        // a recycled cell gets its holder back from the tag.
        if( convertView == null ) {
            convertView = inflater.inflate(R.layout.grid_item, null);
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            holder = new GridItemHolder();
            holder.mIconView = (ImageView) convertView.findViewById(R.id.gridIcon);
            holder.mTitleView = (TextView) convertView.findViewById(R.id.gridTitle);
            convertView.setTag(holder);
        } else {
            holder = (GridItemHolder)convertView.getTag();
        }

        // getmIcon must return a drawable resource id, because it is resolved through the
        // context's resources on every bind.
        holder.mIconView.setImageDrawable(mCntx.getResources().getDrawable(item.getmIcon()));
        holder.mTitleView.setText(item.getmTitle());

        return convertView;
    }
}
