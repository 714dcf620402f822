/*
 * Two independent tools. The first is gzip compression and decompression of byte arrays through
 * 1024-byte copy loops. The second is a reflective call of a named method, with exact parameter
 * types, on a target object. invoke asks findMethod to search the class hierarchy and make the
 * found method accessible, then calls it, and any failure during the call comes back as null.
 */
package com.welvilio.common.util;

import com.welvilio.core.ReflectionOwner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ReflectiveCaller
{
  private static int BUFFER_SIZE = 1024;
  private static String GZIP_SUFFIX = ".gz";
  private ReflectionOwner owner;
  private Object target;
  private Class<?> targetClass;
  private String methodName;
  private Class<?>[] paramTypes;

  /**
   * The gzip stream is closed inside the helper before toByteArray, so the result includes the
   * gzip trailer. The later flush and close of the byte-array streams have no effect.
   */
  public static byte[] compress(byte[] content)
    throws Exception
  {
    ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(content);
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    compress(localByteArrayInputStream, localByteArrayOutputStream);
    byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
    localByteArrayOutputStream.flush();
    localByteArrayOutputStream.close();
    localByteArrayInputStream.close();
    return arrayOfByte;
  }

  private static void compress(InputStream is, OutputStream os)
    throws Exception
  {
    GZIPOutputStream localGZIPOutputStream = new GZIPOutputStream(os);
    byte[] arrayOfByte = new byte[BUFFER_SIZE];
    int read;
    while ((read = is.read(arrayOfByte, 0, BUFFER_SIZE)) != -1) {
      localGZIPOutputStream.write(arrayOfByte, 0, read);
    }
    localGZIPOutputStream.flush();
    localGZIPOutputStream.close();
  }

  /**
   * Input that is not gzip data makes GZIPInputStream throw, and the exception propagates to the
   * caller.
   */
  public static byte[] decompress(byte[] content)
    throws Exception
  {
    ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(content);
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    decompress(localByteArrayInputStream, localByteArrayOutputStream);
    byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
    localByteArrayOutputStream.flush();
    localByteArrayOutputStream.close();
    localByteArrayInputStream.close();
    return arrayOfByte;
  }

  private static void decompress(InputStream is, OutputStream os)
    throws Exception
  {
    GZIPInputStream localGZIPInputStream = new GZIPInputStream(is);
    byte[] arrayOfByte = new byte[BUFFER_SIZE];
    int read;
    while ((read = localGZIPInputStream.read(arrayOfByte, 0, BUFFER_SIZE)) != -1) {
      os.write(arrayOfByte, 0, read);
    }
    localGZIPInputStream.close();
  }

  public ReflectiveCaller()
  {
  }

  /**
   * Stores the target, the method name and the exact parameter types that findMethod will match.
   */
  public ReflectiveCaller(ReflectionOwner owner, Object target, String methodName, Class<?>... paramTypes)
  {
    this.target = target;
    this.methodName = methodName;
    this.paramTypes = paramTypes;
  }

  /**
   * Overrides the class searched, which is needed when target is null, as for a static method,
   * since findMethod otherwise calls target.getClass(). Returns this for chaining.
   */
  public ReflectiveCaller setTargetClass(Class<?> targetClass)
  {
    this.targetClass = targetClass;
    return this;
  }

  /**
   * Returns null when no method matches, when returnType is null, or when the call or the cast
   * fails. A result of the wrong type throws ClassCastException inside the try, so it also yields
   * null. A null target with no target class throws NullPointerException from findMethod, outside
   * the try.
   */
  public <T> T invoke(Class<T> returnType, Object... params)
  {
    Method localMethod;
    if ((localMethod = findMethod()) == null) {
      return null;
    }
    try
    {
      if (returnType != null) {
        return returnType.cast(localMethod.invoke(this.target, params));
      }
      localMethod.invoke(this.target, params);
    } catch (Exception localException) {
    }
    return null;
  }

  // Looks the method up on the target class and then on its superclasses.
  private Method findMethod()
  {
    // The resolved class is stored on first use, so later invokes reuse it unless setTargetClass
    // replaces it.
    if (this.targetClass == null)
      this.targetClass = this.target.getClass();
    Method localMethod = null;
    // Walks up the superclasses but stops before Object, so methods declared only on Object are
    // not found. getDeclaredMethod needs the exact parameter types, so int.class and Integer.class
    // do not match each other.
    for (Class localObject1 = this.targetClass; 
      localObject1 != Object.class; localObject1 = localObject1.getSuperclass())
      try {
        localMethod = ((Class)localObject1).getDeclaredMethod(this.methodName, this.paramTypes);
        // setAccessible lets private and protected methods be invoked.
        localMethod.setAccessible(true);
        return localMethod;
      }
      catch (Exception localNoSuchMethodException)
      {
      }
    return localMethod;
  }
}
