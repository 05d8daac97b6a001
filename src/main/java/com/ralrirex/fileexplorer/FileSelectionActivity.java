/*
 * Shows a folder's subfolders and its files that have the requested extension, and lets the user
 * move up with ".." or down by tapping a folder. Tapping a file returns it as a Serializable File
 * extra and closes the screen. openDir rebuilds the shared list in place and tells the adapter the
 * data changed.
 */
package com.ralrirex.fileexplorer;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user pick a file with the extension "ext", starting in "initialdir", and returns it as
 * the extra "file". The first row, "..", goes up to the parent folder.
 */
public class FileSelectionActivity extends ListActivity
{
    private final List<FileInfo> m_listFileInfo = new ArrayList<FileInfo>();
    private FileInfoArrayAdapter m_adapter;
    private String m_strExt;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_strExt = getIntent().getStringExtra("ext");
        String strInitialDir = getIntent().getStringExtra("initialdir");
        File dir = strInitialDir == null ? null : new File(strInitialDir);
        // A missing or non-folder initialdir falls back to the external storage root.
        if (dir == null || !dir.isDirectory())
        {
            dir = Environment.getExternalStorageDirectory();
        }
        m_adapter = new FileInfoArrayAdapter(this, m_listFileInfo);
        setListAdapter(m_adapter);
        openDir(dir);
    }

    private void openDir(File dir)
    {
        setTitle(dir.getPath());
        m_listFileInfo.clear();
        // listFiles gives null for an unreadable folder, which leaves only ".." in the list.
        File[] files = dir.listFiles();
        if (files != null)
        {
            for (File file : files)
            {
                // Folders are always listed. A null ext lists every file, and the match is
                // case-sensitive, so "a.BIN" is skipped for ext "bin".
                if (file.isDirectory() || m_strExt == null || file.getName().endsWith("." + m_strExt))
                {
                    m_listFileInfo.add(new FileInfo(file.getName(), file));
                }
            }
        }
        // The list is sorted before ".." is inserted, so ".." always stays first.
        Collections.sort(m_listFileInfo);
        // The root has no parent, so no ".." row is shown there.
        if (dir.getParentFile() != null)
        {
            m_listFileInfo.add(0, new FileInfo("..", dir.getParentFile()));
        }
        m_adapter.notifyDataSetChanged();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        File file = m_adapter.getItem(position).getFile();
        if (file.isDirectory())
        {
            openDir(file);
            return;
        }
        Intent result = new Intent();
        result.putExtra("file", file);
        setResult(RESULT_OK, result);
        finish();
    }
}
