/*
 * Extracts every entry of a zip stream under destDir, rejecting any entry whose resolved path
 * falls outside it.
 */
package com.welvatro.lib;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip stream into a folder.
 */
public class ZipExpander
{
  /**
   * Makes the folders the entries need; an entry that would land outside destDir throws. The
   * stream is closed.
   */
  public static void expandZip( InputStream in, File destDir )
    throws IOException
  {
    // The trailing separator stops a sibling folder from passing the prefix test: with base
    // "/d/out/", an entry resolving to "/d/outer/x" fails.
    String base = destDir.getCanonicalPath() + File.separator;
    ZipInputStream zin = new ZipInputStream( in );
    try
    {
      byte[]   buf = new byte[ 8192 ];
      ZipEntry entry;
      while(( entry = zin.getNextEntry() ) != null )
      {
        File f = new File( destDir, entry.getName() );
        // Canonical paths resolve "..", so an entry named "../x" resolves outside base and throws
        // before anything is written.
        if( ! f.getCanonicalPath().startsWith( base ))
        {
          throw new IOException( "zip entry outside of " + destDir + ": " + entry.getName() );
        }

        if( entry.isDirectory() )
        {
          f.mkdirs();
          continue;
        }

        // A file entry can come before any entry for its folder, or have none, so its parent
        // folders are made here.
        f.getParentFile().mkdirs();
        OutputStream out = new BufferedOutputStream( new FileOutputStream( f ));
        try
        {
          int n;
          // On a ZipInputStream, read returns only the current entry's bytes and stops at that
          // entry's end.
          while(( n = zin.read( buf )) > 0 )
          {
            out.write( buf, 0, n );
          }
        }
        finally
        {
          out.close();
        }
      }
    }
    finally
    {
      zin.close();
    }
  }
}
