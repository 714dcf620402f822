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
    public static boolean writeFile(File paramFile, String paramString)
        throws IOException
    {
        // Writes to the absolute path of the file; see the String overload for its rules.
        return writeFile(paramFile.getAbsolutePath(), paramString);
    }

    public static boolean writeFile(String paramString1, String paramString2)
        throws IOException
    {
        // Returns false for an empty path, a file that cannot be created, or empty content, which
        // also leaves any old file unchanged.
        if (StringUtils2.isEmpty(paramString1))
            return false;
        // The file is created before the content is checked, so empty content can still leave an
        // empty file behind.
        if (!ensureFile(paramString1))
            return false;
        if (StringUtils2.isEmpty(paramString2))
            return false;
        FileOutputStream  localFileOutputStream = null;
        OutputStreamWriter localOutputStreamWriter = null;
        BufferedWriter bufferedWriter = null;
        try
        {
            // Existing content is overwritten, using the platform default charset.
            localFileOutputStream = new FileOutputStream(paramString1);
            localOutputStreamWriter = new OutputStreamWriter(localFileOutputStream);
            bufferedWriter = new BufferedWriter(localOutputStreamWriter);
            bufferedWriter.write(paramString2);
            bufferedWriter.flush();
        }
        finally
        {
            StringUtils2.closeAll(bufferedWriter, localOutputStreamWriter, localFileOutputStream);
        }
        return true;
    }

    /**
     * Creates missing parent directories and then the file; returns true if it already exists.
     */
    public static boolean ensureFile(String paramString)
        throws IOException
    {
        if (StringUtils2.isEmpty(paramString))
            return false;
        File localFile;
        if (!(localFile = new File(paramString)).exists())
        {
            File localObject1;
            if ((localObject1 = localFile.getParentFile()) != null) {
                if (!((File)localObject1).exists())
                        if (!((File)localObject1).mkdirs()) {
                            return false;
                        }
            }
            // False if another thread or process created the file first.
            return localFile.createNewFile();  }
        return true;
    }

    /**
     * A null file is read as "".
     */
    private static String readFile(File paramFile)
        throws IOException
    {
        if (paramFile == null)
            return "";
        return readFile(paramFile.getAbsolutePath());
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
            StringBuilder localObject1 = new StringBuilder();
            String str;
            // Every line ends with "\r\n", whatever line ending the file used.
            while ((str = localBufferedReader.readLine()) != null) {
                ((StringBuilder)localObject1).append(str);
                ((StringBuilder)localObject1).append("\r\n");
            }
            paramString = ((StringBuilder)localObject1).toString();
        }
        catch (Exception localException)
        {
            // Any failure, including a missing file, is wrapped in an IOException.
            throw new IOException(localException);
        }
        finally
        {
            StringUtils2.closeAll(localBufferedReader, localInputStreamReader, localFileInputStream);
        }
        return paramString;
    }

    /**
     * Deletes files modified more than 24 h (86400000 ms) ago; the long argument is not used, and
     * a null array throws.
     */
    public static void deleteOldFiles(File[] paramArrayOfFile, long paramLong)
    {
        int i = paramArrayOfFile.length;
        for (int j = 0; j < i; j++) {
            File localFile = paramArrayOfFile[j];
            try {
                long l1 = localFile.lastModified();
                long l2 = System.currentTimeMillis();
                if (l2 - l1 > 86400000L)
                    localFile.delete();
            } catch (Throwable localThrowable) {
            }
        }
    }
}
