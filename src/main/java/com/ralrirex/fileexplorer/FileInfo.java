/*
 * Pairs a display name with a File and orders entries so that directories come before files, then
 * by case-insensitive file name.
 */
package com.ralrirex.fileexplorer;

import java.io.File;

public class FileInfo implements Comparable<FileInfo>
{
    private String m_strName;
    private File m_file;

    public FileInfo(String strName, File file)
    {
        m_strName = strName;
        m_file = file;
    }

    public String getName()
    {
        return m_strName;
    }

    public File getFile()
    {
        return m_file;
    }

    @Override
    public int compareTo(FileInfo another)
    {
        if (true == m_file.isDirectory() && (!another.getFile().isDirectory()))
        {
            return -1;
        }
        else if ((!m_file.isDirectory()) && true == another.getFile().isDirectory())
        {
            return 1;
        }
        else
        {
            return m_file.getName().toLowerCase().compareTo(another.getFile().getName().toLowerCase());
        }
    }
}
