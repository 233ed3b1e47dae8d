/*
 * List adapter for merchant rows showing name, phone, address and a logo, one row per map in the
 * list. Values are read by the keys merchantName, linkPhone, merchantAddr and imageAddress. Rows
 * are recycled through a view holder kept in each row's tag. Remote logos load through
 * BitmapManager at 32 by 32 pixels, with the bundled logo as both placeholder and fallback.
 */
package com.rt.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rt.main.R;

import java.util.List;
import java.util.Map;

public class MyAdapter1 extends BaseAdapter {
    private Activity activity;
    /**
     * Held by reference, so changes the caller makes to the list show up after
     * notifyDataSetChanged.
     */
    private List<Map<String, String>> dataList;
    private LayoutInflater mInflater = null;

    
    public MyAdapter1(Activity activity, List<Map<String, String>> dataList) {
    	mInflater= LayoutInflater.from(activity);
        this.activity=activity;
        this.dataList=dataList;
    }
    
    @Override
    public int getCount() {
        return dataList.size();
    }
    
    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the row's map, so callers that need the data must look
        // up the map themselves.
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
        // Only a fresh row is inflated and searched for its children; a recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {
            holder=new ViewHold();
            convertView=mInflater.inflate(R.layout.list_item_1, null);
            
            holder.img= (ImageView)convertView.findViewById(R.id.img);
            holder.title = (TextView)convertView.findViewById(R.id.title);
            holder.phone = (TextView)convertView.findViewById(R.id.phone);
            holder.address = (TextView)convertView.findViewById(R.id.address);
            
            convertView.setTag(holder);
        }else {
          holder = (ViewHold)convertView.getTag();
        }
        
        String phone = map.get("linkPhone");
        String address = map.get("merchantAddr");
        

        holder.title.setText(map.get("merchantName"));
        // A missing key gives the literal text "null", for example "电话：null", because string
        // concatenation does not skip null.
        holder.phone.setText("电话："+phone);
        holder.address.setText("地址："+address);
        String imageAddress = map.get("imageAddress");
        if (imageAddress != null) {
        	imageAddress = imageAddress.trim();
        }
    
        Bitmap bmp=BitmapFactory.decodeResource(activity.getResources(), R.drawable.ydlogo);
        
        if(imageAddress!=null && !imageAddress.equals("") ){
        	// relative paths are served from the configured host
        	if(!imageAddress.contains("http://") && !imageAddress.contains("https://")){
        		imageAddress="http://"+Config.ip+imageAddress;
        	}
        	// The tag must be set before loadBitmap, which compares it when the download finishes
        	// and skips rows recycled for another URL.
        	holder.img.setTag(imageAddress);

            BitmapManager bm = BitmapManager.INSTANCE;
            // The placeholder is shared by all loads, so it is set again on every call.
            bm.setPlaceholder(bmp);
            bm.loadBitmap(imageAddress, holder.img,32,32,false );
            Log.e("Img1", imageAddress);
        }else{
        	// A row without an image shows the bundled logo directly, replacing any logo left
        	// behind by a recycled row.
        	holder.img.setImageBitmap(bmp);
        }

        return convertView;
    }


    
    /**
     * Caches the row's child views so getView avoids findViewById on recycled rows.
     */
    public final class ViewHold{
    	public ImageView img;
        public TextView title;
        public TextView phone;
        public TextView address;
        
    }
}
