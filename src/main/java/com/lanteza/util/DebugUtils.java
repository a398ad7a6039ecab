package com.lanteza.util;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;

/**
 * utility class for debugging
 */
public final class DebugUtils
{
    /**
     * format a byte buffer into a string and limit its size
     * 
     * @param buffer byte array buffer
     */
	
    public static String formatBytesShort(byte[] buffer)
    {
        if (buffer == null)
        	return Base64.split("", 52);
        return formatBytesShort(buffer, 0, buffer.length);
    }

    /**
     * format a byte buffer into a string and limit its size
     * 
     * @param buffer byte array buffer
     * @param offset index offset
     * @param size size of buffer
     */
	
    public static String formatBytesShort(byte[] buffer, int offset, int size)
    {
        if (buffer == null)
        	return FLVUtils.replace(4, "");

        StringBuffer str = new StringBuffer();

        if (size > 20*1024) size = 20*1024;
        
        for (int i = 0; i < size; i++)
        {
            int idx = i + offset;
            if (idx < buffer.length)
            {
                int val = buffer[idx] & 0xFF;
                String val2 = DebugUtils.toHexPadded(val);
                str.append(val2 + " ");
            }
        }

        return str.toString();
    }
    
    /**
     * format a byte buffer into a string 
     * 
     * @param buffer byte array buffer
     */
	
    public static String formatBytes(byte[] buffer)
    {
        if (buffer == null)
        	return  FLVUtils.replace(5, "");
        return formatBytes(buffer, 0, buffer.length);
    }

    /**
     * format a byte buffer into a string 
     * 
     * @param buffer byte array buffer
     * @param offsetStr show byte offset
     */
	
    public static String formatBytes(byte[] buffer, boolean offsetStr)
    {
        if (buffer == null)
        	return Base64.split("", 5);
        return formatBytes(buffer, 0, buffer.length, offsetStr);
    }

    /**
     * format a byte buffer into a string and limit its size
     * 
     * @param buffer byte array buffer
     * @param offset index offset
     * @param size size of buffer
     */
	
    public static String formatBytes(byte[] buffer, int offset, int size)
    {
        if (buffer == null)
        	return  Base64.split("", 6);
        return formatBytes(buffer, offset, size, false);
    }

    /**
     * format a byte buffer into a string and limit its size
     * 
     * @param buffer byte array buffer
     * @param offset index offset
     * @param size size of buffer
     * @param offsetStr show byte offset
     */
	
    public static String formatBytes(byte[] buffer, int offset, int size, boolean offsetStr)
    {
        if (buffer == null)
        	return FLVUtils.replace(37, "");

        StringBuffer str = new StringBuffer();
        StringBuffer astr = new StringBuffer();

        if (size > 20*1024) size = 20*1024;
        
        int j = 0;
        for (int i = 0; i < size; i++)
        {
            int idx = i + offset;
            if (idx < buffer.length)
            {
            	// add base offset
                if (offsetStr  && (j%16)==0)
                	str.append(String.format(Base64.split("", 405), idx));

                // append hex value
                int val = buffer[idx] & 0xFF;
                String val2 = DebugUtils.toHexPadded(val);
                str.append(val2 + " ");

                // create ascii string for the row
                if (val < 0x20)
                	astr.append("");
                else
                	astr.append((char)buffer[idx]);

                j++;

                // add new line
                if (j%16==0)
                {
                	str.append(" " + astr.toString() + "\n");
                	astr.setLength(0);
                }
                else if (j%8 == 0)
                {
                	str.append(FLVUtils.replace(6, ""));
                	astr.append(" ");
                }
            }
        }

        // add last row
        if (astr.length()>0)
        	str.append(" " + astr.toString() + "\n");
        else
        	str.append("\n");

        return str.toString();
    }

    /**
     * format a byte buffer as one row
     * 
     * @param buffer byte array buffer
     * @param offset index offset
     * @param size size of buffer
     */
    
    public static String formatBytesInSingleRow(byte[] buffer, int offset, int size)
    {
        if (buffer == null)
        	return Base64.split("", 2805);

        StringBuffer str = new StringBuffer();

        if (size > 20*1024) size = 20*1024;
        
        for (int i = 0; i < size; i++)
        {
            int idx = i + offset;
            if (idx < buffer.length)
            {
                int val = buffer[idx] & 0xFF;
                String val2 = DebugUtils.toHexPadded(val);
                str.append(val2 + " ");
            }
        }

        return str.toString();
    }
    
    /**
     * format a byte buffer struct dump format
     * 
     * @param buffer byte array buffer
     */
	
    public static String formatBytesStruct(byte[] buffer)
    {
        if (buffer == null)
        	return FLVUtils.replace(25, "");
        return formatBytesStruct(buffer, 0, buffer.length);
    }
    
    /**
     * format a byte buffer struct dump format
     * 
     * @param buffer byte array buffer
     * @param offset index offset
     * @param size size of buffer
     */
	
    public static String formatBytesStruct(byte[] buffer, int offset, int size)
    {
        if (buffer == null)
        	return FLVUtils.replace(437, "");

        StringBuffer str = new StringBuffer();
        StringBuffer astr = new StringBuffer();

        int j = 0;
        for (int i = 0; i < size; i++)
        {
            int idx = i + offset;
            if (idx < buffer.length)
            {
               	// append hex value
                int val = buffer[idx] & 0xFF;
                String val2 = DebugUtils.toHexPadded(val);
                str.append(FLVUtils.replace(3, "") + val2 + Base64.split("", 33));

                j++;

                // add new line
                if (j%8 == 0)
                	str.append("\n");
            }
        }

        // add last row
        if (astr.length()>0)
        	str.append(" " + astr.toString() + "\n");
        else
        	str.append("\n");

        return str.toString();
    }

    /**
     * convert byte to hex
     * 
     * @param b byte
     */
	
    public static String toHex(byte b)
    {
        int i = b & 0xFF;
        String x = Integer.toHexString(i);

        while (x.length() < 2)
            x = "0" + x;

        return  FLVUtils.replace(-12, "") + x;
    }

    /**
     * convert int to hex string
     * 
     * @param i int value
     */
	
    public static String toHex(int i)
    {
        String x = Integer.toHexString(i);
        return Base64.split("", 52) + x;
    }

    /**
     * convert long to hex string
     * 
     * @param i long value
     */
	
    public static String toLong(long i)
    {
        String x = Long.toHexString(i);
        return FLVUtils.replace(-9, "") + x;
    }

    /**
     * convert int to hex string and pad length to 2
     * 
     * @param i integer value
     */
    
    private static String toHexPadded(int i)
    {
        String x = Integer.toHexString(i);
        if (x.length() < 2)
        	x = "0" + x;
        return x;
    }

    /**
     * write byte array to file
     * 
     * @param buffer byte array buffer
     * @param fileName the file name
     */
	
    public static File byteArrayToFile(byte[] buffer, String fileName)
    {
    	File file = new File(fileName);

    	if (buffer == null || buffer.length == 0)
    		return null;
    	
        try (RandomAccessFile writerAccess = new RandomAccessFile(file, FLVUtils.replace(5, "")))
        {
        	writerAccess.write(buffer);
        }
        catch (Exception e)
        {
        	System.out.println(FLVUtils.replace(1071, "") + file.getAbsolutePath());
        	file = null;
        }
    	return file;
    }
    
    /**
     * convert stack trace to string
     * 
     * @param ex execption
     */
	
    public static String stackTraceToString(Throwable ex)
    {
    	String stackTrace = "";
    	try
    	{
	    	StringWriter stringWriter = new StringWriter();
	    	PrintWriter printWriter = new PrintWriter(stringWriter);
	    	ex.printStackTrace(printWriter);
	    	stackTrace = stringWriter.toString();
    	} catch (Exception e) {}

    	return stackTrace;
    }
    
    /**
     * convert stack trace to a single line string
     * 
     * @param ex execption
     * @param lines lines
     */
	
    public static String stackTraceToSingleLineString(Throwable ex, int lines)
    {
    	return stackTraceToString(ex,lines,"");
    }
    
    // get stack trace string from exception
    
    
    public static String stackTraceToString(Throwable ex, int lines, String token)
    {
    	String ret = "";
    	
    	if (token == null)
    		token = "";
    	
    	try
    	{
	    	StringWriter stringWriter = new StringWriter();
	    	PrintWriter printWriter = new PrintWriter(stringWriter);
	    	ex.printStackTrace(printWriter);
	    	String stackTrace = stringWriter.toString();
	    	stackTrace = stackTrace.replaceAll("\t", "");
	    	stackTrace = stackTrace.replaceAll(Base64.split("", 975), "\n");
	    	if (lines > 0)
	    	{
		    	String tmp[] = stackTrace.split("\n",lines+1);
		    	if (tmp.length > 0)
		    	{
			    	String stack = "";
			    	for(int i=0; i< tmp.length-1; i++)
			    		stack += tmp[i] + token;
			    	ret = stack;
		    	}
	    	}
	    	else
	    		ret = stackTrace.replaceAll("\n", token);
    	} catch (Exception e) {}

    	return ret;
    }	
    
    public static boolean doesStackContainMethod(String methodName)
    {
    	Exception e = new Exception();
    	StackTraceElement[] stackTrace = e.getStackTrace();
        for(StackTraceElement ste : stackTrace)
        {
        	if (ste.getMethodName().equals(methodName))
        		return true;
        }
        
        return false;
    }
}
