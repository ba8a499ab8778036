/*
 * Holds the names of the app's two custom permissions as string constants for code to reference.
 */
package com.ixrilia.bipaopao;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.ixrilia.bipaopao.permission.JPUSH_MESSAGE";
    public static final String MIPUSH_RECEIVE = "com.ixrilia.bipaopao.permission.MIPUSH_RECEIVE";
  }
}
