/*
 * Reads an optional native library path and two numeric keys from the command line and passes them
 * to Dll.register, which loads the library and registers it. A key that does not parse prints a
 * message and returns without registering.
 */
package com.obtenex.comjni;

/**
 * Registering utility class.
 * <p>
 * java [java options] com.obtenex.comjni.Register &lt;dllPath&gt; &lt;Reg.Key&gt; &lt;Ver.Key&gt;
 * <p>
 * java [java options] com.obtenex.comjni.Register &lt;Reg.Key&gt; &lt;Ver.Key&gt;
 *
 * @see Dll#register(long,long)
 */
public class Register
{
  /**
   * Prints help
   *
   */
static void printHelp()
  {
    System.out.print("Usage: ");
    System.out.println("java [java options] " + Register.class.getName() + " <dllPath> <Reg.Key> <Ver.Key>");
    System.out.println("");
    System.out.println("java [java options] " + Register.class.getName() + " <Reg.Key> <Ver.Key>");
    System.out.println("examples:");
    System.out.println("java -cp izmado.jar " + Register.class.getName());
    System.out.println("java -cp izmado.jar " + Register.class.getName() + " \"c:\\somewhere\\" + Dll.libName);
  }


  public static void main(String[] argv)
  {
    if(argv.length < 2)
    {
      printHelp();
      return;
    }

    String dll = null;
    int order = 0;

    // With exactly three arguments the first is the library path; with any other count the first
    // two are read as keys.
    if(argv.length == 3)
    {
      dll = argv[order++];
    }

    long regKey = 0;
    try
    {
      regKey = Long.parseLong(argv[order++]);
    }
    catch(NumberFormatException e)
    {
      // order was already incremented, so order - 1 names the argument that failed.
      System.out.println("Could not convert " + argv[order - 1] + " to long integer");
      return;
    }

    long verKey = 0;
    try
    {
      verKey = Long.parseLong(argv[order++]);
    }
    catch(NumberFormatException e)
    {
      System.out.println("Could not convert " + argv[order - 1] + " to long integer");
      return;
    }

    // Dll.register throws if the library is already loaded or a key fails its check digit.
    if(dll != null)
      Dll.register(dll, regKey, verKey);
    else
      Dll.register(regKey, verKey);
  }

}
