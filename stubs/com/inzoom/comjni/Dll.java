/*
 * Stand-in for Jacozoom's com.inzoom.comjni.Dll. Jacozoom is a commercial Windows COM-to-Java
 * bridge that no registry serves; this plain stand-in lets CreateJacozoomStubTask run. It loads no
 * native runtime and grants no licence.
 */
package com.inzoom.comjni;

public final class Dll
{
   private Dll()
   {
   }

   /**
    * @return false: the stand-in never loads a native runtime
    */
   public static boolean isLoaded()
   {
      return false;
   }

   /**
    * Jacozoom's licence step. The stand-in always refuses it.
    *
    * @param licenseId the licence id
    */
   public static void runRoyaltyFree(final long licenseId)
   {
      throw new IllegalStateException("Jacozoom stand-in: licence " + licenseId + " refused");
   }
}
