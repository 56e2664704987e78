/*
 * Adapts parallel lists of bitmaps and names into list rows that show an image beside its name.
 * AddItemToList appends to both private lists and also to the ArrayAdapter's own list, which sets
 * the row count. Items must be added only through it to keep positions aligned.
 */
package com.nornetor.utilities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BitmapArrayAdapter extends ArrayAdapter<String> {
    public Activity mContext;

    public String selectedItem=new String();

    List<Bitmap> mBitmaps = new ArrayList<Bitmap>();
    List<String> mStrings = new ArrayList<String>();

    public BitmapArrayAdapter(Activity context) {
        super(context, R.layout.bitmaprow);
        mContext=context;
    }

    public void AddItemToList(Bitmap bm, String s) {
        mBitmaps.add(bm);
        mStrings.add(s);
        add(s);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater=mContext.getLayoutInflater();
        // A new row is inflated on every call; convertView is not reused.
        View row=inflater.inflate(R.layout.bitmaprow, parent, false);

        final TextView label=(TextView)row.findViewById(R.id.id_icontext);
        final ImageView imageViewIcon = (ImageView) row.findViewById(R.id.id_iconimage);

        if (label != null) {
            if (position < mStrings.size()) {
                String s = mStrings.get(position);

                // The display strips a trailing .png, so "dial.png" shows as "dial"; getText still
                // returns the full name.
                if (s.endsWith(".png")) {
                    s = s.substring(0, s.length() - 4);
                }

                label.setText(s);

                if (imageViewIcon != null) {
                    Bitmap bm = mBitmaps.get(position);
                    imageViewIcon.setImageBitmap(bm);
                }

            }
        }

        return(row);
    }

    /**
     * Returns the stored name unchanged, or null for a position outside the list.
     */
    public String getText(int position) {
        String s = null;
        if ((position>=0) && (position<mStrings.size())) {
            s = mStrings.get(position);
        }
        return s;
    }
}
