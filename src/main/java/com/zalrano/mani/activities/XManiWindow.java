/*
 * Builds a drop-down popup that lists the watches held by XManiMgr. Tapping a row makes that watch
 * active and closes the popup. Each row's edit icon opens XBindActivity in edit mode. Each row's
 * delete icon asks for confirmation and then deletes the watch through XManiMgr. The list
 * reference is taken once in the constructor and shared by the adapter and the row-click handler.
 * The caller supplies the action for the add-watch row through setOnTitleClickListener.
 */
package com.zalrano.mani.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalrano.mani.R;
import com.zalrano.mani.data.XManiMgr;

import java.util.List;

public class XManiWindow 
{
    private Context mCntx;
    private ListView mListView;
    private LinearLayout mAddWatch;
    private PopupWindow popupWindow;
    /**
     * Taken from XManiMgr once in the constructor; the adapter and the row-click handler both
     * index into this same list, so a row position maps to the same watch in each.
     */
    private List<XManiMgr.XMani> mManis;
    
    public XManiWindow(Context cntx) 
    {
        mCntx = cntx;
        View view = LayoutInflater.from(mCntx).inflate(R.layout.mani_window, null);

        mAddWatch = (LinearLayout) view.findViewById(R.id.watchAdd);
        mListView = (ListView) view.findViewById(R.id.watchList);
        
        // 加载数据
        XManiMgr mgr = XManiMgr.getInstance();
        mManis = mgr.getManis();
        mListView.setAdapter(new XManiAdapter(mCntx));
        
        DisplayMetrics dm = cntx.getResources().getDisplayMetrics();
        // Width is three quarters of the screen, so a 1080 px wide display gives 810 px; height
        // follows the content.
        popupWindow = new PopupWindow(view, dm.widthPixels * 3/4, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(cntx.getResources().getDrawable(R.drawable.menu_background));
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {
                XManiMgr.XMani mani = mManis.get(position);
                XManiMgr mgr = XManiMgr.getInstance();
                // Selection is by serial number; the popup then closes.
                mgr.setActiveMani(mani.sn);

                dismiss();
            }
        });
    }

    public void setOnTitleClickListener(View.OnClickListener listener) 
    {
    	mAddWatch.setOnClickListener(listener);
    }
    
    public void showAsDropDown(View parent) 
    {	
        // Shown 2 px right of the anchor's lower-left corner. Focus and outside-touch are set
        // after showing, and update() applies them to the visible window so a tap outside closes
        // it.
        popupWindow.showAsDropDown(parent, 2, 0);

		//使其聚集
		popupWindow.setFocusable(true);
		//设置允许在外点击消失
		popupWindow.setOutsideTouchable(true);
		//刷新状态
		popupWindow.update();
    }
    
    public void dismiss() 
    {
        popupWindow.dismiss();
    }

    /** To edit the exist watch	
     */
    private void editMani(String sn)
    {
        // Opens the bind screen with the edit operation and the watch serial; the click handler
        // dismisses the popup right after.
        Intent intent = new Intent();
        intent.setClass(mCntx, XBindActivity.class);
        intent.putExtra(XBindActivity.MANI_OPERATE, XBindActivity.MANI_EDIT);
        intent.putExtra(XBindActivity.MANI_ID, sn);
        mCntx.startActivity(intent);
    }

    private void deleteMani(String sn)
    {
        // A null or empty serial does nothing and leaves the popup open.
        if(sn == null || sn.isEmpty()){
            return;
        }
        XManiMgr mgr = XManiMgr.getInstance();
        mgr.deleteMani(sn);
 
        dismiss();
    }

    /**
     * Reads the outer mManis directly; the item id is just the row position.
     */
    private class XManiAdapter extends BaseAdapter 
    {
        private Context mCntx;

        public XManiAdapter(Context cntx) 
        {
            mCntx = cntx;
        }

        @Override
        public int getCount() 
        {
            return mManis.size();
        }

        @Override
        public Object getItem(int position) 
        {
            return mManis.get(position);
        }

        @Override
        public long getItemId(int position) 
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            // A recycled row view is reused and only a missing one is inflated, so the text and
            // both listeners below are set again on every call to avoid showing a previous row's
            // data.
            if (convertView == null) 
            {
                convertView = LayoutInflater.from(mCntx).inflate(R.layout.mani_item, null);
            }
            
            final XManiMgr.XMani mani = (XManiMgr.XMani)getItem(position);

            TextView textView = (TextView) convertView.findViewById(R.id.maniName);
            textView.setText(mani.name);
            
            ImageView btnEdit = (ImageView) convertView.findViewById(R.id.maniEdit);
            ImageView btnDel  = (ImageView) convertView.findViewById(R.id.maniDelete);

            // One listener serves both icons and tells them apart by view id. It captures this
            // row's watch, and setting it again on a reused view replaces the listener bound to an
            // earlier row.
            View.OnClickListener mClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    switch(v.getId()){
                        case R.id.maniEdit:
                            editMani(mani.sn);
                            dismiss();
                            break;
                        case R.id.maniDelete:
                            // Deletion goes through a confirmation dialog naming the watch; only
                            // the positive button calls deleteMani, and cancel just closes the
                            // dialog.
                            AlertDialog.Builder builder = new AlertDialog.Builder(mCntx);
                            builder.setIconAttribute(android.R.attr.alertDialogIcon);
                            builder.setTitle("警告");
                            builder.setMessage("您确认需要删除 " + mani.name +" 吗?");
                            builder.setPositiveButton(R.string.appOK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    deleteMani(mani.sn);
                                }
                            });
                            builder.setNegativeButton(R.string.appCancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            });
                            builder.create().show();
                            break;
                    }
                }
            };

            btnEdit.setOnClickListener(mClickListener);
            btnDel.setOnClickListener(mClickListener);

            return convertView;
        }
    }
}
