/*
 * File helpers that write and read whole text files in the platform default charset and prune old
 * files. writeFile first calls ensureFile to create missing parent directories and the file, then
 * overwrites the file. readFile rebuilds the text line by line. Depending on the method, failures
 * come back as false, an empty string, or an IOException.
 */
package com.welvilio.common.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public final class FileUtils
{
    public static boolean writeFile(File file, String content)
        throws IOException
    {
        return writeFile(file.getAbsolutePath(), content);
    }

    public static boolean writeFile(String path, String content)
        throws IOException
    {
        // Order matters: ensureFile runs before the content check, so empty content still creates
        // the file and its directories, and then the method returns false.
        if (StringUtils2.isEmpty(path))
            return false;
        if (!ensureFile(path))
            return false;
        if (StringUtils2.isEmpty(content))
            return false;
        FileOutputStream  localFileOutputStream = null;
        OutputStreamWriter localOutputStreamWriter = null;
        BufferedWriter bufferedWriter = null;
        try
        {
            // FileOutputStream without append truncates any existing content.
            localFileOutputStream = new FileOutputStream(path);
            localOutputStreamWriter = new OutputStreamWriter(localFileOutputStream);
            bufferedWriter = new BufferedWriter(localOutputStreamWriter);
            bufferedWriter.write(content);
            bufferedWriter.flush();
        }
        finally
        {
            StringUtils2.closeAll(bufferedWriter, localOutputStreamWriter, localFileOutputStream);
        }
        return true;
    }

    public static boolean ensureFile(String path)
        throws IOException
    {
        if (StringUtils2.isEmpty(path))
            return false;
        File file;
        // An existing path returns true even if it is a directory.
        if (!(file = new File(path)).exists())
        {
            File parent;
            if ((parent = file.getParentFile()) != null) {
                if (!parent.exists())
                        if (!parent.mkdirs()) {
                            return false;
                        }
            }
            // createNewFile returns false if the file was created by something else after the
            // exists check.
            return file.createNewFile();  }
        return true;
    }

    private static String readFile(File file)
        throws IOException
    {
        // A null File yields an empty string rather than an exception.
        if (file == null)
            return "";
        return readFile(file.getAbsolutePath());
    }

    public static String readFile(String paramString)
        throws IOException
    {
        if (StringUtils2.isEmpty(paramString))
            return "";
        FileInputStream localFileInputStream = null;
        InputStreamReader localInputStreamReader = null;
        BufferedReader localBufferedReader = null;
        try
        {
            localFileInputStream = new FileInputStream(paramString);
            localInputStreamReader = new InputStreamReader(localFileInputStream);
            localBufferedReader = new BufferedReader(localInputStreamReader);
            StringBuilder builder = new StringBuilder();
            String str;
            // Every line, including the last, gets \r\n appended. A file holding a\nb therefore
            // returns a\r\nb\r\n, and an empty file returns an empty string.
            while ((str = localBufferedReader.readLine()) != null) {
                builder.append(str);
                builder.append("\r\n");
            }
            paramString = builder.toString();
        }
        catch (Exception localException)
        {
            // Any failure, including a missing file, is rethrown as an IOException wrapping the
            // cause.
            throw new IOException(localException);
        }
        finally
        {
            StringUtils2.closeAll(localBufferedReader, localInputStreamReader, localFileInputStream);
        }
        return paramString;
    }

    public static void deleteOldFiles(File[] paramArrayOfFile, long paramLong)
    {
        // A null array throws a NullPointerException here, before any file is touched.
        int i = paramArrayOfFile.length;
        for (int j = 0; j < i; j++) {
            File localFile = paramArrayOfFile[j];
            // Errors on one file are swallowed, so the loop goes on with the rest.
            try {
                long l1 = localFile.lastModified();
                long l2 = System.currentTimeMillis();
                // Files last modified more than 86400000 ms (24 hours) ago are deleted.
                // lastModified is 0 for a missing file, so such an entry counts as old.
                if (l2 - l1 > 86400000L)
                    localFile.delete();
            } catch (Throwable localThrowable) {
            }
        }
    }
}
