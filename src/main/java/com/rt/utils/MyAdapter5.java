/*
 * Renders merchant rows from string maps, showing a name, a discount, a phone number, an address
 * and a picture. Row views are inflated once and reused through a ViewHold stored in the row's
 * tag. Each getView call refills the texts from the map keys and then resolves the picture. A
 * missing or blank picUrl shows the bundled logo. Any other value is made absolute when needed and
 * handed to BitmapManager.INSTANCE, with the logo as its placeholder.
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

public class MyAdapter5 extends BaseAdapter {
    private Activity activity;
    private List<Map<String, String>> dataList;
    private LayoutInflater mInflater = null;

    
    public MyAdapter5(Activity activity, List<Map<String, String>> dataList) {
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
        return position;
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A key missing from the map gives null, which the labelled concatenations below print as
        // "null".
        Map<String,String> map=dataList.get(position);

        ViewHold holder;
        if (convertView == null) {
            holder=new ViewHold();
            convertView=mInflater.inflate(R.layout.list_item_5, null);
            
            holder.picUrl= (ImageView)convertView.findViewById(R.id.picUrl);
            holder.merchant_name = (TextView)convertView.findViewById(R.id.merchant_name);
            holder.cheapInfo = (TextView)convertView.findViewById(R.id.cheapInfo);
            holder.telephone = (TextView)convertView.findViewById(R.id.telephone);
            holder.address = (TextView)convertView.findViewById(R.id.address);
            
            convertView.setTag(holder);
        }else {
          holder = (ViewHold)convertView.getTag();
        }

        holder.merchant_name.setText(map.get("merchant_name"));

        holder.cheapInfo.setText("优惠："+map.get("cheapInfo"));
        holder.telephone.setText("电话："+map.get("telephone"));
        holder.address.setText("地址："+map.get("address"));
        
        
        // Trimming makes a whitespace-only value count as empty in the check below.
        String picUrl = map.get("picUrl");
        if (picUrl != null) {
        	picUrl = picUrl.trim();
        }
        // The logo is decoded on every call and serves as either the placeholder or the final
        // image.
        Bitmap bmp=BitmapFactory.decodeResource(activity.getResources(), R.drawable.ydlogo);
        
        if (picUrl!=null && !picUrl.equals("")) {
        	// relative paths are served from the configured host
        	if(!picUrl.contains("http://") && !picUrl.contains("https://")){
        		picUrl="http://"+Config.ip+picUrl;
        	}
        	// The URL goes on the ImageView's tag; the row view's own tag holds the ViewHold.
        	holder.picUrl.setTag(picUrl);

            BitmapManager bm = BitmapManager.INSTANCE;
            // The placeholder is set on the shared singleton before each load, so every row sets
            // the same logo.
            bm.setPlaceholder(bmp);
            bm.loadBitmap(picUrl, holder.picUrl,32,32,false );
      	
        	Log.e("Img1", picUrl);
        } else{
        	// Setting the logo directly also replaces any picture left in a reused view.
        	holder.picUrl.setImageBitmap(bmp);
        }
        return convertView;
    }


    
    public final class ViewHold{
    	public ImageView picUrl;
        public TextView merchant_name;
        public TextView cheapInfo;
        public TextView telephone;
        public TextView address;
        
    }
}
