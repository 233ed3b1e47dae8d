/*
 * Adapts a list of maps to text-only rows showing the title, content and createDate values as
 * given. A recycled row reuses the view holder kept in its tag, so findViewById runs only when a
 * row is first inflated.
 */
package com.rt.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rt.main.R;

import java.util.List;
import java.util.Map;

public class MyAdapter4 extends BaseAdapter {
    private Activity activity;
    /**
     * Held by reference; the adapter only reads it, by position.
     */
    private List<Map<String, String>> dataList;
    private LayoutInflater mInflater = null;

    
    public MyAdapter4(Activity activity, List<Map<String, String>> dataList) {
    	mInflater= LayoutInflater.from(activity);
        this.activity=activity;
        this.dataList=dataList;
    }
    
    @Override
    public int getCount() {
        // One row per map; the list must not be null.
        return dataList.size();
    }
    
    @Override
    public Object getItem(int position) {
        // Returns the position rather than the map.
        return position;
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Map<String,String> map=dataList.get(position);

        ViewHold holder;
        if (convertView == null) {
            holder=new ViewHold();
            convertView=mInflater.inflate(R.layout.list_item_4, null);
            
            holder.title = (TextView)convertView.findViewById(R.id.title);
            holder.content = (TextView)convertView.findViewById(R.id.content);
            holder.createDate = (TextView)convertView.findViewById(R.id.createDate);
            
            convertView.setTag(holder);
        }else {
          holder = (ViewHold)convertView.getTag();
        }

        // A missing key leaves the text empty, since setText treats null as an empty string.
        holder.title.setText(map.get("title"));
        holder.content.setText(map.get("content"));
        holder.createDate.setText(map.get("createDate"));

        return convertView;
    }


    
    /**
     * Holds the three text views of a row so a recycled row needs no lookup.
     */
    public final class ViewHold{
        public TextView title;
        public TextView content;
        public TextView createDate;
        
    }
}
