package com.nornetor.utilities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The item count comes from the bitmap list alone, and both lists are indexed by the same
 * position.
 */
public class BitmapGridAdapter extends BaseAdapter {
    /////////////////////////////////////////////////////////////
    static class ViewHolder {
        int position = 0;
        ImageView image = null;
        TextView text = null;
    } // end of ViewHolder{}
    /////////////////////////////////////////////////////////////
    private Activity mContext;
    private List<Bitmap> m_bitmapList = new ArrayList<Bitmap>();
    private List<String>  m_stringList = new ArrayList<String>();
    private int m_width=0;
    private int m_height=0;

    ///////////////////////////////////////////////////////////////
    ///
    /// Constructor
    ///
    public BitmapGridAdapter(Activity context, int width, int height) {
        super();
        mContext = context;
        m_width=width;
        m_height=height;
    } // end of constructor method


    public int getCount() {
        return m_bitmapList.size();
    }

    /**
     * No item objects or ids are provided, so callers must work by position.
     */
    public Object getItem(int i)
    {
        return null;
    }

    public long getItemId(int i)
    {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        //
        // Use the ViewHolder pattern to optimise the performance of the grid.
        //
        View v = convertView;
        final ViewHolder viewHolder;
        // Size and holder are set up only when a view is inflated. Recycled views keep the size
        // they were given then.
        if (convertView == null) {
            // inflate the layout
            final LayoutInflater inflater = mContext.getLayoutInflater();
            v = inflater.inflate(R.layout.bitmapgriditem, parent, false);
            // well set up the ViewHolder
            viewHolder = new ViewHolder();
            viewHolder.text = (TextView) v.findViewById(R.id.icon_text);
            viewHolder.image = (ImageView) v.findViewById(R.id.image);

            // --- create a layout parameter object for the image, set it to the correct
            // ---    width and height
            ViewGroup.LayoutParams params = viewHolder.image.getLayoutParams();
            // Every image is forced to the width and height given to the constructor.
            params.height = m_height;
            params.width = m_width;
            viewHolder.image.setLayoutParams(params);

            // store the holder with the view.
            v.setTag(viewHolder);
        } else {
            // just use the viewHolder
            viewHolder = (ViewHolder) v.getTag();
        }

        final String text = m_stringList.get(position);
        final Bitmap bm = m_bitmapList.get(position);

        // A null text or bitmap leaves whatever a recycled view showed before.
        if (text != null) {
            viewHolder.text.setText(text);
        }

        if (bm != null) {
            Drawable d = new BitmapDrawable(bm);
            viewHolder.image.setBackgroundDrawable(d);
        }

        return v;
    } // end of getView()

    /**
     * Both lists must be appended together so positions match.
     */
    public void AddItemToList(Bitmap bm, String s) {
        m_bitmapList.add(bm);
        m_stringList.add(s);
    } // end of AddItemToList()

} // end of BitmapGridAdapter{}
