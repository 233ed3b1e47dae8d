/*
 * Shows a list of strings as text rows and highlights at most one row, the one at selectPostion.
 * Each row view is inflated and styled once, then reused through the ViewHold kept in its tag.
 * getView then only refills the text and picks the background, so a new selection shows only when
 * the rows are next drawn.
 */
package com.rt.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rt.main.R;

import java.util.List;

public class MyAdapter3 extends BaseAdapter {
    private Activity activity;
    private List<String> dataList;
    private LayoutInflater mInflater = null;
    /**
     * Defaults used by the two-argument constructor; setTextSize reads the size as scaled sp.
     */
    private  int textSize=16 ;
    private  int textColor=Color.BLACK ;
    /**
     * pad1 to pad4 go to setPadding as left, top, right and bottom, in pixels.
     */
    private  int pad1=10;
    private  int pad2=15;
    private  int pad3=10;
    private  int pad4=15;
    
    /**
     * -1 matches no position, so no row is highlighted until a caller sets one.
     */
    private  int selectPostion=-1;
    
    
    public MyAdapter3(Activity activity, List<String> dataList) {
    	this.activity=activity;
        this.dataList=dataList;
        

        
        mInflater= LayoutInflater.from(activity);
    }
    
    public MyAdapter3(Activity activity, List<String> dataList,int textSize,int textColor,int pad1,int pad2,int pad3,int pad4) {
    	this.activity=activity;
        this.dataList=dataList;
        
    	this.textSize=textSize;
    	this.textColor=textColor;
    	this.pad1=pad1;
    	this.pad2=pad2;
    	this.pad3=pad3;
    	this.pad4=pad4;

        mInflater= LayoutInflater.from(activity);
    }
    
    @Override
    public int getCount() {
        // The list is held by reference, so later changes to it show up here on the next redraw.
        return dataList.size();
    }
    
    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the string at that position.
        return position;
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHold holder;
        if (convertView == null) {
            holder=new ViewHold();
            convertView=mInflater.inflate(R.layout.list_item_3, null);
            
            holder.title = (TextView)convertView.findViewById(R.id.title);
            // Styling is applied only when a view is first inflated, because reused views keep it.
            holder.title.setTextSize(textSize);
            holder.title.setTextColor(textColor);
            holder.title.setPadding(pad1, pad2, pad3, pad4);

            
            
            convertView.setTag(holder);
        }else {
          holder = (ViewHold)convertView.getTag();
        }
        holder.title.setText( dataList.get(position));
        // Both branches set a background because a reused view may still carry the highlight from
        // another position.
        if(position==selectPostion){
        	convertView.setBackgroundColor(0xffe0e0e0);
        }else{
        	convertView.setBackgroundColor(Color.TRANSPARENT);
        }

        return convertView;
    }
    
    public int getSelectPostion() {
		return selectPostion;
	}

	public void setSelectPostion(int selectPostion) {
		this.selectPostion = selectPostion;
	}



	public final class ViewHold{
        public TextView title;

    }
}
