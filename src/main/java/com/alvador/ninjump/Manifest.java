package com.alvador.ninjump;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    /**
     * Name is APPLICATION_ID followed by ".permission.C2D_MESSAGE".
     */
    public static final String C2D_MESSAGE = "com.eltanix.android.ninjumpdeluxe.permission.C2D_MESSAGE";
  }
}
