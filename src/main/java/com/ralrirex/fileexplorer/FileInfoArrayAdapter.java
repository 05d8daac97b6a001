/*
 * Lists FileInfo entries as rows built in code. Each row is a white LinearLayout holding one black
 * TextView, and a directory's name gets a trailing slash. Rows the list hands back for recycling
 * are reused, and only their text is rewritten.
 */
package com.ralrirex.fileexplorer;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class FileInfoArrayAdapter extends ArrayAdapter<FileInfo>
{
    private List<FileInfo> m_listFileInfo = null;

    public FileInfoArrayAdapter(Context context, List<FileInfo> listFileInfo)
    {
        // The resource id is -1 because getView builds each row itself, so ArrayAdapter's own
        // layout inflation is never reached.
        super(context, -1, listFileInfo);
        m_listFileInfo = listFileInfo;
    }

    @Override
    public FileInfo getItem(int position)
    {
        return m_listFileInfo.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A row is built only when the list has no recycled view to hand over; otherwise the
        // existing row is filled again.
        if (null == convertView)
        {
            Context context = getContext();
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setPadding(10, 10, 10, 10);
            linearLayout.setBackgroundColor(Color.WHITE);

            TextView textViewName = new TextView(context);
            // The tag is how a recycled row's TextView is found again further down, since the row
            // keeps no other reference to it.
            textViewName.setTag("text");
            textViewName.setTextColor(Color.BLACK);
            textViewName.setPadding(10, 10, 10, 10);
            linearLayout.addView(textViewName);
            convertView = linearLayout;
        }

        FileInfo fileInfo = m_listFileInfo.get(position);
        TextView textViewName = (TextView) convertView.findViewWithTag("text");
        // A directory gets a trailing "/" so it stands apart from files in the list.
        if (fileInfo.getFile().isDirectory())
        {
            textViewName.setText(fileInfo.getName() + "/");
        }
        else
        {
            textViewName.setText(fileInfo.getName());
        }

        return convertView;
    }
}
