package com.obtenex.comjni;

/**
 * <b>IMPORTANT NOTICE:</b> Before using this class, set {@link #libName} static field to the correct name of the JNI Dll.
 * <p>
 * Class Dll implements methods to work with the native library.
 * <p>
 * In order to work with any of ActiveX classes implemented by the library you have to start the library.
 * Before the JNI Dll initialization and invocation of any library's methods one must register library using either registration
 * or Royalty Free procedure.
 * @see #register(long, long)
 * @see #runRoyaltyFree(long)
 */
public class Dll {

  static String libName = "comjni";

  static String Path = "c:\\program files\\infozoom\\"+libName;
  static boolean loaded = false;

  private static native void jniReg(int key1, int key2);

  static synchronized void register(long key1, long key2)
  {
    if(loaded)
      throw new RuntimeException("Must run register before loading " + libName + "");

    if(!checkPKZ(key1))
      throw new IllegalArgumentException("");

    if(!checkPKZ(key2))
      throw new IllegalArgumentException("Bad Password");

    start();
    jniReg((int)(key1/10),(int)(key2/10));
  }

  static synchronized void register(String dll, long key1, long key2)
  {
    if(loaded)
      throw new RuntimeException("Must run register before loading " + libName + "");

    if(!checkPKZ(key1))
      throw new IllegalArgumentException("");

    if(!checkPKZ(key2))
      throw new IllegalArgumentException("Bad Password");

    start(dll);
    jniReg((int)(key1/10),(int)(key2/10));
  }

  private static native void jniRunRF(int key1);

  public static synchronized void runRoyaltyFree(long key1)
  {
    if(loaded)
      throw new RuntimeException("Must run runRoyaltyFree before loading " + libName + "");

    if(!checkPKZ(key1))
      throw new IllegalArgumentException("");

    start();
    jniRunRF((int)(key1/10));
  }

  public static synchronized void runRoyaltyFree(String dll, long key1)
  {
    if(loaded)
      throw new RuntimeException("Must run runRoyaltyFree before loading " + libName + "");

    if(!checkPKZ(key1))
      throw new IllegalArgumentException("");

    start(dll);
    jniRunRF((int)(key1/10));
  }

  public static synchronized void start()
  {
    if(!loaded)
    {
      try
      {
        System.loadLibrary(libName);
        Path = libName;
        loaded = true;

      }
      catch(Throwable t)
      {
        System.load(Path);
        loaded = true;
      }
    }
  }

  public static synchronized boolean start(String spath)
  {
    boolean result = false;
    if(!loaded)
    {
      try
      {
        System.load(spath);
        Path = spath;
        loaded = true;

        result = true;
      }
      catch(Throwable t)
      {
        // loading failed, result stays false
      }
    }
    else
    {
      result = spath.equalsIgnoreCase(Path);
    }

    return result;
  }

  public static String getPath()
  {
    return Path;
  }

  public static boolean isLoaded()
  {
    return loaded;
  }

  // the last digit of the key is a check digit over the preceding digits
  private static boolean checkPKZ(long l)
  {
    String s = Long.toString(l);

    if(l <= 0)
      return false;

    if(s.length() < 2)
      return false;

    long mn = Long.parseLong(s.substring(0, s.length() - 1));
    int pkz = s.charAt(s.length() - 1) - 48;

    return (calcPKZ(mn)==pkz);

  }

  private static int calcPKZ(long l)
  {
    String s = Long.toString(l);
    int s0 = 0;
    int s1 = 0;

    for(int i = 0; i < s.length(); i++)
      if(i % 2 == 0)
        s0 += s.charAt(i) - 48;
      else
        s1 += s.charAt(i) - 48;

    return (10 - (s1 * 3 + s0) % 10) % 10;
  }

  /**
    * RegisterActiveXDll
    * calls RegisterActiveXDll in Dll
    */
  public static void RegisterActiveXDll(String dllname)
  {
    RegisterActiveXDll(dllname, false);
  }
  /**
    * RegisterActiveXDll
    * calls RegisterActiveXDll in Dll
    */
  public static void RegisterActiveXDll(String dllname, boolean bReplace)
  {
    if(!isLoaded())
		start();
    jniRegisterActiveXDll(dllname, bReplace);
  }
  /**
    * RegisterActiveXDll
    * calls RegisterActiveXDll in Dll
    */
  public static void RegisterActiveXDll()
  {
    RegisterActiveXDll(false);
  }
  /**
    * RegisterActiveXDll
    * calls RegisterActiveXDll in Dll
    */
  public static void RegisterActiveXDll(boolean bReplace)
  {
    if(!isLoaded())
		start();
    jniRegisterActiveXDll(null, bReplace);
  }
  /**
    * jniRegisterActiveXDll
    * calls RegisterActiveXDll in Dll
    */
  private static native void jniRegisterActiveXDll(String dllname, boolean bReplace);

  /**
    * useApartmentThreadingModel
    * calls useApartmentThreadingModel in Dll
    */
  public static void useApartmentThreadingModel()
  {
    jniSetTM(0x2);
  }

  /**
    * jniSetTM
    * calls SetTM in Dll
    */
  private static native void jniSetTM(int threadingModel);


}
