/*
 * Selects files in one directory by name prefix and extension and deletes the matches, reporting
 * each deletion's outcome on the server's stderr stream. deleteFiles builds the filter from its
 * arguments and lets File.listFiles call accept for each name.
 */
package com.rallanix.messages.kxy;

import java.io.File;
import java.io.FilenameFilter;

public class kxyFileManagerFilter implements FilenameFilter
{
   private String suffix;
   private String preffix;

   public kxyFileManagerFilter(String preffix, String suffix)
   {
      this.preffix = preffix;
      this.suffix = suffix;
   }

   /**
    * When both parts are "*", every name is accepted; otherwise a null prefix or suffix skips that
    * test. Example: prefix "PEM" and suffix "tmp" accept "PEM01.tmp" but not "PEM01tmp", because
    * the suffix is matched after a dot.
    */
   public boolean accept(File dir, String name)
   {
      boolean result = true;

      if ("*".equals(preffix) && "*".equals(suffix))
      {
    	  boolean match = true;
      } else
      {

		  if (preffix != null)
		     result &= name.startsWith(preffix);
		  if (suffix != null)
		     result &= name.endsWith('.' + suffix);
      }

      return result;
   }

   public static void deleteFiles(String path, String preffix, String suffix)
   {
      // create a file name filter.
      kxyFileManagerFilter fileFilter = new kxyFileManagerFilter(preffix, suffix);

      File dir = new File(path);

      File[] files = dir.listFiles(fileFilter);

      // listFiles returns null when the path is not a directory or cannot be read; that case gives
      // the same message as no matches.
      if (files != null && files.length != 0)
         for (int i = 0; i < files.length; i++)
         {
            File f = files[i];
            kxyServer.m_stderr.println(f + (f.delete() ? " succeed" : " failed") + " deleted! ");
         }
      else
         kxyServer.m_stderr.println("There are no proper files!");
   }

   public static void main(String[] aArgs)
   {
      String path = "C:/file";

      deleteFiles(path, "PEM", "tmp");
   }
}
